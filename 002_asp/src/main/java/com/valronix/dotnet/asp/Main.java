/*
 * Command-line entry point that treats each argument as a file or a directory. Directories are
 * searched recursively for .ascx and .aspx files, while a plain file argument is extracted
 * whatever its extension. Each file gets its own trap writer, is extracted and is then added to
 * the source archive. A UserError prints its message and exits with status 2, and the Jericho
 * logger's appenders are stopped on every exit from main.
 */
package com.valronix.dotnet.asp;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;

import com.valronix.util.exception.UserError;
import com.valronix.util.files.FileUtil;
import com.valronix.util.language.LegacyLanguage;
import com.valronix.util.logging.FileLogAppender;
import com.valronix.util.logging.LogDirAppender;
import com.valronix.util.logging.LogbackUtils;
import com.valronix.util.process.Env;
import com.valronix.util.srcarchive.DefaultSourceArchive;
import com.valronix.util.srcarchive.ISourceArchive;
import com.valronix.util.trap.DefaultTrapWriterFactory;
import com.valronix.util.trap.TrapWriter;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.slf4j.LoggerFactory;

public class Main {
  public static void main(String[] args) {
    Logger log = setupLogging();
    try {
      new Main().extractAll(Arrays.asList(args));
    } catch (UserError err) {
      System.out.println(err.getMessage());
      System.exit(2);
    } finally {
      log.detachAndStopAllAppenders();
    }
  }

  private static Logger setupLogging() {
    Logger log = (Logger) LoggerFactory.getLogger("net.htmlparser.jericho");
    String logDirName = Env.systemEnv().getNonEmpty("CODEQL_EXTRACTOR_CSHARP_LOG_DIR");
    File logDir;
    if (logDirName != null) {
      logDir = new File(logDirName);
    } else {
      logDir = new File("log");
    }

    log.setAdditive(false);
    log.addAppender(new LogDirAppender(logDir));
    log.addAppender(LogbackUtils.withThreshold(new FileLogAppender(new File(logDir, "asp.log")), Level.ERROR));
    return log;
  }

  private final ISourceArchive sourceArchive;
  private final DefaultTrapWriterFactory trapFactory =
      new DefaultTrapWriterFactory(LegacyLanguage.CSHARP);

  private Main() {
    trapFactory.checkEnvironment();
    sourceArchive = new DefaultSourceArchive(LegacyLanguage.CSHARP);
  }

  /**
   * Recursion reaches the file branch for each matching file found, and each one is archived only
   * after its extraction returns.
   */
  private void extract(File root) {
    if (root.isDirectory()) {
      for (File aspFile : FileUtil.recursiveFind(root, FileUtil.extensionFilter(false, ".ascx", ".aspx"))) {
        extract(aspFile);
      }
    } else {
      extractOneFile(root);
      sourceArchive.add(root);
    }
  }

  private void extractAll(List<String> roots) {
    for (String root : roots) {
      extract(new File(root));
    }
  }

  /**
   * Each file's trap writer is closed once the file has been extracted, or its extraction failed.
   */
  private void extractOneFile(File aspFile) {
    TrapWriter trapWriter = trapFactory.mkTrapWriter(aspFile);
    try {
      AspExtractor.extract(aspFile, trapWriter);
    } finally {
      trapWriter.close();
    }
  }
}
