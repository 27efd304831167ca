/*
 * Fixed set of built-in languages. Each constant carries its id, display name, dbscheme and
 * library paths relative to the distribution's queries directory, a toolchain date, a dbscheme
 * hash, a dashboard template, file types and aliases. Most Language methods read those fields. The
 * layout variable, column kind, extra file patterns and QL paths are instead chosen by switching
 * on the constant. NONE stands for any language that is not one of these, and asLegacyLanguage
 * maps every other Language implementation to it.
 */
package com.valronix.util.language;

import com.valronix.util.data.Date;
import com.valronix.util.exception.CatastrophicError;
import com.valronix.util.files.FileType;
import com.valronix.util.odasa.OdasaSetup;
import com.valronix.util.process.Env;
import com.valronix.util.ql.QlPath;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Legacy definitions of the hardcoded languages handled by Odasa.
 */
public enum LegacyLanguage implements Language {
  /**
   * NONE has null paths, hash, template and file types. dbscheme, dbschemeName and librarypath
   * test for NONE before touching these fields, and getDashboardTemplate throws for it.
   * Date.MIN_VALUE keeps it below every other constant's toolchain date.
   */
  NONE("default", "Default", null, null, Date.MIN_VALUE, null, false, null, null),

  JAVA(
      "java",
      "Java",
      "semmlecode-queries/config/semmlecode.dbscheme",
      "semmlecode-queries",
      new Date(19, 10, 2020),
      "60a4ba1a4757a01b9dfc134179788753c1388ede",
      "java-dashboard",
      Collections.singletonList(FileType.JAVA)),

  /**
   * The trailing "c" fills the varargs aliases parameter, so CPP can also be referred to by that
   * alias.
   */
  CPP(
    "cpp", "C++",
    "semmlecode-cpp-queries/semmlecode.cpp.dbscheme", "semmlecode-cpp-queries",
    new Date(18, 9, 2020),
    "c82db4c596b8979eba9a8958e24353a5756d7a02",
    "c-dashboard",
    Arrays.asList(FileType.C, FileType.CPP),
        "c"),

  CSHARP(
      "csharp",
      "C#",
      "semmlecode-csharp-queries/semmlecode.csharp.dbscheme",
      "semmlecode-csharp-queries",
      new Date(15, 11, 2020),
      "b93e202508f21bdf2e0d831e464c3b14187378cc",
      "csharp-dashboard",
      Collections.singletonList(FileType.CSHARP)
          ),

  PYTHON("python",
      "Python",
      "semmlecode-python-queries/semmlecode.python.dbscheme",
      "semmlecode-python-queries",
      new Date(5, 4, 2020),
      "4f1806347d7fafe2f78508da01c01e5aff5f7cbb",
      "python2-dashboard",
      Collections.singletonList(FileType.PYTHON)),

  JAVASCRIPT(
      "javascript",
      "JavaScript",
      "semmlecode-javascript-queries/semmlecode.javascript.dbscheme",
      "semmlecode-javascript-queries",
      new Date(2, 11, 2020),
      "c8859f3725d4b070a877f8792214582d517c8a9b",
      "javascript-dashboard",
      Collections.singletonList(FileType.JAVASCRIPT)),

  /**
   * Uses the longer constructor: false hides it from shouldAdvertise, the two nulls leave it
   * without a dashboard template or file types, and the final string becomes its alias.
   */
  DASHBOARD(
      "dashboard",
      "Dashboard",
      "web-backend/config/analyses.dbscheme",
      "web-backend/config",
      new Date(28, 6, 2017),
      "c67d16e0b5c5c57dd9ce0c5a26e0cb7b162b2018",
      false,
      null,
      null,
      "odasa-dashboard");

  private final String value;
  private final String dbscheme;
  private final String displayName;
  private final String librarypath;
  private final Date toolchainVersion;
  private final String dbschemeHash;
  /**
   * Never null: with no trailing arguments, the varargs parameter is an empty array.
   */
  private final String[] aliases;
  private final String dashboardTemplate;
  private final List<FileType> fileTypes;
  private final boolean includeInAllLanguagesString;

  /**
   * Shorter form used by most constants; it sets includeInAllLanguagesString to true.
   */
  private LegacyLanguage(
      String value, String displayName, String dbscheme, String librarypath,
      Date toolchainVersion, String dbschemeHash,
      String dashboardTemplate, List<FileType> types, String... aliases) {
    this(value, displayName, dbscheme, librarypath, toolchainVersion, dbschemeHash, true, dashboardTemplate, types, aliases);
  }

