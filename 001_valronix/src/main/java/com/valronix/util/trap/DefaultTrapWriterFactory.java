package com.valronix.util.trap;

import com.valronix.util.exception.UserError;
import com.valronix.util.language.LegacyLanguage;
import com.valronix.util.process.Env;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Makes one TRAP writer per source file, writing under the folder that VALRONIX_TRAP_DIR names,
 * at the source file's absolute path with ".trap" appended.
 */
public class DefaultTrapWriterFactory {
  private final LegacyLanguage language;

  public DefaultTrapWriterFactory(LegacyLanguage language) {
    this.language = language;
  }

  /** A UserError naming the setting when the TRAP folder is not set. */
  public void checkEnvironment() {
    trapDir();
  }

  public TrapWriter mkTrapWriter(File sourceFile) {
    return new TrapWriter(under(trapDir(), sourceFile, ".trap"));
  }

  private Path trapDir() {
    String dir = Env.systemEnv().getNonEmpty(Env.Var.VALRONIX_TRAP_DIR);
    if (dir == null) {
      throw new UserError("The setting " + Env.Var.VALRONIX_TRAP_DIR + " must name the folder for "
          + language.getDisplayName() + " TRAP files.");
    }
    return Paths.get(dir);
  }

  /** The place of {@code file}'s absolute path inside {@code dir}, with {@code suffix} added. */
  public static Path under(Path dir, File file, String suffix) {
    Path absolute = file.getAbsoluteFile().toPath().normalize();
    Path relative = absolute.getRoot() == null ? absolute : absolute.getRoot().relativize(absolute);
    return dir.resolve(relative.toString() + suffix);
  }
}
