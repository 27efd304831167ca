/*
 * Thrown when a string is not a semantic version.
 */
package com.valronix.util.version;

public class SemanticVersionFormatException extends Exception {
  private static final long serialVersionUID = 1L;

  public SemanticVersionFormatException(String message) {
    super(message);
  }
}
