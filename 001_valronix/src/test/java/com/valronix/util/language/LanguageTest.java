/*
 * Checks language descriptions. For the built-in legacy languages it checks file types, column
 * kinds and QL paths. For languages loaded from YAML pack specs it checks that one text can hold
 * several documents, that extensions map to known file types and that column kind names are parsed
 * or rejected.
 */
package com.valronix.util.language;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valronix.util.data.Date;
import com.valronix.util.exception.ResourceError;
import com.valronix.util.files.FileType;
import com.valronix.util.ql.QlPath;

import java.io.StringReader;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.yaml.snakeyaml.error.YAMLException;

public class LanguageTest {
  /**
   * Two YAML documents separated by ---; tests take the first with split("---"), which works
   * because no other part of the text contains it. Web lists .kt, which maps to no known file
   * type, and snake writes py without a dot.
   */
  private static final String PACKS = String.join("\n",
      "name: web",
      "display_name: Web",
      "version: 1.2.3",
      "column_kind: utf16",
      "file_types:",
      "  - name: scripts",
      "    display_name: Scripts",
      "    extensions: [.ts, .kt]",
      "  - name: pages",
      "    display_name: Pages",
      "    extensions: [.html]",
      "---",
      "name: snake",
      "display_name: Snake",
      "version: 0.1.0",
      "column_kind: utf32",
      "unicode_newlines: true",
      "file_types:",
      "  - name: python",
      "    display_name: Python files",
      "    extensions: [py]",
      "");

  @Test
  public void legacyLanguagesDescribeThemselves() {
    assertEquals(0, new Date(15, 11, 2020).compareTo(LegacyLanguage.getCurrentToolchainVersion()));
    assertEquals(Collections.singleton(FileType.JAVA), LegacyLanguage.JAVA.getFileTypes());
    assertEquals(ColumnKind.UTF_16_CODE_UNITS, LegacyLanguage.JAVA.getColumnKind());
    assertEquals(ColumnKind.UNICODE_CODE_POINTS, LegacyLanguage.PYTHON.getColumnKind());
    assertEquals("com.valronix.code.java.library", LegacyLanguage.JAVA.getLibraryQlPath().getPath());
    assertEquals(QlPath.PathKind.PLUGIN, LegacyLanguage.JAVA.getDbSchemeQlPath().getKind());
    // A language loaded from a pack, here web, has no legacy counterpart and maps to NONE.
    assertEquals(LegacyLanguage.NONE, LegacyLanguage.asLegacyLanguage(
        new LanguageFromPack(LanguagePackSpec.fromYaml(new StringReader(PACKS.split("---")[0])))));
  }

  @Test
  public void loadsSeveralPacksFromOneYamlText() {
    List<LanguagePackSpec> specs = LanguagePackSpec.loadSpecs(new StringReader(PACKS));
    assertEquals(2, specs.size());
    LanguageFromPack web = new LanguageFromPack(specs.get(0));
    LanguageFromPack snake = new LanguageFromPack(specs.get(1));
    assertEquals("web", web.getId());
    // The spec keeps extensions as written, .kt included, while the language keeps only the file
    // types they map to.
    assertEquals(List.of(".ts", ".kt"), specs.get(0).getFileTypes().get(0).getExtensions());
    // Extensions of no known file type are left out.
    assertEquals(List.of(FileType.JAVASCRIPT, FileType.HTML), List.copyOf(web.getFileTypes()));
    // utf16 gives UTF-16 code units and utf32 gives Unicode code points.
    assertEquals(ColumnKind.UTF_16_CODE_UNITS, web.getColumnKind());
    assertEquals(List.of(FileType.PYTHON), List.copyOf(snake.getFileTypes()));
    assertEquals(ColumnKind.UNICODE_CODE_POINTS, snake.getColumnKind());
    // Only snake sets unicode_newlines.
    assertTrue(snake.usesUnicodeNewlines());
  }

  @Test
  public void rejectsUnknownOrByteColumnKinds() {
    String unknown = PACKS.split("---")[0].replace("utf16", "utf7");
    // fromYaml wraps the parse failure in a ResourceError whose message starts with a fixed prefix
    // and includes the cause, while loadSpecs below lets the YAMLException through.
    ResourceError r = assertThrows(ResourceError.class, () -> LanguagePackSpec.fromYaml(new StringReader(unknown)));
    assertTrue(r.getMessage().startsWith("Cannot parse extractor specification: "), r.getMessage());
    assertTrue(r.getMessage().contains("Invalid column kind utf7"), r.getMessage());
    // bytes is also refused as a column kind name, yet utf8 is accepted as UTF-8 code units.
    String bytes = PACKS.split("---")[0].replace("utf16", "bytes");
    YAMLException e = assertThrows(YAMLException.class, () -> LanguagePackSpec.loadSpecs(new StringReader(bytes)));
    assertTrue(e.getMessage().contains("Invalid column kind bytes"), e.getMessage());
    String utf8 = PACKS.split("---")[0].replace("utf16", "utf8");
    LanguagePackSpec spec = LanguagePackSpec.loadSpecs(new StringReader(utf8)).get(0);
    assertEquals(ColumnKind.UTF_8_CODE_UNITS, new LanguageFromPack(spec).getColumnKind());
  }
}
