/*
 * An optional value: none, or some value.
 */
package com.valronix.util.data;

import java.util.NoSuchElementException;

public final class Option<T> {
  /**
   * One shared instance stands for none at every type; a null value is what marks it.
   */
  private static final Option<Object> NONE = new Option<>(null);

  private final T value;

  private Option(T value) {
    this.value = value;
  }

  /**
   * The cast is unchecked, but NONE holds no value, so get() on it throws rather than returning a
   * wrongly typed object.
   */
  @SuppressWarnings("unchecked")
  public static <T> Option<T> none() {
    return (Option<T>) NONE;
  }

  public static <T> Option<T> some(T value) {
    // Rejecting null keeps some and none apart, since isNone only tests for null.
    if (value == null) {
      throw new IllegalArgumentException("Option.some needs a value.");
    }
    return new Option<>(value);
  }

  public boolean isNone() {
    return value == null;
  }

  public boolean isSome() {
    return value != null;
  }

  public T get() {
    if (value == null) {
      throw new NoSuchElementException("Option.get on none.");
    }
    return value;
  }

  @Override
  public String toString() {
    return value == null ? "none" : "some(" + value + ")";
  }
}
