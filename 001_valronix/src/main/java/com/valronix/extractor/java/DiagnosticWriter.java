package com.valronix.extractor.java;

import com.valronix.extractor.java.DiagnosticTrapWriter.DiagKind;
import com.valronix.extractor.java.DiagnosticTrapWriter.DiagSeverity;
import com.valronix.util.trap.TrapWriter.Label;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.slf4j.Logger;

/**
 * Reports the extractor's own problems: to the log, and as diagnostics of the compilation when
 * there is a diagnostics TRAP file.
 */
public class DiagnosticWriter {
  private final DiagnosticTrapWriter trapWriter;
  private final Logger log;

  public DiagnosticWriter(DiagnosticTrapWriter trapWriter, Logger log) {
    this.trapWriter = trapWriter;
    this.log = log;
  }

  public void info(String message) {
    log.info(JavaExtractor.LOG_ID, message);
  }

  public void error(DiagKind kind, Label location, String message) {
    report(DiagSeverity.Error, kind, location, message, null);
  }

  public void error(DiagKind kind, Label location, String message, Throwable cause) {
    report(DiagSeverity.Error, kind, location, message, cause);
  }

  /** An error that cost the extraction of a whole file. */
  public void errorSevere(DiagKind kind, Label location, String message, Throwable cause) {
    report(DiagSeverity.ErrorSevere, kind, location, message, cause);
  }

  /** An error outside the source, such as failing to write an output file. */
  public void errorGlobal(DiagKind kind, Label location, String message, Throwable cause) {
    report(DiagSeverity.ErrorGlobal, kind, location, message, cause);
  }

  private void report(DiagSeverity severity, DiagKind kind, Label location, String message, Throwable cause) {
    log.error(JavaExtractor.LOG_ID, message, cause);
    if (trapWriter != null) {
      String full = message;
      if (cause != null) {
        StringWriter trace = new StringWriter();
        cause.printStackTrace(new PrintWriter(trace));
        full = message + "\n" + trace;
      }
      trapWriter.writeDiagnostic(severity, full, kind, location);
    }
  }
}
