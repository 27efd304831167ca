/*
 * An appender that writes log events into a log folder, to a file named after the process and
 * the time it started.
 */
package com.valronix.util.logging;

import java.io.File;
import java.text.SimpleDateFormat;

public class LogDirAppender extends FileLogAppender {
  public LogDirAppender(File logDir) {
    super(new File(logDir, "log-" + new SimpleDateFormat("yyyyMMdd-HHmmss").format(new java.util.Date())
        + "-" + ProcessHandle.current().pid() + ".log"));
  }
}
