/*
 * A GitException subclass, caught by any GitException handler, carrying a message and cause.
 */
package com.valronix.util.git;

public class GitInvalidRemoteException extends GitException {
  private static final long serialVersionUID = 1L;

  public GitInvalidRemoteException(String message, Throwable cause) {
    super(message, cause);
  }
}
