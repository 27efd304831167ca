/*
 * Checks DbInfo files: a saved info reads back field for field, and an empty column kind falls
 * back to UTF-16 code units while an unknown one fails. Extractor lookups need exactly one path
 * for the language, and once finalised they are refused.
 */
package com.valronix.util.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valronix.util.exception.CatastrophicError;
import com.valronix.util.exception.ResourceError;
import com.valronix.util.language.ColumnKind;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class DbInfoTest {
  @Test
  public void savedInfoReadsBack(@TempDir Path dir) throws Exception {
    Path file = dir.resolve("db").resolve(DbInfo.FILENAME);
    DbInfo info = new DbInfo("/src/project", true, ColumnKind.UNICODE_CODE_POINTS, "java",
        Map.of("java", List.of(Path.of("/extractors/java"))));
    assertEquals(Path.of("/extractors/java"), info.getPrimaryExtractorPath());
    info.save(file);

    // The column kind is stored as its id in element text, hence the search for >id<.
    assertTrue(Files.readString(file).contains(">" + ColumnKind.UNICODE_CODE_POINTS.getId() + "<"));
    DbInfo read = DbInfo.readDbInfo(file);
    assertEquals("/src/project", read.getSourceLocationPrefix());
    assertTrue(read.usesUnicodeNewlines());
    assertEquals(ColumnKind.UNICODE_CODE_POINTS, read.getColumnKind());
    assertEquals("java", read.getPrimaryLanguage());
    assertFalse(read.isFinalised());

    read.markAsFinalised();
    // After markAsFinalised the extractor path lookup throws CatastrophicError, although the same
    // lookup worked before saving.
    assertThrows(CatastrophicError.class, read::getPrimaryExtractorPath);
  }

  @Test
  public void columnKindDefaultsAndRejectsUnknownIds(@TempDir Path dir) throws Exception {
    Path file = dir.resolve(DbInfo.FILENAME);
    new DbInfo("/src", false, ColumnKind.UTF_16_CODE_UNITS, null, null).save(file);
    String xml = Files.readString(file);

    // Emptying the element checks the default column kind.
    Files.writeString(file, xml.replaceAll("<columnKind>[^<]*</columnKind>", "<columnKind></columnKind>"));
    DbInfo read = DbInfo.readDbInfo(file);
    assertEquals(ColumnKind.UTF_16_CODE_UNITS, read.getColumnKind());
    // Built without a primary language or an extractor map, this info reads back as finalised.
    assertTrue(read.isFinalised());

    Files.writeString(file, xml.replaceAll("<columnKind>[^<]*</columnKind>", "<columnKind>utf7</columnKind>"));
    // utf7 is no known id; the test asserts only RuntimeException, leaving the exact type open.
    assertThrows(RuntimeException.class, () -> DbInfo.readDbInfo(file));
  }

  @Test
  public void extractorLookupNeedsExactlyOnePath() {
    DbInfo info = new DbInfo("/src", false, ColumnKind.UTF_16_CODE_UNITS, "java",
        Map.of("java", List.of(Path.of("/a"), Path.of("/b"))));
    // Two paths for java make the primary lookup fail, and cpp has no entry at all; both give
    // ResourceError.
    assertThrows(ResourceError.class, info::getPrimaryExtractorPath);
    assertThrows(ResourceError.class, () -> info.getExtractorPath("cpp"));
    // A primary language with no extractor map is refused when the object is built.
    assertThrows(CatastrophicError.class,
        () -> new DbInfo("/src", false, ColumnKind.UTF_16_CODE_UNITS, "java", null));
  }
}
