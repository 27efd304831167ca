/*
 * Runs the Java extractor's main entry end to end on a small demo source and checks the TRAP text
 * it writes. The checks cover declared and library types, members, locals, annotations,
 * initializer order, statement and expression kinds, locations and the diagnostics file. They also
 * cover javac and argument errors, the debug output folder and origin marks in compiled class
 * files. Helpers write sources under a temporary folder, locate the TRAP file for a source and
 * read the label that a key line assigns.
 */
package com.valronix.extractor.java;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valronix.extractor.java.kinds.ExpressionKind;
import com.valronix.extractor.java.kinds.StatementKind;
import com.valronix.util.exception.UserError;
import com.valronix.util.files.FileUtil;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import javax.tools.ToolProvider;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.LoggerFactory;

public class JavaExtractorTest {
  private static final String SHAPES = String.join("\n",
      "package demo;",
      "import java.util.*;",
      "import java.util.function.Function;",
      "/** Has an area. */",
      "interface Shape { double area(); }",
      "enum Color { RED, GREEN }",
      "record Point(int x, int y) {}",
      "public class Shapes<T extends Shape> implements Shape {",
      "  private final List<T> items = new ArrayList<>(); { count = 1; }",
      "  @SuppressWarnings(\"unused\") private int count, total = 2;",
      "  public Shapes() { super(); }",
      "  public double area() {",
      "    double sum = 0;",
      "    for (T item : items) sum += item.area();",
      "    return sum;",
      "  }",
      "  String describe(Object o, Color c) {",
      "    var label = \"x\";",
      "    Function<Integer, String> f = n -> label + n;",
      "    if (o instanceof Point p) return f.apply(p.x());",
      "    switch (c) { case RED: return \"red\"; default: break; }",
      "    try { Integer.parseInt(label); } catch (NumberFormatException e) { return \"bad\"; }",
      "    return label;",
      "  }",
      "}",
      "");

  private static Path write(Path dir, String name, String text) throws Exception {
    // Sources go under src/demo to match their package declaration.
    Path file = dir.resolve("src/demo").resolve(name);
    Files.createDirectories(file.getParent());
    Files.writeString(file, text);
    return file;
  }

  private static String trapOf(Path out, Path source) throws Exception {
    // Mirrors the TRAP layout below out/trap: the source's absolute path with its first character,
    // the root slash, dropped and .trap appended. For example, /tmp/x/src/demo/Shapes.java becomes
    // out/trap/tmp/x/src/demo/Shapes.java.trap.
    return Files.readString(out.resolve("trap").resolve(source.toAbsolutePath().toString().substring(1) + ".trap"));
  }

  private static String diagnostics(Path out) throws Exception {
    // Joins every diagnostics file in listing order; callers only search for substrings, so order
    // does not matter. The IOException is wrapped because the lambda cannot throw checked
    // exceptions.
    try (Stream<Path> files = Files.list(out.resolve("trap/diagnostics"))) {
      return files.map(f -> {
        try {
          return Files.readString(f);
        } catch (Exception e) {
          throw new RuntimeException(e);
        }
      }).collect(Collectors.joining());
    }
  }

  /** The label that the TRAP file gives to {@code key}. */
  private static String label(String trap, String key) {
    // Pattern.quote keeps the dots, semicolons and parentheses in keys literal. The key doubles as
    // the assertion message, so a missing key is named in the failure.
    Matcher m = Pattern.compile("(#\\d+)=@\"" + Pattern.quote(key) + "\"").matcher(trap);
    assertTrue(m.find(), key);
    return m.group(1);
  }

