/*
 * Holds the parsed description of a language pack and builds it from YAML in two stages. SnakeYAML
 * first fills the public fields of RawLanguagePack, then the LanguagePackSpec(RawLanguagePack)
 * constructor validates and converts them through getColumnKind and getFileTypes. Both stages can
 * throw YAMLException: fromYaml wraps each one in a ResourceError, while loadSpecs reads a
 * multi-document stream and lets such errors propagate. The spec keeps the lists it is given, and
 * equals and hashCode compare all seven fields.
 */
package com.valronix.util.language;

import com.valronix.util.data.Option;
import com.valronix.util.exception.ResourceError;

import java.io.Reader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.CustomClassLoaderConstructor;
import org.yaml.snakeyaml.error.YAMLException;

/**
 * Describes the contents of a language pack in a convenient format.
 */
public class LanguagePackSpec {

  /** Name of the file that declares the components of a language pack. */
  public static final String SPEC_FILE_NAME = "codeql-extractor.yml";

  /** Short name for the programming language supported by this pack. */
  private final String name;

  /** Display name for {@link #name}, intended for user-facing messages. */
  private final String displayName;

  /** Version of this language pack. */
  private final String version;

  /** List of path patterns acting as a trigger for pull requests. */
  private final List<String> pullRequestTriggers;

  /** Column kind used by the extractor. */
  private final ColumnKind columnKind;

  /** Whether the extractor supports Unicode line terminators. */
  private final boolean unicodeNewlines;

  /** File types supported by the extractor. */
  private final List<FileTypeSpec> fileTypes;

  /**
   * Stores each argument as given, with no copying and no checks; YAML input is validated by
   * RawLanguagePack before this constructor is reached.
   */
  public LanguagePackSpec(String name, String displayName, String version, List<String> pullRequestTriggers, ColumnKind columnKind,
      boolean unicodeNewlines, List<FileTypeSpec> fileTypes) {
    this.name = name;
    this.displayName = displayName;
    this.version = version;
    this.pullRequestTriggers = pullRequestTriggers;
    this.columnKind = columnKind;
    this.unicodeNewlines = unicodeNewlines;
    this.fileTypes = fileTypes;
  }

  /**
   * Arguments are evaluated left to right, so getColumnKind runs before getFileTypes, and a pack
   * with both a bad column_kind and no file_types reports the column kind error. Absent scalar
   * keys arrive here as null, or as false for unicode_newlines, and do not fail.
   */
  public LanguagePackSpec(RawLanguagePack raw) {
    this(raw.name, raw.display_name, raw.version, raw.pull_request_triggers, raw.getColumnKind(),
        raw.unicode_newlines, raw.getFileTypes());
  }

  public String getName() {
    return name;
  }

  public String getDisplayName() {
    return displayName;
  }

  public String getVersion() {
    return version;
  }

  public List<String> getPullRequestTriggers() {
    return pullRequestTriggers;
  }

  public ColumnKind getColumnKind() {
    return columnKind;
  }

  public boolean usesUnicodeNewlines() {
    return unicodeNewlines;
  }

  public List<FileTypeSpec> getFileTypes() {
    return fileTypes;
  }

  @Override
  public int hashCode() {
    // Uses the usual multiply-by-31 combination over the same seven fields that equals compares,
    // so equal specs hash equally; 1231 and 1237 are the values Boolean.hashCode gives for true
    // and false.
    final int prime = 31;
    int result = 1;
    result = prime * result + ((columnKind == null) ? 0 : columnKind.hashCode());
    result = prime * result + ((displayName == null) ? 0 : displayName.hashCode());
    result = prime * result + ((fileTypes == null) ? 0 : fileTypes.hashCode());
    result = prime * result + ((name == null) ? 0 : name.hashCode());
    result = prime * result + ((pullRequestTriggers == null) ? 0 : pullRequestTriggers.hashCode());
    result = prime * result + (unicodeNewlines ? 1231 : 1237);
    result = prime * result + ((version == null) ? 0 : version.hashCode());
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    if (getClass() != obj.getClass())
      return false;
    LanguagePackSpec other = (LanguagePackSpec) obj;
    if (columnKind != other.columnKind)
      return false;
    if (displayName == null) {
      if (other.displayName != null)
        return false;
    } else if (!displayName.equals(other.displayName))
      return false;
    if (fileTypes == null) {
      if (other.fileTypes != null)
        return false;
    } else if (!fileTypes.equals(other.fileTypes))
      return false;
    if (name == null) {
      if (other.name != null)
        return false;
    } else if (!name.equals(other.name))
      return false;
    if (pullRequestTriggers == null) {
      if (other.pullRequestTriggers != null)
        return false;
    } else if (!pullRequestTriggers.equals(other.pullRequestTriggers))
      return false;
    if (unicodeNewlines != other.unicodeNewlines)
      return false;
    if (version == null) {
      if (other.version != null)
        return false;
    } else if (!version.equals(other.version))
      return false;
    return true;
  }

