/*
 * Helpers over slf4j and logback: loggers, a stream whose lines go to a logger, and appender
 * thresholds.
 */
package com.valronix.util.logging;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.filter.ThresholdFilter;
import ch.qos.logback.core.Appender;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogbackUtils {
  public static Logger getLogger(Class<?> cls) {
    return LoggerFactory.getLogger(cls);
  }

  /** The logger named after the class of {@code instance}. */
  public static ch.qos.logback.classic.Logger instanceLogger(Object instance) {
    return (ch.qos.logback.classic.Logger) LoggerFactory.getLogger(instance.getClass());
  }

  /**
   * A stream whose lines are logged to {@code log}, each prefixed with {@code name}; at error level
   * when {@code error} holds, else at info level.
   */
  public static OutputStream streamFor(Logger log, String name, boolean error) {
    return new OutputStream() {
      private final ByteArrayOutputStream line = new ByteArrayOutputStream();

      @Override
      public synchronized void write(int b) {
        if (b == '\n') {
          flushLine();
        } else if (b != '\r') {
          line.write(b);
        }
      }

      private void flushLine() {
        String text = new String(line.toByteArray(), StandardCharsets.UTF_8);
        line.reset();
        if (error) {
          log.error("[{}] {}", name, text);
        } else {
          log.info("[{}] {}", name, text);
        }
      }

      @Override
      public synchronized void close() {
        if (line.size() > 0) {
          flushLine();
        }
      }
    };
  }

  /** Makes {@code appender} pass only events at {@code level} or above, and returns it. */
  public static <E, A extends Appender<E>> A withThreshold(A appender, Level level) {
    ThresholdFilter filter = new ThresholdFilter();
    filter.setLevel(level.toString());
    filter.start();
    @SuppressWarnings("unchecked")
    Appender<Object> raw = (Appender<Object>) (Appender<?>) appender;
    raw.addFilter((ch.qos.logback.core.filter.Filter<Object>) (ch.qos.logback.core.filter.Filter<?>) filter);
    return appender;
  }
}