  private LegacyLanguage(
      String value, String displayName, String dbscheme, String librarypath,
      Date toolchainVersion, String dbschemeHash, boolean includeInAllLanguagesString,
      String dashboardTemplate, List<FileType> types, String... aliases) {
    this.value = value;
    this.displayName = displayName;
    this.dbscheme = dbscheme;
    this.librarypath = librarypath;
    this.toolchainVersion = toolchainVersion;
    this.dbschemeHash = dbschemeHash;
    this.aliases = aliases;
    this.includeInAllLanguagesString = includeInAllLanguagesString;
    this.dashboardTemplate = dashboardTemplate;
    this.fileTypes = types;
  }

  public String getId() {
    return this.value;
  }

  public List<String> getAliases() {
    // Arrays.asList is backed by the array, so the unmodifiable wrapper stops callers from writing
    // through to the enum's alias array.
    return Collections.unmodifiableList(Arrays.asList(this.aliases));
  }

  @Override
  public String toString() {
    return value;
  }

  public Path dbscheme(Path dist) {
    Path queryRoot = dist.resolve("queries");
    // Builds dist/queries plus the slash-separated relative path; for JAVA that is
    // dist/queries/semmlecode-queries/config/semmlecode.dbscheme. NONE must return before
    // makePath, because its dbscheme is null.
    return equals(NONE) ? null : makePath(queryRoot, dbscheme);
  }

  public String dbschemeHash() {
    return this.dbschemeHash;
  }

  public String dbschemeName() {
    // Only the last path segment is kept, e.g. semmlecode.cpp.dbscheme for CPP.
    return equals(NONE) ? null : Paths.get(dbscheme).getFileName().toString();
  }

  public Path librarypath(Path dist) {
    Path queryRoot = dist.resolve("queries");
    return equals(NONE) ? null : makePath(queryRoot, librarypath);
  }

  public String getDisplayName() {
    return this.displayName;
  }

  public String getLibraryName() {
    // The library name is the whole relative library path, so for DASHBOARD it contains a slash
    // (web-backend/config).
    return this.librarypath;
  }

  /**
   * Return the release date of this version of the toolchain for this language.
   * @return a date
   */
  public Date getToolchainVersion() {
    return this.toolchainVersion;
  }

  public String getVersionString() {
    // Every constant supplies a non-null date, NONE included, so the call never dereferences null.
    return getToolchainVersion().toIsoDate();
  }

  private Path makePath(Path p, String relative) {
    // Resolving one segment at a time builds the path with the file system's own separator,
    // instead of handing resolve a string that contains slashes.
    String[] components = relative.split("/");
    for (String s : components) {
      p = p.resolve(s);
    }
    return p;
  }

  public Env.Var getLayoutVariable() {
    // NONE and DASHBOARD fall to the default branch and have no layout variable.
    switch (this) {
      case JAVA:
        return Env.Var.ODASA_JAVA_LAYOUT;
      case PYTHON:
        return Env.Var.ODASA_PYTHON_LAYOUT;
      case CPP:
        return Env.Var.ODASA_CPP_LAYOUT;
      case CSHARP:
        return Env.Var.ODASA_CSHARP_LAYOUT;
      case JAVASCRIPT:
        return Env.Var.ODASA_JAVASCRIPT_LAYOUT;
      default:
        return null;
    }
  }

  public String getDashboardTemplate() {
    // Only NONE and DASHBOARD have a null template, so only those two throw.
    if (dashboardTemplate == null)
      throw new CatastrophicError("No dashboard template available for: " + this);
    return dashboardTemplate;
  }

  public boolean shouldAdvertise() {
    return includeInAllLanguagesString;
  }

  public Set<FileType> getFileTypes() {
    // Returns a new mutable set on each call, in declaration order; NONE and DASHBOARD get an
    // empty set.
    if (fileTypes == null) return new LinkedHashSet<FileType>();
    return new LinkedHashSet<FileType>(fileTypes);
  }

