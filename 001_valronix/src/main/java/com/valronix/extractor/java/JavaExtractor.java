/*
 * Runs javac as a library to parse and attribute Java sources, one compilation unit at a time, and
 * passes each attributed unit and its source text to CompilationUnitExtractor, recording timings
 * and javac error counts as it goes. The constructor splits the command line at --javac-args,
 * reads the extractor's own flags, and opens the log appenders. It then builds the javac options,
 * either from the raw javac arguments or from --files, --classpath and the related flags.
 * runExtractor sets up the output, the diagnostics writer and a javac Context whose output goes to
 * the logger, parses and enters every file, and then attributes and extracts each per-file group
 * of work. main wraps this: it logs and swallows most throwables, rethrows javac aborts and severe
 * VM errors, closes the appenders in a finally block, and raises UserError in strict mode when
 * javac counted errors.
 */
package com.valronix.extractor.java;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;

import com.valronix.extractor.java.args.JavaExtractorArgs;
import com.valronix.util.data.StringUtil;
import com.valronix.util.exception.CatastrophicError;
import com.valronix.util.exception.Exceptions;
import com.valronix.util.exception.UserError;
import com.valronix.util.files.FileUtil;
import com.valronix.util.logging.FileLogAppender;
import com.valronix.util.logging.LogDirAppender;
import com.valronix.util.logging.LogbackUtils;
import com.valronix.util.process.ArgsParser;
import com.valronix.util.process.Env;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.lang.management.ThreadMXBean;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Set;

import com.sun.tools.javac.comp.AttrContext;
import com.sun.tools.javac.comp.CompileStates;
import com.sun.tools.javac.comp.Todo;
import com.sun.tools.javac.file.JavacFileManager;
import com.sun.tools.javac.jvm.Target;
import com.sun.tools.javac.main.Arguments;
import com.sun.tools.javac.main.DelegatingJavaFileManager;
import com.sun.tools.javac.main.JavaCompiler;
import com.sun.tools.javac.main.Option;
import com.sun.tools.javac.tree.JCTree;
import com.sun.tools.javac.util.Abort;
import com.sun.tools.javac.util.Context;
import com.sun.tools.javac.util.FatalError;
import com.sun.tools.javac.util.Log;
import com.sun.tools.javac.util.Options;
import javax.tools.JavaFileManager;
import javax.tools.JavaFileObject;

import org.slf4j.Marker;
import org.slf4j.MarkerFactory;

/**
 * Main class for the Valronix Java extractor.
 */
public class JavaExtractor {
  /**
   * Holds the process id from the runtime name, prefixed with "-", for example "12345@host" gives
   * "-12345"; it is empty when the name has no '@'. It is appended to the javac log stream name
   * and the log marker.
   */
  public static final String PID;

  /**
   * Non-null only when monitoring is enabled by the environment variable in the static block;
   * every CPU-time delta depends on it.
   */
  public static ThreadMXBean THREAD_MX_BEAN;
  /**
   * Returns 0 when monitoring is off, so all CPU durations written to diagnostics are then 0.
   */
  public static long getCurrentThreadCpuTime() {
    return THREAD_MX_BEAN == null ? 0 : THREAD_MX_BEAN.getCurrentThreadCpuTime();
  }

  /**
   * Wall-clock nanoseconds spent attributing units, summed over all units; extractorTime sums
   * extraction time in the same way.
   */
  private long javacTime = 0;
  private long extractorTime = 0;

