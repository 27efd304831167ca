/*
 * A GitException subclass; any GitException handler catches it, with message and cause.
 */
package com.valronix.util.git;

public class GitNoHeadException extends GitException {
  private static final long serialVersionUID = 1L;

  public GitNoHeadException(String message, Throwable cause) {
    super(message, cause);
  }
}
