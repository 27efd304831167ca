/*
 * A command to run: its arguments and the JDK home it runs under, given to the process as
 * JAVA_HOME.
 */
package com.valronix.util.data;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CommandLine {
  private final List<String> args;
  private File jdkHome;

  public CommandLine(String... args) {
    this.args = new ArrayList<>(Arrays.asList(args));
  }

  public List<String> getArgs() {
    return args;
  }

  public File getJdkHome() {
    return jdkHome;
  }

  public void setJdkHome(File jdkHome) {
    this.jdkHome = jdkHome;
  }

  /** A process builder for this command, with JAVA_HOME set when a JDK home is. */
  public ProcessBuilder toProcessBuilder() {
    ProcessBuilder pb = new ProcessBuilder(args);
    if (jdkHome != null) {
      pb.environment().put("JAVA_HOME", jdkHome.getAbsolutePath());
    }
    return pb;
  }
}
