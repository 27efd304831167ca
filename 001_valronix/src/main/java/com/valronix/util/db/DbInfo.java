/*
 * Stores database metadata as JAXB-bound XML: source location prefix, newline handling, column
 * kind and primary language, plus an optional in-progress section. Constructing with a primary
 * language or an extractor map creates that section. markAsFinalised drops it, after which the
 * extractor lookups throw CatastrophicError. save writes the object with XML.write, and readDbInfo
 * parses it back with XML.read. The extractor map is transient, so only the in-progress primary
 * language reaches the file.
 */
package com.valronix.util.db;

import com.valronix.util.data.Option;
import com.valronix.util.exception.CatastrophicError;
import com.valronix.util.exception.ResourceError;
import com.valronix.util.exception.UserError;
import com.valronix.util.language.ColumnKind;
import com.valronix.util.xml.XML;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlAdapter;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

@XmlType(namespace = DbInfo.NAMESPACE,
    propOrder = {
    })
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "dbinfo", namespace = DbInfo.NAMESPACE)
public class DbInfo
{
  public static final String NAMESPACE = "https://valronix.com/schemas/dbinfo";

  public static final String FILENAME = ".dbinfo";

  @XmlElement
  private String sourceLocationPrefix;

  /**
   * Parses column kinds from their un-marshalled key representation.
   */
  public static class ColumnTypeAdapter extends XmlAdapter<String, ColumnKind>
  {

    @Override
    public ColumnKind unmarshal(String v) throws Exception
    {
      // A null or empty string maps to UTF_16_CODE_UNITS. A non-empty id that ColumnKind.fromId
      // does not recognise throws RuntimeException, which makes unmarshalling fail rather than
      // fall back to the default.
      if (v != null && !v.isEmpty()) {
        Option<ColumnKind> type = ColumnKind.fromId(v);
        if (type.isSome()) {
          return type.get();
        }
        else {
          throw new RuntimeException("Unknown columnKind value: " + v);
        }
      }
      else {
        // a missing or empty value means the default column kind
        return ColumnKind.UTF_16_CODE_UNITS;
      }
    }

    @Override
    public String marshal(ColumnKind v) throws Exception
    {
      // Writes the kind's id, the same form unmarshal resolves through fromId, so the value
      // round-trips.
      return v.getId();
    }

  }

  @XmlType(namespace = DbInfo.NAMESPACE, propOrder = {})
  public static class InProgress {
    @XmlElement(name = "primary-language", required = true)
    private String primaryLanguage;

    /**
     * A map of installed extractors, by name.
     */
    @XmlTransient
    private Map<String, List<Path>> installedExtractors;

    @SuppressWarnings("unused") // Required for JAXB.
    private InProgress() { }

    public InProgress(String primaryLanguage, Map<String, List<Path>> installedExtractors) {
      // Both values are required together. The DbInfo constructor builds an InProgress when either
      // one is non-null, so passing only one of them ends here with CatastrophicError.
      if(primaryLanguage == null || installedExtractors == null) {
        throw new CatastrophicError("Expected both primary language and installed extractors, got " + primaryLanguage + "/" + installedExtractors + ".");
      }
      this.primaryLanguage = primaryLanguage;
      this.installedExtractors = installedExtractors;
    }
  }

  @SuppressWarnings("unused") // Required for JAXB.
  private DbInfo() { }

  public DbInfo(String sourceLocationPrefix, boolean unicodeNewlines, ColumnKind columnKind,
      String primaryLanguage, Map<String, List<Path>> installedExtractors) {
    this.sourceLocationPrefix = sourceLocationPrefix;
    this.unicodeNewlines = unicodeNewlines;
    this.columnKind = columnKind;
    this.primaryLanguage = primaryLanguage;
    // With both null, inProgress stays null and the instance is finalised from the start.
    if (primaryLanguage != null || installedExtractors != null) {
      this.inProgress = new InProgress(primaryLanguage, installedExtractors);
    }
  }

  // A boxed field with a false default. usesUnicodeNewlines unboxes it, so it must not be null
  // when read.
  @XmlElement(defaultValue = "false")
  private Boolean unicodeNewlines = false;

  @XmlElement(defaultValue = "utf16")
  @XmlJavaTypeAdapter(ColumnTypeAdapter.class)
  private ColumnKind columnKind = ColumnKind.UTF_16_CODE_UNITS;

  private String primaryLanguage;

  @XmlElement(name = "in-progress", required = false)
  private InProgress inProgress;

  public String getSourceLocationPrefix() {
    return sourceLocationPrefix;
  }

  public boolean usesUnicodeNewlines() {
    return unicodeNewlines;
  }

  public ColumnKind getColumnKind() { return columnKind; }

  // Finalisation is tracked only by whether the in-progress section exists; there is no separate
  // flag.
  public boolean isFinalised() {
    return this.inProgress == null;
  }

  public void markAsFinalised() {
    this.inProgress = null;
  }

  public String getPrimaryLanguage() {
    return this.primaryLanguage;
  }

  public Path getExtractorPath(String dbScheme) {
    if (isFinalised()) {
      throw new CatastrophicError("Cannot obtain extractor path from finalized DbInfo.");
    }

    // A scheme with no entry fails here. Exactly one path is needed for a result, since two or
    // more paths raise ResourceError below.
    List<Path> potentialPaths = inProgress.installedExtractors.get(dbScheme);
    if (potentialPaths == null) {
      throw new ResourceError("No extractor for " + dbScheme + " registered in " + inProgress.installedExtractors + ".");
    }
    if (potentialPaths.size() > 1) {
      throw new ResourceError("Extractors for '" + dbScheme + "' are found in several same-priority locations. It is unclear which to use: " + potentialPaths);
    }

    return potentialPaths.get(0);
  }

  public Map<String, List<Path>> getInstalledExtractors() {
    if (isFinalised()) {
      throw new CatastrophicError("Cannot obtain extractor information from finalized DbInfo.");
    }
    // A read-only view, not a copy: later changes to the underlying map still show through it.
    return Collections.unmodifiableMap(inProgress.installedExtractors);
  }

  public Path getPrimaryExtractorPath() {
    if (isFinalised()) {
      throw new CatastrophicError("Cannot obtain extractor path from finalized DbInfo.");
    }
    // Uses the primary language stored in the in-progress section, not the top-level
    // primaryLanguage field.
    return getExtractorPath(inProgress.primaryLanguage);
  }

  public void save(Path targetFile) {
    try {
      // Missing parent directories are created first, so writing into a fresh directory does not
      // fail. Files.newOutputStream truncates any existing file.
      Files.createDirectories(targetFile.getParent());
      try(OutputStream output = new BufferedOutputStream(Files.newOutputStream(targetFile))) {
        XML.write(DbInfo.class, this, output);
      }
    } catch (IOException ex) {
      // Any IOException from creating the directories, writing or closing is rethrown as UserError
      // naming the target file.
      throw new UserError("Failed to write DB info to '" + targetFile + "': " + ex.getMessage(), ex);
    }
  }

  public static DbInfo readDbInfo(Path dbInfoPath) throws IOException {
    try (InputStream input = Files.newInputStream(dbInfoPath)) {
      // Only the file name, not the full path, goes to XML.read along with the stream. The stream
      // closes once parsing returns or throws.
      return XML.read(DbInfo.class, dbInfoPath.getFileName().toString(), input);
    }
  }
}