  static {
    RuntimeMXBean bean = ManagementFactory.getRuntimeMXBean();
    String pid = bean == null ? null : bean.getName();
    int idx = pid == null ? -1 : pid.indexOf('@');
    PID = pid != null && idx >= 0 ? "-" + pid.substring(0, idx) : "";
    // Boolean.valueOf accepts only "true" (case-insensitive), and an unset variable yields null
    // and therefore false.
    if (Boolean.valueOf(System.getenv("VALRONIX_JAVA_EXTRACTOR_CPU_MONITORING"))) {
        THREAD_MX_BEAN = ManagementFactory.getThreadMXBean();
        // CPU timing is switched on only when the JVM reports support for it.
        if (THREAD_MX_BEAN.isCurrentThreadCpuTimeSupported())
            THREAD_MX_BEAN.setThreadCpuTimeEnabled(true);
    } else {
        THREAD_MX_BEAN = null;
    }
  }
  /**
   * Stays null until runExtractor creates it; logException falls back to the plain logger while it
   * is null.
   */
  private DiagnosticWriter dw;
  private Logger log;
  private OdasaOutput output;
  private final int jdkVersion;
  /**
   * Not final, because readSourceOptions can narrow it after parsing.
   */
  private boolean specialSourcepathHandling;
  private final boolean strictJavacErrors;
  protected final boolean debug;
  private final File outputRoot;
  /**
   * The environment variable sets the default, and --origin-tracking can only turn it on, never
   * off.
   */
  private boolean trackClassOrigins = Boolean.valueOf(Env.systemEnv().get(Env.Var.ODASA_JAVA_CLASS_ORIGIN_TRACKING));

  private static final String DEBUG_OUTPUT_FOLDER = "odasa_output";

  /**
   * Replaced wholesale when --javac-args is given; otherwise readSourceOptions fills its option
   * and output-dir lists.
   */
  private JavaExtractorArgs args = new JavaExtractorArgs();
  /**
   * The untouched argument list, written to the diagnostics when compilation starts.
   */
  private final List<String> origArgs;
  /**
   * Taken at construction, so the total time includes argument parsing and log setup.
   */
  private final long extractorStartTime = System.nanoTime();

  /**
   * The main method of the Java extractor.
   *
   * @param args the command line arguments
   */
  public static void main(String[] args) {
    // Joined before construction so it can be logged if running fails.
    String allArgs = StringUtil.glue(" ", args);
    JavaExtractor extractor = new JavaExtractor(args);

    // Stays false when runExtractor throws, so a swallowed exception never triggers the
    // strict-mode UserError.
    boolean hasJavacErrors = false;
    try {
      hasJavacErrors = ! extractor.runExtractor();
    }
    catch (Throwable t) {
      if (extractor.log != null) {
        extractor.log.error("Exception running the extractor with arguments: {}", allArgs);
        extractor.log.error("Exception: ", t);
      }

      // Rethrow fatal javac and VM errors
      if (t instanceof Abort || t instanceof FatalError)
        throw t;

      // Any other throwable is only logged, and main carries on to close and the strict check.
      if (t instanceof OutOfMemoryError || t instanceof UnknownError)
        throw t;
    } finally {
      // Stops the log appenders whether the run succeeded, failed or rethrew.
      extractor.close();
    }

    // Checked after close, so the appenders are already stopped when this is thrown.
    if (extractor.strictJavacErrors && hasJavacErrors) {
      throw new UserError("Compilation errors were reported by javac.");
    }
  }

  /**
   * The counts match how each flag is read later: 1 with getInt, getFile or getString, 0 with has,
   * and -1 with getOneOrMore.
   */
  private static ArgsParser createExtractorArgsParser(String[] arguments) {
    ArgsParser parser = new ArgsParser(arguments);
    parser.addFlag("--jdk-version", 1, "JDK specification version");
    parser.addFlag("--special-sourcepath-handling", 0, "Enable special sourcepath handling");
    parser.addFlag("--strict-javac-errors", 0, "Exit non-zero for javac errors");
    parser.addFlag("--debug", 0, "Run in debug mode, sending all the output to odasa_output/");
    parser.addFlag("--output", 1, "Output folder for extraction");
    parser.addFlag("--origin-tracking", 0, "Track origin of class files to distinguish classes with the same fully qualified name. Generated class files will be attributed to preserve this information.");
    // The constructor strips --javac-args and everything after it before parsing, so this
    // registration only documents the flag.
    parser.addFlag("--javac-args", -1, "Command line arguments for javac.");

    // Recognised but ignored
    parser.addToleratedFlag("--source-root", 1);
    parser.addToleratedFlag("--compiler-ran-after", 1);

    // The flags from here on are read only when --javac-args is absent.
    parser.addFlag("--o", -1, "The output folders used by Javac for generated class files");
    parser.addFlag("--files", -1, "The source files to process");
    parser.addFlag("--classpath", -1, "The classpath entries (as a list of paths, not as one string)");
    parser.addFlag("--sourcepath", -1, "The sourcepath entries (as a list of paths, not as one string)");
    parser.addFlag("--encoding", 1, "The encoding (e.g. utf-8) to use to read the source files");
    parser.addFlag("--javacOptions", -1, "Other javac options");
    return parser;
  }