  @Override
  public String toString() {
    return "LanguagePack [name=" + name + ", displayName=" + displayName + ", version=" + version
        + ", pullRequestTriggers=" + pullRequestTriggers + ", columnKind=" + columnKind
        + ", unicodeNewlines=" + unicodeNewlines + ", fileTypes=" + fileTypes + "]";
  }

  /**
   * Raw class for deserializing a language pack spec.
   */
  public static class RawLanguagePack {
    /**
     * Field names are the YAML keys in snake_case, because SnakeYAML assigns keys to public fields
     * by name; renaming a field changes which key is accepted.
     */
    public String name;
    public String display_name;
    public String version;
    public List<String> pull_request_triggers;
    public String column_kind;
    /**
     * A primitive field stays false when its key is absent.
     */
    public boolean unicode_newlines;
    public Map<String, String> extra_env_vars;
    public List<RawFileType> file_types;
    public boolean legacy_qltest_extraction;

    public ColumnKind getColumnKind() {
      // Rejects an unrecognised column_kind and also BYTES_IN_ORIGINAL_ENCODING, so a pack can
      // only use the three kinds named in the message. The YAMLException thrown here is caught and
      // wrapped by fromYaml(Reader).
      Option<ColumnKind> columnKind = ColumnKind.fromId(column_kind);
      if (columnKind.isNone() || columnKind.get().equals(ColumnKind.BYTES_IN_ORIGINAL_ENCODING)) {
        throw new YAMLException("Invalid column kind " + column_kind + "; should be one of 'utf8', 'utf16', 'utf32'.");
      }
      return columnKind.get();
    }

    public List<FileTypeSpec> getFileTypes() {
      // file_types is the required list: a missing key fails here, while an empty list gives an
      // empty result.
      if (file_types == null) {
        throw new YAMLException("Missing file_types.");
      }
      List<FileTypeSpec> result = new ArrayList<>(file_types.size());
      for (RawFileType ft : file_types) {
        // Each raw entry is mapped field for field, and a null extensions list is passed through
        // unchanged.
        result.add(new FileTypeSpec(ft.name, ft.display_name, ft.extensions));
      }
      return result;
    }

    /**
     * Reads the specified YAML input.
     */
    public static RawLanguagePack fromYaml(Reader input) {
      try {
        // loadAs maps the single document onto RawLanguagePack; malformed YAML, or a key with no
        // matching field, surfaces as YAMLException and is rethrown as a ResourceError with the
        // cause's text appended.
        return getNewYamlInstance().loadAs(input, RawLanguagePack.class);
      } catch (YAMLException e) {
        throw new ResourceError("Cannot parse extractor specification: " + e);
      }
    }
  }

  /** Raw class for deserializing one file type */
  private static class RawFileType {
    public String name;
    public String display_name;
    public List<String> extensions;
  }

  /**
   * Get a new {@link Yaml} instance for deserializing language pack specs (which
   * are YAML objects)
   */
  private static Yaml getNewYamlInstance() {
    // The constructor is rooted at RawLanguagePack, so each top-level document deserializes into
    // that class. Every call builds a new Yaml instance, so none is shared between callers.
    CustomClassLoaderConstructor constructor = new CustomClassLoaderConstructor(RawLanguagePack.class,
        RawLanguagePack.class.getClassLoader());
    return new Yaml(constructor);
  }

  /** Reads a language pack spec from a YAML input. */
  public static LanguagePackSpec fromYaml(Reader input) {
    // Parsing sits outside the try because its failure is already a ResourceError; the try covers
    // only the validation done in the constructor.
    RawLanguagePack raw = RawLanguagePack.fromYaml(input);
    try {
      return new LanguagePackSpec(raw);
    } catch (YAMLException e) {
      throw new ResourceError("Cannot parse extractor specification: " + e);
    }
  }

  /** Loads all packs from a yaml input that may contain many yaml documents */
  public static List<LanguagePackSpec> loadSpecs(Reader input) {
    Yaml yaml = getNewYamlInstance();
    List<LanguagePackSpec> res = new ArrayList<>();
    // loadAll parses documents lazily as the iterator advances. A malformed later document
    // therefore fails only after earlier ones were converted, and the partial list is never
    // returned. No YAMLException is wrapped on this path.
    Iterator<?> iter = yaml.loadAll(input).iterator();
    while (iter.hasNext()) {
      Object next = iter.next();
      RawLanguagePack rawPack = (RawLanguagePack) next;
      LanguagePackSpec newSpec = new LanguagePackSpec(rawPack);
      res.add(newSpec);
    }
    return res;
  }
}
