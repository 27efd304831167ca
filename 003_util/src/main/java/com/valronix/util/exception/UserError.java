/*
 * An unchecked error caused by the user's input or settings; its message is shown to the user.
 */
package com.valronix.util.exception;

public class UserError extends RuntimeException {
  private static final long serialVersionUID = 1L;

  public UserError(String message) {
    super(message);
  }

  public UserError(String message, Throwable cause) {
    super(message, cause);
  }

  public UserError(Throwable cause) {
    super(cause);
  }
}