  /**
   * Creates a JavaExtractor based on command line arguments
   *
   * @param arguments The command line arguments.
   */
  public JavaExtractor(String[] arguments) {
    origArgs = Collections.unmodifiableList(Arrays.asList(arguments));

    List<String> extrOpts = new LinkedList<String>();
    List<String> javacOpts = new LinkedList<String>();

    boolean hasJavacArgs = false;
    // Everything after the first --javac-args goes to javac, for example ["--debug",
    // "--javac-args", "-d", "out"] gives extractor options ["--debug"] and javac options ["-d",
    // "out"].
    for (String s : arguments) {
      if (hasJavacArgs) {
        // An argument starting with "@@@" is passed through ArgsParser.expand, and every resulting
        // argument is appended in order.
        if (s != null && s.startsWith("@@@")) {
          String[] expanded = ArgsParser.expand(new String[] { s });
          for (String arg : expanded)
            javacOpts.add(arg);
        } else {
          javacOpts.add(s);
        }
      } else if (s.equals("--javac-args")) {
        hasJavacArgs = true;
      } else {
        extrOpts.add(s);
      }
    }

    ArgsParser parser = createExtractorArgsParser(extrOpts.toArray(new String[] {}));
    parser.parse();

    // Defaults to -1, which fails the jdkVersion >= 9 test in readSourceOptions and so disables
    // special sourcepath handling.
    this.jdkVersion = parser.getInt("--jdk-version", -1);
    this.specialSourcepathHandling = parser.has("--special-sourcepath-handling");
    this.strictJavacErrors = parser.has("--strict-javac-errors");
    this.debug = parser.has("--debug");
    if (parser.has("--output"))
      this.outputRoot = parser.getFile("--output", ArgsParser.FileMode.DIRECTORY_MUST_BE_ABLE_TO_CREATE);
    else
      this.outputRoot = null;

    if (parser.has("--origin-tracking")) {
      this.trackClassOrigins = true;
    }

    // The logger is created before the options are read, so JavaExtractorArgs.parse can log and a
    // failure below can close the appenders.
    log = setupLog();
    try {
      readSourceOptions(parser, hasJavacArgs, javacOpts);
    } catch (RuntimeException e) {
      // A rejected option or file stops the log appenders opened above before it is rethrown.
      close();
      throw e;
    }
  }

