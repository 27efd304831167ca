package com.valronix.util.language;

import com.valronix.util.exception.CatastrophicError;
import com.valronix.util.files.FileType;
import com.valronix.util.odasa.OdasaSetup;
import com.valronix.util.process.Env;
import com.valronix.util.ql.QlPath;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * User-defined languages, contained in language packs. Language packs are
 * directories containing the ql libraries, the dbscheme and various other static files referenced
 * by the extractor and the queries.
 */
public class LanguageFromPack implements Language {
  private final LanguagePackSpec spec;
  private final Set<FileType> fileTypes = new LinkedHashSet<>();

  public LanguageFromPack(LanguagePackSpec spec) {
    this.spec = spec;
    for (FileTypeSpec fileType : spec.getFileTypes()) {
      List<String> extensions = fileType.getExtensions();
      for (String extension : extensions) {
        FileType ft = FileType.fromExtension(extension);
        if (ft != FileType.NONE) {
          fileTypes.add(ft);
        }
      }
    }
  }

  public String getId() {
    return spec.getName();
  }

  public List<String> getAliases() {
    return Collections.emptyList();
  }

  public Path dbscheme(Path dist) {
    return librarypath(dist).resolve(dbschemeName());
  }

  public String dbschemeName() {
    return getId() + ".dbscheme";
  }

  public String dbschemeHash() {
    return null;
  }

  public Path librarypath(Path dist) {
    return packDir(dist).resolve("ql").resolve("src");
  }

  public String getDisplayName() {
    return spec.getDisplayName();
  }

  public String getLibraryName() {
    return getId() + "-queries";
  }

  public Env.Var getLayoutVariable() {
    return null;
  }

  @Override
  public List<String> getExtraRelevantFilePatterns() {
    return spec.getPullRequestTriggers();
  }

  public String getVersionString() {
    return spec.getVersion();
  }

  public String getDashboardTemplate() {
    throw new CatastrophicError("Dashboards are not supported for " + getDisplayName());
  }

  public boolean shouldAdvertise() {
    return true;
  }

  public String statsCommand() {
    if (fileTypes == null) return null;
    StringBuilder sb = new StringBuilder("odasa valronixLanguageStats");
    for (FileType ft : fileTypes) {
      sb.append(" --fileType ").append(ft.toString());
    }
    return sb.toString();
  }

  public ColumnKind getColumnKind() {
    return spec.getColumnKind();
  }

  public boolean usesUnicodeNewlines() {
    return spec.usesUnicodeNewlines();
  }

  public QlPath.Path getLibraryQlPath() {
    QlPath.Path libraryPath = new QlPath.Path();
    libraryPath.setPath("/" + getLibraryName());
    libraryPath.setKind(QlPath.PathKind.WORKSPACE);
    return libraryPath;
  }

  public QlPath.Path getDbSchemeQlPath() {
    QlPath.Path dbscheme = new QlPath.Path();
    dbscheme.setPath("/" + getLibraryName() + "/" + dbschemeName());
    dbscheme.setKind(QlPath.PathKind.WORKSPACE);
    return dbscheme;
  }

  @Override
  public String toString() {
    return getId();
  }

  /**
   * Return the base directory of this language pack.
   *
   * @param dist the distribution directory
   * @return the file system path of the language pack corresponding to this language
   */
  private Path packDir(Path dist) {
    return dist.resolve("language-packs").resolve(getId());
  }

  private Path packDir() {
    return packDir(OdasaSetup.fromSystemEnv().valronixDist().toPath());
  }

  @Override
  public Path upgradePacksDir() {
    return packDir().resolve("upgrades");
  }

  @Override
  public Set<FileType> getFileTypes() {
    return Collections.unmodifiableSet(fileTypes);
  }

  /**
   * Path to the directory containing all the tooling code for this language.
   *
   * @deprecated use the {@link Language} interface rather than this non-portable method
   */
  @Deprecated
  public Path tools() {
    return packDir().resolve("tools");
  }

  /** Path to the default query suite script. */
  @Deprecated
  public Path defaultSuite() {
    return packDir().resolve(Paths.get("config", "suites", "lgtm"));
  }

  /**
   * Path to the tokenizer jar in the tools directory.
   *
   * <p>Assumes that this language has a tokenizer.jar.
   */
  public Path tokenizerJar() {
    return tools().resolve("tokenizer.jar");
  }
}