  @Test
  public void extractsClassesMembersStatementsAndLibraryTypes(@TempDir Path dir) throws Exception {
    Path source = write(dir, "Shapes.java", SHAPES);
    Path out = dir.resolve("out");
    // With --output, the helpers read TRAP from out/trap and diagnostics from
    // out/trap/diagnostics.
    JavaExtractor.main(new String[] {"--output", out.toString(), "--files", source.toString()});

    String trap = trapOf(out, source);
    String shapes = label(trap, "class;demo.Shapes");
    String pkg = label(trap, "package;demo");
    // The classes tuple ends with the class's own label again for this top-level class.
    assertTrue(trap.contains("classes(" + shapes + ", \"Shapes\", " + pkg + ", " + shapes + ")"));
    assertTrue(trap.contains("interfaces(" + label(trap, "class;demo.Shape") + ", \"Shape\""));
    assertTrue(trap.contains("isEnumType(" + label(trap, "class;demo.Color") + ")"));
    assertTrue(trap.contains("isRecord(" + label(trap, "class;demo.Point") + ")"));
    assertTrue(Pattern.compile("hasJavadoc\\(" + label(trap, "class;demo.Shape") + ", #\\d+\\)").matcher(trap).find(), trap);
    assertTrue(trap.contains("\"Has an area.\""), trap);
    String area = label(trap, "callable;demo.Shapes.area()");
    assertTrue(trap.contains("methods(" + area + ", \"area\", \"area()\", "));
    assertTrue(trap.contains("fields(" + label(trap, "field;demo.Shapes.total") + ", \"total\""));
    assertTrue(trap.contains("methods(" + label(trap, "callable;java.lang.Integer.parseInt(java.lang.String)") + ", \"parseInt\""));
    String arrayList = label(trap, "class;java.util.ArrayList");
    // The library type ArrayList<T> must be named and linked by erasure to its raw class, even
    // though it is declared only in the JDK.
    assertTrue(trap.contains("erasure(" + label(trap, "type;java.util.ArrayList<T>") + ", " + arrayList + ")"), trap);
    // These locals come from a plain declaration, an enhanced for, var, a lambda-typed variable, a
    // pattern binding and a catch parameter.
    for (String local : Arrays.asList("sum", "item", "label", "f", "p", "e")) {
      assertTrue(Pattern.compile("localvars\\(#\\d+, \"" + local + "\"").matcher(trap).find(), local);
    }
    assertTrue(trap.contains("lambdaKind("));
    // Both fields of the annotated declaration carry the annotation.
    String value = label(trap, "callable;java.lang.SuppressWarnings.value()");
    assertEquals(2, Pattern.compile("annotValue\\(#\\d+, " + value + ", ").matcher(trap).results().count(), trap);
    // The instance block runs between the initializers of items and total.
    Matcher obinit = Pattern.compile("methods\\((#\\d+), \"<obinit>\"").matcher(trap);
    assertTrue(obinit.find());
    // The BLOCK statement must have index 1 under <obinit>, after the initializer of items at 0
    // and before that of total.
    assertTrue(Pattern.compile("stmts\\(#\\d+, " + StatementKind.BLOCK.ordinal() + ", #\\d+, 1, " + obinit.group(1) + "\\)").matcher(trap).find(), trap);
    // Every key is named once in the file.
    List<String> keys = trap.lines().filter(l -> l.matches("#\\d+=@.*")).map(l -> l.substring(l.indexOf('='))).collect(Collectors.toList());
    // Keys are compared from '=' on, so the same key named twice with different labels still
    // counts as a duplicate.
    assertEquals(keys.size(), keys.stream().distinct().count());
    // super() in the constructor, the instanceof pattern and the switch.
    assertTrue(Pattern.compile("stmts\\(#\\d+, " + StatementKind.SUPER_CONSTRUCTOR_INVOCATION.ordinal() + ", ").matcher(trap).find());
    assertTrue(Pattern.compile("stmts\\(#\\d+, " + StatementKind.SWITCH_STATEMENT.ordinal() + ", ").matcher(trap).find());
    assertTrue(Pattern.compile("exprs\\(#\\d+, " + ExpressionKind.InstanceOfExpr.ordinal() + ", ").matcher(trap).find());
    // area() spans line 12 column 3 to line 16 column 3.
    Matcher loc = Pattern.compile("hasLocation\\(" + area + ", (#\\d+)\\)").matcher(trap);
    assertTrue(loc.find());
    // The file column must be #1, the label of the single source file in this TRAP file.
    assertTrue(trap.contains("locations_default(" + loc.group(1) + ", #1, 12, 3, 16, 3)"), trap);

    String diag = diagnostics(out);
    // Arguments are recorded with their index: --output is 0, its value 1, so --files is 2.
    assertTrue(diag.contains("compilation_args(#1, 2, \"--files\")"), diag);
    assertTrue(diag.contains("compilation_finished(#1, "), diag);
  }

