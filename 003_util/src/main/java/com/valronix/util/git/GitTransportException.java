/*
 * Subclasses GitException, so GitException handlers catch it; it takes a message and cause.
 */
package com.valronix.util.git;

public class GitTransportException extends GitException {
  private static final long serialVersionUID = 1L;

  public GitTransportException(String message, Throwable cause) {
    super(message, cause);
  }
}