  /**
   * Runs in two exclusive modes: it takes raw javac arguments as given, or it assembles javac
   * options from the extractor's own flags.
   */
  private void readSourceOptions(ArgsParser parser, boolean hasJavacArgs, List<String> javacOpts) {
    if (hasJavacArgs) {
      this.args = JavaExtractorArgs.parse(javacOpts, this.log);
      // Special handling survives only if it was requested, the parsed sourcepath is empty, and
      // the JDK version is at least 9.
      this.specialSourcepathHandling = specialSourcepathHandling && args.emptySourcepath && jdkVersion >= 9;
    } else {
      // Each entry must be an existing regular file; a directory or a missing path throws
      // UserError, which the constructor catches to close the appenders. Accepted files go into
      // the javac options as plain arguments.
      for (String s : parser.getOneOrMore("--files")) {
        File sourceFile = new File(s);
        if (sourceFile.exists() && sourceFile.isFile())
          this.args.otherOptions.add(s);
        else
          throw new UserError("Input file '" + s + "' does not exist.");
      }

      if (parser.has("--classpath")) {
        List<String> clsPath = parser.getOneOrMore("--classpath");
        // For example, ["a.jar", "b.jar"] on Unix gives "a.jar:b.jar", and an extra classpath of
        // "c.jar" makes it "a.jar:b.jar:c.jar". The extra entry is used only when --classpath is
        // given.
        String path = StringUtil.glue(File.pathSeparator, clsPath);
        String extra = Env.systemEnv().get(Env.Var.ODASA_JAVAC_EXTRA_CLASSPATH);
        if (extra != null) {
          path = StringUtil.glue(File.pathSeparator, path, extra);
        }
        this.args.otherOptions.add("-classpath");
        this.args.otherOptions.add(path);
      }

      if (parser.has("--sourcepath")) {
        List<String> srcPath = parser.getOneOrMore("--sourcepath");
        this.args.otherOptions.add("-sourcepath");
        this.args.otherOptions.add(StringUtil.glue(File.pathSeparator, srcPath));
      }

      if (parser.has("--javacOptions"))
        this.args.otherOptions.addAll(parser.getOneOrMore("--javacOptions"));

      // Output dirs are kept for the output object and are not passed to javac as options.
      if (parser.has("--o"))
        for (String s : parser.getOneOrMore("--o"))
          this.args.outputDirs.add(new File(s));

      if (parser.has("--encoding")) {
        String encoding = parser.getString("--encoding");
        try {
          // Charset.forName throws for unknown or illegal names; the encoding option is then
          // dropped and javac falls back to its default.
          Charset.forName(encoding).name();
          this.args.otherOptions.add("-encoding");
          this.args.otherOptions.add(encoding);
        }
        catch (Exception e) {
          Exceptions.ignore(e, "Use default charset");
        }
      }
    }
  }

  /**
   * Runs the extractor.
   */
  public boolean runExtractor() {
    return runExtractor(log);
  }

