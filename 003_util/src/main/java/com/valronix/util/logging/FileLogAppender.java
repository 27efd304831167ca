/*
 * An appender that writes log events, one a line, to a file, creating its folder.
 */
package com.valronix.util.logging;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.FileAppender;

import java.io.File;

import org.slf4j.LoggerFactory;

public class FileLogAppender extends FileAppender<ILoggingEvent> {
  public FileLogAppender(File file) {
    // The cast holds only when logback is the bound SLF4J backend; otherwise it throws
    // ClassCastException.
    LoggerContext context = (LoggerContext) LoggerFactory.getILoggerFactory();
    setContext(context);
    setName(file.getName());
    setFile(file.getAbsolutePath());
    PatternLayoutEncoder encoder = new PatternLayoutEncoder();
    encoder.setContext(context);
    // Each event is written as a timestamp to the second, the level, the logger name, the message,
    // then a line separator.
    encoder.setPattern("[%d{yyyy-MM-dd HH:mm:ss}] [%level] [%logger] %msg%n");
    encoder.start();
    setEncoder(encoder);
    // The encoder is started before being set, and start() runs last, so the appender is live once
    // constructed. It must still be attached to a logger to receive events.
    start();
  }
}
