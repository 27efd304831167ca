package com.valronix.util.language;

import com.valronix.util.files.FileType;
import com.valronix.util.process.Env;
import com.valronix.util.ql.QlPath;

import java.nio.file.Path;
import java.util.List;
import java.util.Set;

/**
 * Interface for the languages handled by the tools, implemented both by the legacy language enum
 * and by languages defined in language packs.
 */
public interface Language {

  /** The value of this language, e.g. "java". */
  String getId();

  /** Any aliases for this language. */
  List<String> getAliases();

  /** Full path to the dbscheme file, or @NULL. */
  Path dbscheme(Path dist);

  /** The hash of the dbscheme relation for this Language. */
  String dbschemeHash();

  /** The name of the dbscheme file for this Language. */
  String dbschemeName();

  /** Full path to the directory for the querysuite (which contains also the dbscheme), or @NULL. */
  Path librarypath(Path dist);

  /** Human-readable name for this language. */
  String getDisplayName();

  /** The library name used for building library packs. */
  String getLibraryName();

  /** Environment variable for customized layout, or @null. */
  Env.Var getLayoutVariable();

  /**
   * Return the set of file types supported by this language.
   */
  Set<FileType> getFileTypes();

  /**
   * Return a list of extra patterns indicating the set of files that we expect might have some interaction
   * with this extractor.
   */
  List<String> getExtraRelevantFilePatterns();

  /** The toolchain release date, or some other text, for display to the user. */
  String getVersionString();

  /**
   * Return the name of the template to use to display dashboards.
   * Fails if no dashboards are supported for the language.
   * @return a template name
   */
  String getDashboardTemplate();

  /** Return whether the language should be advertised. */
  boolean shouldAdvertise();

  /** Create the statsCommand for the language (may not work for some languages). */
  @Deprecated
  String statsCommand();

  /** Returns the kind of columns (code units, code points, bytes) used by this language. */
  ColumnKind getColumnKind();

  /** Whether the language treats Unicode line terminators as newlines. */
  boolean usesUnicodeNewlines();

  /** Returns the default path for library packs for this language. */
  QlPath.Path getLibraryQlPath();

  /** Returns the default path for dbscheme files for this language. */
  QlPath.Path getDbSchemeQlPath();

  /**
   * Returns the directory that contains the upgrades that are available for this language. You
   * should use this rather than constructing the path manually.
   *
   * @return A non-null directory.
   */
  Path upgradePacksDir();
}