  /**
   * Runs the extractor.
   *
   * @return true if extraction was successful, false if there was an error.
   */
  public boolean runExtractor(Logger log) {
    // Replaces the field, so log() and logException use the caller's logger from here on.
    this.log = log;

    String command = System.getProperty("sun.java.command");
    String userDir = System.getProperty("user.dir");
    log.info(LOG_ID, "Starting extraction for:\n" +
        "sun.java.command=" + command + "\n" +
        "user.dir=" + userDir);

    // Created lazily, so an output object that already exists is reused.
    if (output == null)
      output = createOutput();

    DiagnosticTrapWriter diagWriter = null;
    File trapFolder = output.getTrapFolder();
    // A diagnostics trap writer exists only when the output has a trap folder; every later use is
    // guarded by a null check.
    if (trapFolder != null) {
      diagWriter = new DiagnosticTrapWriter(output.getTrapFolder(),
              false, log, LOG_ID);
      diagWriter.writeCompilationStart(userDir, origArgs);
    }
    // Always created, even around a null trap writer, so logException can report through it.
    dw = new DiagnosticWriter(diagWriter, log);

    // Starts the javac init timing, which covers context setup, parsing and entering.
    long time = System.nanoTime();
    long cpuTime = getCurrentThreadCpuTime();

    // Setup javac
    Context context = output.getContext();

    Context.Factory<PrintWriter> logFactory = new Context.Factory<PrintWriter>()
    {
        @Override
        public PrintWriter make(Context c) {
            // Autoflush is off; the writer wraps a logger stream named with PID.
            return new PrintWriter(LogbackUtils.streamFor(log, "javac-output" + PID, false));
        }
    };
    // javac's normal and error output both go to the logger, in one stream named with the process
    // id.
    // JDK 17's Context wants a factory to register what it makes, so the writer is made here.
    PrintWriter javacLog = logFactory.make(context);
    context.put(Log.outKey, javacLog);
    context.put(Log.errKey, javacLog);

    // Registered before setupJavacOptions, so Arguments and the context.get below resolve to a
    // JavacFileManager.
    JavacFileManager.preRegister(context);

    Arguments arguments = setupJavacOptions(context);

    Options.instance(context).put("ignore.symbol.file", "ignore.symbol.file");
    JavaFileManager jfm = context.get(JavaFileManager.class);
    // Unwraps a delegating manager, so the cast to JavacFileManager below applies to the base
    // manager.
    JavaFileManager bfm = jfm instanceof DelegatingJavaFileManager ?
        ((DelegatingJavaFileManager)jfm).getBaseFileManager()
        :
        jfm;
    JavacFileManager dfm = (JavacFileManager)bfm;
    // Deferred file-manager options must reach the base manager before arguments.validate() runs.
    dfm.handleOptions(arguments.getDeferredFileManagerOptions());
    arguments.validate();

    // A result of 1 means the manager accepts the option with one argument; it is then given the
    // target's multi-release value.
    if (jfm.isSupportedOption(Option.MULTIRELEASE.primaryName) == 1) {
    	Target target = Target.instance(context);
    	List<String> list = List.of(target.multiReleaseValue());
    	jfm.handleOption(Option.MULTIRELEASE.primaryName, list.iterator());
    }

    JavaCompiler compiler = JavaCompiler.instance(context);

    // Generate endPos information
    compiler.genEndPos = true;

    // The source files javac found in the arguments; each one is recorded as a file argument in
    // the diagnostics.
    Set<JavaFileObject> fileObjects = arguments.getFileObjects();
    if (diagWriter != null) {
      for (JavaFileObject jfo : fileObjects) {
        diagWriter.writeFileArgument(jfo);
      }
    }
    com.sun.tools.javac.util.List<JCTree.JCCompilationUnit> parsedFiles = compiler.parseFiles(fileObjects);
    compiler.enterTrees(compiler.initModules(parsedFiles));
    // One queue per compilation unit, so attribution and extraction proceed file by file.
    Queue<Queue<com.sun.tools.javac.comp.Env<AttrContext>>> groupedTodos = Todo.instance(context).groupByFile();

    long javacInitTime = System.nanoTime() - time;
    long javacInitCpuTime = getCurrentThreadCpuTime() - cpuTime;
    // The init row records javac times only; both extractor times are 0.0.
    if (diagWriter != null)
      diagWriter.writeCompilationFileTime(javacInitCpuTime / 1e9, javacInitTime / 1e9, 0.0, 0.0);

    // Compile and extract
    int prevErr = 0;
    Queue<com.sun.tools.javac.comp.Env<AttrContext>> todo;
    while ((todo = groupedTodos.poll()) != null) {
      JCTree.JCCompilationUnit cu = null;
      // Every env in a group must share one toplevel. A mismatch throws CatastrophicError, which
      // nothing in the loop catches, so the run ends.
      for (com.sun.tools.javac.comp.Env<AttrContext> env : todo) {
        if (cu == null)
          cu = env.toplevel;
        else if (cu != env.toplevel)
          throw new CatastrophicError("Not grouped by file: CUs " + cu + " and " + env.toplevel);
      }
      // An empty group has no unit to process and is skipped.
      if (cu == null)
        continue;
      if (diagWriter != null)
        diagWriter.writeCompilationFileStart(cu);

      // Compile CU
      long cpu = getCurrentThreadCpuTime();
      time = System.nanoTime();
      try {
        // An attribution exception logs the unit and skips it, including its timing row. Ordinary
        // javac errors do not throw; they only raise errorCount.
        compiler.attribute(todo);
      }
      catch (Exception ex) {
        logException(cu, ex);
        continue;
      }
      long currJavacTime = System.nanoTime() - time;
      javacTime += currJavacTime;
      long currJavacCpu = getCurrentThreadCpuTime() - cpu;

      // Extract data from CU
      cpu = getCurrentThreadCpuTime();
      time = System.nanoTime();
      try {
        // Prefers text the file manager has cached and falls back to reading the file; a read
        // failure skips the unit and its timing row.
        CharSequence cachedContent = dfm.getCachedContent(cu.getSourceFile());
        if (cachedContent == null) {
          try {
            cachedContent = cu.getSourceFile().getCharContent(false);
          }
          catch (IOException e) {
            logException(cu, e);
            continue;
          }
        }
        String contents = cachedContent.toString();

        // Receives the same attributed unit and its full source text.
        new CompilationUnitExtractor(output, cu, dw).process(contents);
      }
      catch (Exception ex) {
        // Extraction failures are logged, but the unit's timings and error delta are still
        // written.
        logException(cu, ex);
      }
      long currExtractorTime = System.nanoTime() - time;
      extractorTime += currExtractorTime;
      long currExtractorCpu = getCurrentThreadCpuTime() - cpu;

      if (diagWriter != null) {
        diagWriter.writeCompilationFileTime(currJavacCpu / 1e9, currJavacTime / 1e9, currExtractorCpu / 1e9, currExtractorTime / 1e9);
        int currErr = compiler.errorCount();
        // Counts only the errors added by this unit, for example counts of 0, 2, 2, 5 give deltas
        // 2, 0, 3, so diagnostics "2" and "3" are written.
        int deltaErr = currErr - prevErr;
        if (deltaErr > 0) {
          String errorMsg = String.valueOf(deltaErr);
          diagWriter.writeDiagnostic(DiagnosticTrapWriter.DiagSeverity.ErrorHigh, errorMsg, DiagnosticTrapWriter.DiagKind.SOURCE, null);
        }
        prevErr = currErr;
      }
    }

    // Record statistics

    long totalExtractorTime = System.nanoTime() - extractorStartTime;
    log(String.format("Javac init time: %.1fs", javacInitTime / 1e9));
    log(String.format("Javac attr time: %.1fs", javacTime / 1e9));
    log(String.format("Extractor time: %.1fs", extractorTime / 1e9));
    // The remainder of the total, for example a total of 10s minus init 2s, attribution 5s and
    // extraction 2s gives 1s.
    long otherTime = totalExtractorTime - javacInitTime - javacTime - extractorTime;
    log(String.format("Other time: %.1fs", otherTime / 1e9));
    log(String.format("Total time: %.1fs", totalExtractorTime / 1e9));

    // Read before close; a non-zero count makes the method return false and lets main enforce
    // strict mode.
    int errors = compiler.errorCount();
    compiler.close();
    if (diagWriter != null)
      diagWriter.writeCompilationFinished(getCurrentThreadCpuTime() / 1e9, totalExtractorTime / 1e9);

    if (errors != 0) {
      log.error(LOG_ID, errors + " errors were reported by javac.");
      return false;
    } else {
      return true;
    }
  }

