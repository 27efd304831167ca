/*
 * Base for build tool implementations that holds the global config, a working directory and an
 * optional build directory, checking at construction that the given directories exist. Subclasses
 * call setJavaVersion to point a command line at a JDK matching the configured Java version.
 */
package com.valronix.util.build;

import com.valronix.util.build.config.GlobalLgtmConfig;
import com.valronix.util.data.CommandLine;
import com.valronix.util.exception.CatastrophicError;
import com.valronix.util.version.SemanticVersion;

import java.io.File;

import org.slf4j.Logger;

public abstract class BuildToolImpl implements BuildTool {
  private final GlobalLgtmConfig globalConfig;
  private final File workingDir;
  private final File buildDir;

  public BuildToolImpl(GlobalLgtmConfig globalConfig, File workingDir, File buildDir) {
    this.globalConfig = globalConfig;
    this.workingDir = workingDir;
    this.buildDir = buildDir;
    CatastrophicError.throwIf(!workingDir.isDirectory(),
        "The working directory " + workingDir + " does not exist, or is not a directory.");
    // A null build directory is allowed and skips this check, so getBuildDir may return null.
    CatastrophicError.throwIf(buildDir != null && !buildDir.isDirectory(),
        "The build directory " + buildDir + " does not exist, or is not a directory.");
  }

  public GlobalLgtmConfig globalConfig() {
    return globalConfig;
  }

  public File getWorkingDir() {
    return workingDir;
  }

  @Override
  public File getBuildDir() {
    return buildDir;
  }

  protected void setJavaVersion(CommandLine cmdLine, Logger log) {
    // When parsing yields no version, the command line is left unchanged; otherwise the JDK home
    // is set using the configured Maven toolchains file.
    SemanticVersion.parse(globalConfig().javaVersion).ifPresent(version -> {
      BuildUtil buildUtil = new BuildUtil(globalConfig().getMavenToolchainsFile(), log);
      buildUtil.setJdkHome(cmdLine, version, log);
    });
  }
}
