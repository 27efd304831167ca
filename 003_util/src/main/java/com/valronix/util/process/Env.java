/*
 * Read access to environment settings. Var names the settings that the code reads by constant.
 */
package com.valronix.util.process;

import java.util.Map;

public class Env {
  /** The settings that the code names. */
  public enum Var {
    ODASA_BUILD_ERROR_DIR,
    ODASA_CPP_LAYOUT,
    ODASA_CSHARP_LAYOUT,
    ODASA_JAVAC_CORRECT_EXCEPTIONS,
    ODASA_JAVAC_EXTRA_CLASSPATH,
    ODASA_JAVASCRIPT_LAYOUT,
    ODASA_JAVA_CLASS_ORIGIN_TRACKING,
    ODASA_JAVA_LAYOUT,
    ODASA_PYTHON_LAYOUT,
    ODASA_SNAPSHOT,
    /** The folder that TRAP files are written to. */
    VALRONIX_TRAP_DIR,
    /** The folder that source files are archived to. */
    VALRONIX_SOURCE_ARCHIVE_DIR,
    /** The folder of the distribution. */
    VALRONIX_DIST,
    /** The folder of the tools. */
    VALRONIX_TOOLS
  }

  private static final Env SYSTEM = new Env(System.getenv());

  private final Map<String, String> values;

  public Env(Map<String, String> values) {
    this.values = values;
  }

  /** The environment of this process. */
  public static Env systemEnv() {
    return SYSTEM;
  }

  /** The value of {@code name}, or null when it is unset. */
  public String get(String name) {
    return values.get(name);
  }

  public String get(Var var) {
    return get(var.name());
  }

  /** The value of {@code name}, or null when it is unset or empty. */
  public String getNonEmpty(String name) {
    String value = get(name);
    return value == null || value.isEmpty() ? null : value;
  }

  public String getNonEmpty(Var var) {
    return getNonEmpty(var.name());
  }

  /** The value of {@code name}, or the empty string when it is unset. */
  public String getPossiblyEmpty(String name) {
    String value = get(name);
    return value == null ? "" : value;
  }

  public String getPossiblyEmpty(Var var) {
    return getPossiblyEmpty(var.name());
  }
}