  protected Arguments setupJavacOptions(Context context)
  {
    return setupJavacOptions(context, false);
  }

  protected Arguments setupJavacOptions(Context context, boolean apiMode)
  {
    Options.instance(context).put("compilePolicy", "check");

    // Only ask Javac to parse and check for errors.  Later we will get attribution tasks from Todo.
    Options.instance(context).put("shouldStopPolicy", CompileStates.CompileState.LOWER.name());

    Options.instance(context).put("should-stop.at", CompileStates.CompileState.LOWER.name());
    Options.instance(context).put("should-stop.ifError", CompileStates.CompileState.LOWER.name());
    Options.instance(context).put("should-stop.ifNoError", CompileStates.CompileState.LOWER.name());

    Arguments arguments = Arguments.instance(context);

    // API mode uses the four-argument init with two empty lists; otherwise only the option list is
    // given.
    if (apiMode)
      arguments.init("javac", args.otherOptions, Collections.emptyList(), Collections.emptyList());
    else
      arguments.init("javac", args.otherOptions);
    return arguments;
  }

  private Logger setupLog() {
    // Setup log file
    Logger log = LogbackUtils.instanceLogger(this);

    File logDir;
    // Debug mode deletes the previous run's debug folder, then logs into it.
    if (debug) {
      // Delete debugging output from the last run first, before this run's log is opened in it
      logDir = new File(DEBUG_OUTPUT_FOLDER);
      if (logDir.exists())
        FileUtil.recursiveDelete(logDir);
    } else {
      // If CODEQL_EXTRACTOR_JAVA_LOG_DIR is passed, use that as the logging folder.
      // Otherwise, we use the snapshot folder, which might have been passed in via the ODASA_SNAPSHOT
      // or ODASA_BUILD_ERROR_DIR environment flag.
      String logDirName = Env.systemEnv().getNonEmpty("CODEQL_EXTRACTOR_JAVA_LOG_DIR");
      if (logDirName != null) {
        logDir = new File(logDirName);
      } else {
        String snapshotDir = Env.systemEnv().get(Env.Var.ODASA_SNAPSHOT);
        // If both variables are unset, the File constructor with a null parent resolves to a
        // relative "log" directory.
        if (snapshotDir == null)
          snapshotDir = Env.systemEnv().get(Env.Var.ODASA_BUILD_ERROR_DIR);
        logDir = new File(snapshotDir, "log");
      }
    }

    // Send all loggers to a file in <logDir>
    log.setAdditive(false);
    logDirAppender = new LogDirAppender(logDir);
    log.addAppender(logDirAppender);

    // Keep a log of general errors in javac-errors.log
    fileLogAppender = new FileLogAppender(new File(logDir, "javac-errors.log"));
    log.addAppender(LogbackUtils.withThreshold(fileLogAppender, Level.ERROR));

    return log;
  }

