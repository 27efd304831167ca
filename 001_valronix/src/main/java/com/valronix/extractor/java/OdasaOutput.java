package com.valronix.extractor.java;

import com.valronix.util.language.LegacyLanguage;
import com.valronix.util.process.Env;
import com.valronix.util.trap.DefaultTrapWriterFactory;

import java.io.File;
import java.util.List;

import com.sun.tools.javac.util.Context;

import org.slf4j.Logger;

/**
 * Where one run of the extractor puts its output: the TRAP folder, the javac context the run
 * compiles in, and the folders of the class files that javac wrote, which origin tracking marks
 * with the source they came from.
 */
public class OdasaOutput {
  private final File trapFolder;
  private final boolean trackClassOrigins;
  private final List<File> classFileOutputFolders;
  private final Context context = new Context();

  /** Output into {@code outputRoot}/trap, without origin tracking. */
  public OdasaOutput(File outputRoot, List<File> classFileOutputFolders, Logger log) {
    this(new File(outputRoot, "trap"), false, classFileOutputFolders, log);
  }

  /** Output into the TRAP folder that VALRONIX_TRAP_DIR names; a UserError when it is not set. */
  public OdasaOutput(boolean trackClassOrigins, List<File> classFileOutputFolders, Logger log) {
    this(trapFolderFromEnvironment(), trackClassOrigins, classFileOutputFolders, log);
  }

  private OdasaOutput(File trapFolder, boolean trackClassOrigins, List<File> classFileOutputFolders, Logger log) {
    this.trapFolder = trapFolder;
    this.trackClassOrigins = trackClassOrigins;
    this.classFileOutputFolders = classFileOutputFolders;
    log.info("TRAP output goes to {}", trapFolder);
  }

  private static File trapFolderFromEnvironment() {
    new DefaultTrapWriterFactory(LegacyLanguage.JAVA).checkEnvironment();
    return new File(Env.systemEnv().getNonEmpty(Env.Var.VALRONIX_TRAP_DIR));
  }

  public File getTrapFolder() {
    return trapFolder;
  }

  public Context getContext() {
    return context;
  }

  public boolean getTrackClassOrigins() {
    return trackClassOrigins;
  }

  public List<File> getClassFileOutputFolder() {
    return classFileOutputFolders;
  }
}
