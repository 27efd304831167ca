/*
 * Helpers for exceptions that are handled on purpose.
 */
package com.valronix.util.exception;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Exceptions {
  private static final Logger log = LoggerFactory.getLogger(Exceptions.class);

  /** Records, at debug level, that {@code e} is deliberately dropped, and why. */
  public static void ignore(Throwable e, String reason) {
    log.debug("Ignoring exception: {}", reason, e);
  }
}
