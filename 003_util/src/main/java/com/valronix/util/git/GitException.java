/*
 * A Git operation failed.
 */
package com.valronix.util.git;

/**
 * A checked exception, so callers must handle or declare each Git failure.
 */
public class GitException extends Exception {
  private static final long serialVersionUID = 1L;

  public GitException(String message, Throwable cause) {
    super(message, cause);
  }
}
