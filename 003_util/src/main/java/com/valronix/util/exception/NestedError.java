/*
 * An unchecked error that wraps a failure from a nested tool or step.
 */
package com.valronix.util.exception;

public class NestedError extends RuntimeException {
  private static final long serialVersionUID = 1L;

  public NestedError(String message) {
    super(message);
  }

  public NestedError(String message, Throwable cause) {
    super(message, cause);
  }

  public NestedError(Throwable cause) {
    super(cause);
  }
}
