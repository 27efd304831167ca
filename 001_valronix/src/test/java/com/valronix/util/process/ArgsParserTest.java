/*
 * Checks ArgsParser with a helper that registers the same flags on every parser and then parses.
 * The arities are 0 for a switch, 1 for one value and -1 for a list. The tests cover how values
 * are split between flags, which inputs raise UserError, and how an argument file is spliced into
 * the argument array.
 */
package com.valronix.util.process;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valronix.util.exception.UserError;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class ArgsParserTest {
  private static ArgsParser parser(String... args) {
    ArgsParser parser = new ArgsParser(args);
    parser.addFlag("--debug", 0, "debug");
    parser.addFlag("--jdk-version", 1, "version");
    parser.addFlag("--files", -1, "files");
    parser.addFlag("--javacOptions", -1, "options");
    // A tolerated flag is accepted with its one value, yet has("--source-root") still reports
    // false, as the first test asserts.
    parser.addToleratedFlag("--source-root", 1);
    parser.parse();
    return parser;
  }

  @Test
  public void flagsTakeTheirArityAndListsRunToTheNextFlag() {
    ArgsParser p = parser("--files", "A.java", "B.java", "--source-root", "x", "--javacOptions", "-Xlint", "--debug");
    assertEquals(List.of("A.java", "B.java"), p.getOneOrMore("--files"));
    assertEquals(List.of("-Xlint"), p.getOneOrMore("--javacOptions"));
    assertTrue(p.has("--debug"));
    assertFalse(p.has("--source-root"));
    assertEquals(-1, p.getInt("--jdk-version", -1));
    assertEquals(11, parser("--jdk-version", "11").getInt("--jdk-version", -1));
  }

  @Test
  public void rejectsUnknownFlagsMissingValuesAndBadNumbers() {
    assertThrows(UserError.class, () -> parser("--nope"));
    assertThrows(UserError.class, () -> parser("--files"));
    // A flag is not taken as the value of a one-value flag, so this fails as a missing value.
    assertThrows(UserError.class, () -> parser("--jdk-version", "--debug"));
    // Parsing accepts "eleven"; the error arises only when getInt converts it.
    assertThrows(UserError.class, () -> parser("--jdk-version", "eleven").getInt("--jdk-version", -1));
    assertThrows(UserError.class, () -> parser("--debug").getOneOrMore("--files"));
  }

  @Test
  public void expandsArgumentFiles(@TempDir Path dir) throws Exception {
    Path args = dir.resolve("args.txt");
    Files.writeString(args, "-d\nout\n\nA.java\n");
    // The "@@@" prefix marks an argument file; its lines replace it in place after "-g", with the
    // blank line dropped.
    assertArrayEquals(new String[] {"-g", "-d", "out", "A.java"}, ArgsParser.expand(new String[] {"-g", "@@@" + args}));
  }
}
