/*
 * Picks a JDK from a Maven toolchains file: the jdk toolchain whose provides/version matches a
 * Java version, by its configuration/jdkHome.
 */
package com.valronix.util.build;

import com.valronix.util.data.CommandLine;
import com.valronix.util.exception.ResourceError;
import com.valronix.util.version.SemanticVersion;

import java.io.File;
import java.util.Optional;

import javax.xml.parsers.DocumentBuilderFactory;

import org.slf4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class BuildUtil {
  private final File toolchainsFile;

  public BuildUtil(File toolchainsFile, Logger log) {
    this.toolchainsFile = toolchainsFile;
    log.debug("Using Maven toolchains file {}", toolchainsFile);
  }

  /**
   * Sets the home of the JDK of {@code version} (compared by major version) on {@code cmdLine};
   * leaves it unchanged, and logs, when no toolchain matches.
   */
  public void setJdkHome(CommandLine cmdLine, SemanticVersion version, Logger log) {
    if (toolchainsFile == null || !toolchainsFile.isFile()) {
      log.warn("No Maven toolchains file at {}; the default JDK is used.", toolchainsFile);
      return;
    }
    NodeList toolchains;
    try {
      toolchains = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(toolchainsFile)
          .getElementsByTagName("toolchain");
    } catch (Exception e) {
      throw new ResourceError("Could not read Maven toolchains file " + toolchainsFile, e);
    }
    for (int i = 0; i < toolchains.getLength(); i++) {
      Element toolchain = (Element) toolchains.item(i);
      if (!"jdk".equals(text(toolchain, "type"))) continue;
      Optional<SemanticVersion> provided = SemanticVersion.parse(text(toolchain, "version"));
      String home = text(toolchain, "jdkHome");
      if (home != null && provided.isPresent() && provided.get().getMajor() == version.getMajor()) {
        cmdLine.setJdkHome(new File(home));
        log.info("Using JDK {} at {}", version, home);
        return;
      }
    }
    log.warn("No JDK toolchain for Java {} in {}; the default JDK is used.", version, toolchainsFile);
  }

  private static String text(Element parent, String tag) {
    NodeList nodes = parent.getElementsByTagName(tag);
    return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent().trim();
  }
}
