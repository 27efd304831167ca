/*
 * The settings that all build tools share: the Java version to build with, and the Maven
 * toolchains file that lists the JDKs on this machine.
 */
package com.valronix.util.build.config;

import java.io.File;

public class GlobalLgtmConfig {
  /** The Java version to build with, such as "11", or null for the default JDK. */
  public String javaVersion;

  private File mavenToolchainsFile;

  public GlobalLgtmConfig(String javaVersion, File mavenToolchainsFile) {
    this.javaVersion = javaVersion;
    this.mavenToolchainsFile = mavenToolchainsFile;
  }

  public File getMavenToolchainsFile() {
    return mavenToolchainsFile;
  }
}
