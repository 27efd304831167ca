/*
 * An unchecked error for states that should never arise: a bug or a broken invariant.
 */
package com.valronix.util.exception;

public class CatastrophicError extends RuntimeException {
  private static final long serialVersionUID = 1L;

  public CatastrophicError(String message) {
    super(message);
  }

  public CatastrophicError(String message, Throwable cause) {
    super(message, cause);
  }

  public CatastrophicError(Throwable cause) {
    super(cause);
  }

  /** Throws a CatastrophicError with {@code message} when {@code condition} holds. */
  public static void throwIf(boolean condition, String message) {
    if (condition) {
      throw new CatastrophicError(message);
    }
  }

  /** Throws a CatastrophicError naming the null values' positions when any value is null. */
  public static void throwIfNull(Object... values) {
    if (values == null) {
      throw new CatastrophicError("Unexpected null array.");
    }
    for (int i = 0; i < values.length; i++) {
      if (values[i] == null) {
        throw new CatastrophicError("Unexpected null value at position " + i + ".");
      }
    }
  }
}
