/*
 * Checks, through a small BuildToolImpl subclass, that the configured Java version picks its JDK
 * from a toolchains file and puts it on a command line and into its JAVA_HOME. It also checks that
 * a missing match, version or file leaves the JDK unset, and that a missing working or build
 * folder is rejected with a CatastrophicError.
 */
package com.valronix.util.build;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.valronix.util.build.config.GlobalLgtmConfig;
import com.valronix.util.data.CommandLine;
import com.valronix.util.exception.CatastrophicError;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.LoggerFactory;

public class BuildToolImplTest {
  /**
   * Exists only to reach setJavaVersion, which it calls on a fresh mvn package command line.
   */
  private static class Tool extends BuildToolImpl {
    Tool(GlobalLgtmConfig config, File workingDir, File buildDir) {
      super(config, workingDir, buildDir);
    }

    CommandLine javaCommand() {
      CommandLine cmd = new CommandLine("mvn", "package");
      setJavaVersion(cmd, LoggerFactory.getLogger(BuildToolImplTest.class));
      return cmd;
    }
  }

  private static File toolchains(Path dir) throws Exception {
    Path file = dir.resolve("toolchains.xml");
    // Holds two jdk toolchains, each with its version under provides and its jdkHome under
    // configuration. 17 is listed before 11, so finding 11 means skipping past a toolchain of
    // another version.
    Files.writeString(file, "<toolchains>\n"
        + "  <toolchain><type>jdk</type><provides><version>17</version></provides>"
        + "<configuration><jdkHome>/opt/jdk17</jdkHome></configuration></toolchain>\n"
        + "  <toolchain><type>jdk</type><provides><version>11</version></provides>"
        + "<configuration><jdkHome>/opt/jdk11</jdkHome></configuration></toolchain>\n"
        + "</toolchains>\n");
    return file.toFile();
  }

  @Test
  public void setsTheToolchainJdkOfTheConfiguredVersion(@TempDir Path dir) throws Exception {
    File file = toolchains(dir);
    Tool tool = new Tool(new GlobalLgtmConfig("11", file), dir.toFile(), null);
    // A null build folder is accepted and reported back as null.
    assertNull(tool.getBuildDir());
    CommandLine cmd = tool.javaCommand();
    // For "11", the first toolchain's major version 17 differs and is passed over, and the second
    // matches. Its home then also appears as JAVA_HOME in the process environment.
    assertEquals(new File("/opt/jdk11"), cmd.getJdkHome());
    assertEquals("/opt/jdk11", cmd.toProcessBuilder().environment().get("JAVA_HOME"));

    // No toolchain provides 8. That case, a null version and a null toolchains file each leave the
    // JDK home null.
    assertNull(new Tool(new GlobalLgtmConfig("8", file), dir.toFile(), dir.toFile()).javaCommand().getJdkHome());
    assertNull(new Tool(new GlobalLgtmConfig(null, file), dir.toFile(), null).javaCommand().getJdkHome());
    assertNull(new Tool(new GlobalLgtmConfig("11", null), dir.toFile(), null).javaCommand().getJdkHome());
  }

  @Test
  public void rejectsMissingFolders(@TempDir Path dir) {
    GlobalLgtmConfig config = new GlobalLgtmConfig(null, null);
    File missing = dir.resolve("missing").toFile();
    CatastrophicError e = assertThrows(CatastrophicError.class, () -> new Tool(config, missing, null));
    assertEquals("The working directory " + missing + " does not exist, or is not a directory.", e.getMessage());
    // The working folder is valid here, so the check on the build folder is the one that fails.
    e = assertThrows(CatastrophicError.class, () -> new Tool(config, dir.toFile(), missing));
    assertEquals("The build directory " + missing + " does not exist, or is not a directory.", e.getMessage());
  }
}
