package com.valronix.extractor.java;

import com.valronix.util.exception.ResourceError;
import com.valronix.util.trap.TrapWriter;
import com.valronix.util.trap.TrapWriter.Label;

import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.tools.JavaFileObject;

import com.sun.tools.javac.tree.JCTree.JCCompilationUnit;

import org.slf4j.Logger;
import org.slf4j.Marker;

/**
 * Writes the TRAP file of one compilation: its folder and arguments, the files it compiles and the
 * time each took, the diagnostics reported on the way, and its end. The file is
 * {@code diagnostics/javac-extractor<pid>.trap} under the TRAP folder.
 */
public class DiagnosticTrapWriter {
  /** What a diagnostic is about. */
  public enum DiagKind {
    SOURCE("source");

    public final String tag;

    DiagKind(String tag) {
      this.tag = tag;
    }
  }

  /** How bad a diagnostic is; each writes its code. */
  public enum DiagSeverity {
    Error(1),
    ErrorHigh(2),
    ErrorSevere(3),
    ErrorGlobal(4);

    public final int code;

    DiagSeverity(int code) {
      this.code = code;
    }
  }

  private final TrapWriter writer;
  private final Logger log;
  private final Marker marker;
  private final Label compilation;
  private final Map<JavaFileObject, Integer> fileNumbers = new HashMap<>();
  /** The number of the file being compiled; -1 before the first. */
  private int currentFile = -1;
  private int diagnostics = 0;

  /**
   * @param append whether to add to the file of an earlier run of this process instead of
   *     replacing it
   */
  public DiagnosticTrapWriter(File trapFolder, boolean append, Logger log, Marker marker) {
    this.log = log;
    this.marker = marker;
    Path file = trapFolder.toPath().resolve("diagnostics").resolve("javac-extractor" + JavaExtractor.PID + ".trap");
    try {
      Files.createDirectories(file.getParent());
      this.writer = new TrapWriter(new OutputStreamWriter(Files.newOutputStream(file, StandardOpenOption.CREATE,
          append ? StandardOpenOption.APPEND : StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE),
          StandardCharsets.UTF_8));
    } catch (IOException e) {
      throw new ResourceError("Could not create diagnostics file " + file, e);
    }
    this.compilation = writer.freshLabel();
    log.debug(marker, "Writing diagnostics to {}", file);
  }

  public void writeCompilationStart(String workingDir, List<String> args) {
    writer.addTuple(JavaTable.Compilations, compilation, String.valueOf(workingDir));
    int index = 0;
    for (String arg : args) {
      writer.addTuple(JavaTable.CompilationArgs, compilation, index++, arg);
    }
  }

  public void writeFileArgument(JavaFileObject file) {
    int number = fileNumbers.computeIfAbsent(file, f -> fileNumbers.size());
    writer.addTuple(JavaTable.CompilationCompilingFiles, compilation, number, writer.populateFile(new File(file.toUri())));
  }

  public void writeCompilationFileStart(JCCompilationUnit cu) {
    Integer number = fileNumbers.get(cu.getSourceFile());
    if (number == null) {
      writeFileArgument(cu.getSourceFile());
      number = fileNumbers.get(cu.getSourceFile());
    }
    currentFile = number;
  }

  /** The times, in seconds, of the current file (or, before the first, of javac's start-up). */
  public void writeCompilationFileTime(double javacCpu, double javacElapsed, double extractorCpu, double extractorElapsed) {
    double[] times = {javacCpu, javacElapsed, extractorCpu, extractorElapsed};
    for (int kind = 0; kind < times.length; kind++) {
      writer.addTuple(JavaTable.CompilationTime, compilation, currentFile, kind + 1, times[kind]);
    }
  }

  /**
   * Writes a diagnostic against the current file. Its location is a label of this file: a
   * location label from another TRAP file would name nothing here.
   */
  public void writeDiagnostic(DiagSeverity severity, String message, DiagKind kind, Label location) {
    Label diagnostic = writer.freshLabel();
    String first = message.lines().findFirst().orElse("");
    writer.addTuple(JavaTable.Diagnostics, diagnostic, severity.code, kind.tag, first, message, writer.freshLabel());
    writer.addTuple(JavaTable.DiagnosticFor, diagnostic, compilation, currentFile, diagnostics++);
  }

  /** Writes the end of the compilation and closes the file. */
  public void writeCompilationFinished(double cpuSeconds, double elapsedSeconds) {
    writer.addTuple(JavaTable.CompilationFinished, compilation, cpuSeconds, elapsedSeconds);
    writer.close();
    log.debug(marker, "Diagnostics written");
  }
}