  /**
   * Return a list of extra patterns indicating the set of files that we expect might have some interaction
   * with this extractor.
   */
  @Override
  public List<String> getExtraRelevantFilePatterns() {
    switch (this) {
    case JAVA:
      return Arrays.asList("pom.xml", "build.xml", "build.gradle");
    case CPP:
      return Arrays.asList(
          "CMakeLists.txt", "*.cmake", "configure", "configure.in", "configure.ac", "configure.gnu",
          "Makefile.am", "Makefile", "makefile", "GNUMakefile", "*.mk",
          "bootstrap.sh", "bootstrap", "autogen.sh", "build",
          "build.sh", "wscript", "waf", "SConstruct",
          "*.vcxproj"
          );
    case CSHARP:
      return Arrays.asList("build", "build.sh", "build.bat", "build.cmd", "*.csproj", "*.sln",
          "*.proj", "*.xml", "*.config", "*.props");
    case JAVASCRIPT: {
        // patterns for all HTML and JSON file extensions
        List<String> result = new ArrayList<>();
        // JAVASCRIPT patterns are derived from the HTML and JSON file types, with each extension
        // string prefixed by *, so they follow whatever extensions FileType reports.
        for (FileType ft: Arrays.asList(FileType.HTML, FileType.JSON)) {
          for (String ext: ft.getExtensions()) {
            result.add("*" + ext);
          }
        }
        return result;
      }
    // NONE, PYTHON and DASHBOARD have no extra patterns.
    default:
      return Collections.emptyList();
    }
  }

  public String statsCommand() {
    // NONE and DASHBOARD have null fileTypes and get no command. For CPP the result is the base
    // command followed by --fileType for C and then for CPP, in list order.
    if (fileTypes == null) return null;
    StringBuilder sb = new StringBuilder("odasa valronixLanguageStats");
    for (FileType ft : fileTypes) {
      sb.append(" --fileType ").append(ft.toString());
    }
    return sb.toString();
  }

  public ColumnKind getColumnKind() {
    // Python columns count code points and C++ columns count bytes in the file's encoding; every
    // other constant, NONE and DASHBOARD included, counts UTF-16 code units.
    switch (this) {
      case PYTHON:
        return ColumnKind.UNICODE_CODE_POINTS;
      case CPP:
        return ColumnKind.BYTES_IN_ORIGINAL_ENCODING;
      default:
        return ColumnKind.UTF_16_CODE_UNITS;
    }
  }

  public boolean usesUnicodeNewlines() {
    return this == JAVASCRIPT;
  }

  public QlPath.Path getLibraryQlPath() {
    QlPath.Path libraryPath = new QlPath.Path();
    // DASHBOARD uses the insight package. Every other constant, NONE included, builds the name
    // from its id, e.g. com.valronix.code.java.library for JAVA; the kind is PLUGIN rather than
    // WORKSPACE.
    if (this == DASHBOARD) {
      libraryPath.setPath("com.valronix.code.insight.library");
    } else {
      libraryPath.setPath("com.valronix.code." + value + ".library");
    }
    libraryPath.setKind(QlPath.PathKind.PLUGIN);
    return libraryPath;
  }

  public QlPath.Path getDbSchemeQlPath() {
    QlPath.Path dbscheme = new QlPath.Path();
    if (this == DASHBOARD) {
      dbscheme.setPath("com.valronix.code.insight.dbscheme");
    } else {
      dbscheme.setPath("com.valronix.code." + value + ".dbscheme");
    }
    dbscheme.setKind(QlPath.PathKind.PLUGIN);
    return dbscheme;
  }

  /**
   * Interpret {@code l} as a legacy language.
   * <p>
   * Any non-legacy language is mapped to {@link LegacyLanguage#NONE}.
   * @deprecated Use the {@link Language} interface instead, avoid switching on languages.
   */
  @Deprecated
  public static LegacyLanguage asLegacyLanguage(Language l) {
    return l instanceof LegacyLanguage ? (LegacyLanguage)l : NONE;
  }

  /**
   * Get the current version of the toolchain.
   *
   * @return a date
   */
  public static Date getCurrentToolchainVersion() {
    Date latest = null;
    for (LegacyLanguage l : LegacyLanguage.values()) {
      // Keeps the largest date by compareTo across all constants; on a tie the first one found is
      // kept.
      if (latest == null || latest.compareTo(l.getToolchainVersion()) < 0) {
        latest = l.getToolchainVersion();
      }
    }
    if (latest == null) {
      throw new CatastrophicError("No toolchain versions are defined.");
    }
    return latest;
  }

  @Override
  public Path upgradePacksDir() {
    // The directory is the same for every constant: the tools directory of the environment's
    // setup, plus upgrades.
    return OdasaSetup.fromSystemEnv().tools().toPath().resolve("upgrades");
  }
}