  /**
   * Kept so close() can stop them; both stay null if setupLog never ran.
   */
  private LogDirAppender logDirAppender;
  private FileLogAppender fileLogAppender;

  public void close() {
    if (logDirAppender != null) {
      logDirAppender.stop();
    }
    if (fileLogAppender != null) {
      fileLogAppender.stop();
    }
}

  private OdasaOutput createOutput() {
    // Debug mode takes priority over --output, and both take priority over origin tracking. The
    // previous run's debug folder was already deleted by setupLog.
    if (debug) {
      // Send the output into odasa_output
      return new OdasaOutput(new File(DEBUG_OUTPUT_FOLDER), args.outputDirs, log);
    }

    // Reached only outside debug mode.
    if (outputRoot != null)
      return new OdasaOutput(outputRoot, args.outputDirs, log);

    // Without a root, the origin-tracking flag is passed to the output instead.
    return new OdasaOutput(trackClassOrigins, args.outputDirs, log);
  }

  private void logException(JCTree.JCCompilationUnit cu, Exception e) {
    // Falls back to "Unknown file" when the unit, its source file or its name is null.
    String fileName = "Unknown file";
    if (cu != null && cu.sourcefile != null && cu.sourcefile.getName() != null)
      fileName = cu.sourcefile.getName();

    String msg = "Exception compiling file " + fileName;
    // Before runExtractor creates dw, errors go straight to the logger.
    if (dw != null)
      dw.errorSevere(DiagnosticTrapWriter.DiagKind.SOURCE, null, msg, e);
    else
      log.error(LOG_ID, msg, e);
  }

  private void log(String message) {
    if (log != null)
      log.info(LOG_ID, message);
  }

    /**
     * The marker name also carries PID, so each process tags its log entries differently.
     */
    public static final Marker LOG_ID = MarkerFactory.getMarker("javac-extractor" + PID);


  /**
   * Converts any Iterable into javac's own immutable list type through List.from.
   */
  protected static <T> com.sun.tools.javac.util.List<T> makeJavacList(Iterable<T> elements)
  {
    return com.sun.tools.javac.util.List.from(elements);
  }
}
