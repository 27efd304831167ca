/*
 * Copies each extracted source file into an archive folder named by an environment setting, which
 * is read once when the archive is built. Each copy sits at the file's absolute path below that
 * folder, using the same mapping the TRAP writer factory uses for TRAP files.
 */
package com.valronix.util.srcarchive;

import com.valronix.util.exception.ResourceError;
import com.valronix.util.exception.UserError;
import com.valronix.util.language.LegacyLanguage;
import com.valronix.util.process.Env;
import com.valronix.util.trap.DefaultTrapWriterFactory;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

/**
 * A source archive in the folder that VALRONIX_SOURCE_ARCHIVE_DIR names; each file is copied
 * under its absolute path.
 */
public class DefaultSourceArchive implements ISourceArchive {
  private final Path archiveDir;

  public DefaultSourceArchive(LegacyLanguage language) {
    String dir = Env.systemEnv().getNonEmpty(Env.Var.VALRONIX_SOURCE_ARCHIVE_DIR);
    // A missing setting fails construction with a UserError, so add never runs without a folder.
    if (dir == null) {
      throw new UserError("The setting " + Env.Var.VALRONIX_SOURCE_ARCHIVE_DIR
          + " must name the source archive folder for " + language.getDisplayName() + " files.");
    }
    this.archiveDir = Paths.get(dir);
  }

  @Override
  public void add(File file) {
    // With an empty suffix the copy keeps its name: for example, /home/a/X.java lands at
    // archiveDir/home/a/X.java.
    Path target = DefaultTrapWriterFactory.under(archiveDir, file, "");
    try {
      // Files.copy does not create parent folders, so they are made first. REPLACE_EXISTING lets
      // the same file be archived again without failing.
      Files.createDirectories(target.getParent());
      Files.copy(file.toPath(), target, StandardCopyOption.REPLACE_EXISTING);
    } catch (IOException e) {
      throw new ResourceError("Could not archive " + file + ": " + e, e);
    }
  }
}
