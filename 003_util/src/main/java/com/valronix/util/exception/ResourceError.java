/*
 * An unchecked error for a resource (file, stream, network) that could not be used.
 */
package com.valronix.util.exception;

public class ResourceError extends RuntimeException {
  private static final long serialVersionUID = 1L;

  public ResourceError(String message) {
    super(message);
  }

  public ResourceError(String message, Throwable cause) {
    super(message, cause);
  }

  public ResourceError(Throwable cause) {
    super(cause);
  }
}
