/*
 * Runs the ASP extractor's main on a temporary site folder holding a page, a user control and a
 * text file, then reads what it wrote under target/test-output. Each trap file sits at the
 * source's absolute path with its leading slash dropped and ".trap" appended; the archive copy
 * uses the same path without the suffix. The assertions check directive, tag and body facts,
 * doubled quotes, one location tuple, a byte-for-byte archived page, and that the text file gets
 * no trap.
 */
package com.valronix.dotnet.asp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class MainTest {
  // The test run points VALRONIX_TRAP_DIR and VALRONIX_SOURCE_ARCHIVE_DIR here (see this part's pom).
  private static final Path OUT = Path.of("target", "test-output");

  private static String trapOf(Path page) throws Exception {
    // substring(1) drops the root slash, so /tmp/x/Default.aspx maps to tmp/x/Default.aspx.trap
    // under the trap folder.
    return Files.readString(OUT.resolve("trap").resolve(page.toAbsolutePath().toString().substring(1) + ".trap"));
  }

  @Test
  public void extractsPagesAndControlsIntoTrapAndArchive(@TempDir Path dir) throws Exception {
    Path page = dir.resolve("site/Default.aspx");
    Path control = dir.resolve("site/controls/Menu.ascx");
    Files.createDirectories(control.getParent());
    Files.writeString(page, "<%@ Page Language=\"C#\" Inherits=\"Web.Default\" %>\n"
        + "<form runat=\"server\"><% if (ok) { %><p>Hi</p><% } %>\n"
        + "<asp:Label ID=\"Name\" Text='<%# Eval(\"Name\") %>' runat=\"server\" /></form>\n");
    Files.writeString(control, "<%@ Control ClassName=\"Menu\" %>\n<ul><li><%= Title %></li></ul>\n");
    Files.writeString(dir.resolve("site/notes.txt"), "not a page");

    Main.main(new String[] {dir.resolve("site").toString()});

    String trap = trapOf(page);
    assertTrue(trap.startsWith("files(#1, \"" + page.toAbsolutePath() + "\")\n"), trap);
    assertTrue(trap.contains("asp_directive_name(#3, \"Page\")"), trap);
    assertTrue(trap.contains("asp_directive_attribute(#3, 1, \"Inherits\", "), trap);
    assertTrue(trap.contains("asp_tag_name("), trap);
    assertTrue(trap.contains("\"form\")"), trap);
    assertTrue(trap.contains("asp_element_body(") && trap.contains("\" if (ok) { \")"), trap);
    // Quotes inside a trap string are written doubled.
    assertTrue(trap.contains("Eval(\"\"Name\"\")"), trap);
    assertTrue(trap.contains("locations_default(#2, #1, 1, 1, 1, 48)"), trap);
    assertTrue(trapOf(control).contains("asp_directive_name(#3, \"Control\")"));

    Path archive = OUT.resolve("archive");
    assertEquals(Files.readString(page),
        Files.readString(archive.resolve(page.toAbsolutePath().toString().substring(1))));
    assertTrue(Files.exists(archive.resolve(control.toAbsolutePath().toString().substring(1))));
    // notes.txt is not a page, so no trap is written for it.
    assertTrue(Files.notExists(OUT.resolve("trap").resolve(dir.resolve("site/notes.txt.trap").toString().substring(1))));
  }
}