  @Test
  public void reportsJavacErrorsAndMissingFiles(@TempDir Path dir) throws Exception {
    // Assigning a string to an int is a type error that javac reports.
    Path broken = write(dir, "Broken.java", "package demo;\nclass Broken { int x = \"text\"; }\n");
    Path out = dir.resolve("out");
    // With --strict-javac-errors, javac errors end the run with a UserError, yet diagnostics are
    // still written first, as the next line checks.
    UserError e = assertThrows(UserError.class, () -> JavaExtractor.main(
        new String[] {"--output", out.toString(), "--strict-javac-errors", "--files", broken.toString()}));
    assertEquals("Compilation errors were reported by javac.", e.getMessage());
    assertTrue(diagnostics(out).contains("diagnostics("));

    String missing = dir.resolve("Missing.java").toString();
    e = assertThrows(UserError.class, () -> JavaExtractor.main(new String[] {"--files", missing}));
    assertEquals("Input file '" + missing + "' does not exist.", e.getMessage());
    // --encoding parses, but the required --files is absent, so the message gives that flag's
    // description.
    e = assertThrows(UserError.class, () -> JavaExtractor.main(new String[] {"--encoding", "utf-8"}));
    assertEquals("Flag --files (The source files to process) is required.", e.getMessage());
    // The failed runs stop the log appenders they opened.
    ((ch.qos.logback.classic.Logger) LoggerFactory.getLogger(JavaExtractor.class)).iteratorForAppenders()
        .forEachRemaining(appender -> assertFalse(appender.isStarted(), appender.getName()));
  }

  @Test
  public void debugModeWritesTrapAndLogIntoTheDebugFolder(@TempDir Path dir) throws Exception {
    Path source = write(dir, "Shapes.java", SHAPES);
    // Without --output, --debug writes into odasa_output in the working folder rather than the
    // temporary one, so the finally block removes it even when an assertion fails.
    Path debug = Path.of("odasa_output");
    try {
      JavaExtractor.main(new String[] {"--debug", "--files", source.toString()});
      assertTrue(trapOf(debug, source).contains("\"Shapes\""));
      List<Path> logs;
      try (Stream<Path> files = Files.list(debug)) {
        logs = files.filter(f -> f.getFileName().toString().startsWith("log-")).collect(Collectors.toList());
      }
      // One log- file shows the run opened exactly one log.
      assertEquals(1, logs.size(), logs.toString());
    } finally {
      FileUtil.recursiveDelete(debug.toFile());
    }
  }

  @Test
  public void originTrackingMarksClassFiles(@TempDir Path dir) throws Exception {
    Path source = write(dir, "Shapes.java", SHAPES);
    Path classes = dir.resolve("classes");
    Files.createDirectories(classes);
    // The system javac compiles the demo so there are class files to mark; 0 means success.
    assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", classes.toString(), source.toString()));

    // --output would turn origin tracking off, so the TRAP files go where the test run's
    // VALRONIX_TRAP_DIR points (see this part's pom).
    JavaExtractor.main(new String[] {"--origin-tracking", "--o", classes.toString(), "--files", source.toString()});

    byte[] bytes = Files.readAllBytes(classes.resolve("demo/Shapes.class"));
    // ISO-8859-1 maps every byte to one char, so the class file's bytes can be searched as text
    // without decoding errors.
    String text = new String(bytes, StandardCharsets.ISO_8859_1);
    assertTrue(text.contains(AddSourceIDAttribute.ATTRIBUTE));
    assertTrue(text.contains("{" + source.toUri() + ":"));
    // The marked class still loads.
    ClassLoader loader = new java.net.URLClassLoader(new java.net.URL[] {classes.toUri().toURL()}, null);
    assertEquals("demo.Shapes", Class.forName("demo.Shapes", false, loader).getName());
  }
}
