package com.valronix.extractor.java.visit;

import com.valronix.extractor.java.JavaTable;
import com.valronix.util.trap.TrapWriter;
import com.valronix.util.trap.TrapWriter.Label;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

import com.sun.tools.javac.tree.JCTree;
import com.sun.tools.javac.tree.JCTree.JCBindingPattern;
import com.sun.tools.javac.tree.JCTree.JCClassDecl;
import com.sun.tools.javac.tree.JCTree.JCCompilationUnit;
import com.sun.tools.javac.tree.JCTree.JCMethodDecl;
import com.sun.tools.javac.tree.JCTree.JCVariableDecl;
import com.sun.tools.javac.tree.TreeInfo;
import com.sun.tools.javac.tree.TreeScanner;
import com.sun.tools.javac.util.Position;

/**
 * Facts about the trees of one compilation unit that javac does not keep on the nodes: their
 * source locations and text, line counts, comments and parents.
 */
public class TreeExtender {
  private final JCCompilationUnit cu;
  private final String contents;
  private final File sourceFile;
  /** The offset at which each line starts. */
  private final int[] lineStarts;
  private final Map<JCTree, JCTree> parents = new IdentityHashMap<>();
  /** The comments written by {@link #writeComments}, by their start offset. */
  private final Map<Integer, Label> comments = new HashMap<>();

  public TreeExtender(JCCompilationUnit cu, String contents, File sourceFile) {
    this.cu = cu;
    this.contents = contents;
    this.sourceFile = sourceFile;
    int[] starts = new int[16];
    int n = 0;
    starts[n++] = 0;
    for (int i = 0; i < contents.length(); i++) {
      if (contents.charAt(i) == '\n') {
        if (n == starts.length) starts = Arrays.copyOf(starts, n * 2);
        starts[n++] = i + 1;
      }
    }
    this.lineStarts = Arrays.copyOf(starts, n);
    new TreeScanner() {
      private JCTree parent;

      @Override
      public void scan(JCTree tree) {
        if (tree == null) return;
        if (parent != null) parents.putIfAbsent(tree, parent);
        JCTree outer = parent;
        parent = tree;
        super.scan(tree);
        parent = outer;
      }
    }.scan(cu);
  }

  public int startPos(JCTree tree) {
    return TreeInfo.getStartPos(tree);
  }

  /** The offset just after {@code tree}, or its start when javac kept no end. */
  public int endPos(JCTree tree) {
    int end = TreeInfo.getEndPos(tree, cu.endPositions);
    return end == Position.NOPOS ? startPos(tree) : end;
  }

  public JCTree parentOf(JCTree tree) {
    return parents.get(tree);
  }

  public JCClassDecl enclosingClassOf(JCTree tree) {
    JCTree t = parentOf(tree);
    while (t != null && !(t instanceof JCClassDecl)) t = parentOf(t);
    return (JCClassDecl) t;
  }

  public JCMethodDecl enclosingMethodOf(JCTree tree) {
    JCTree t = parentOf(tree);
    while (t != null && !(t instanceof JCMethodDecl)) t = parentOf(t);
    return (JCMethodDecl) t;
  }

  /** The source text of {@code tree}. */
  public String sourceText(JCTree tree) {
    return contents.substring(Math.max(0, startPos(tree)), Math.min(contents.length(), endPos(tree)));
  }

  /** {@code path:line:column} of the start of {@code tree}. */
  public String getLocationString(JCCompilationUnit unit, JCTree tree) {
    int start = startPos(tree);
    return unit.getSourceFile().getName() + ":" + line(start) + ":" + column(start);
  }

  /** The variable's extent starts at its name. */
  public int getVarDeclStart(JCVariableDecl decl) {
    return decl.pos;
  }

  public int getVarDeclStart(JCBindingPattern pattern) {
    return startPos(pattern);
  }

  public int getVarDeclEnd(JCVariableDecl decl) {
    return getVarDeclEnd(decl, true);
  }

  /** The end of the variable's name, or of its initializer when there is one and it is wanted. */
  public int getVarDeclEnd(JCVariableDecl decl, boolean includeInitializer) {
    if (includeInitializer && decl.init != null) {
      return endPos(decl.init);
    }
    return decl.pos + decl.name.length();
  }

  public int getVarDeclEnd(JCBindingPattern pattern) {
    return endPos(pattern);
  }

  public Label writeFreshLocation(TrapWriter writer, JCTree tree) {
    return writeFreshLocation(writer, startPos(tree), endPos(tree));
  }

  public Label writeFreshLocation(TrapWriter writer, JCTree tree, Label locatable) {
    return writeFreshLocation(writer, locatable, startPos(tree), endPos(tree));
  }

  /** Locates {@code locatable} from the start of {@code first} to the end of {@code last}. */
  public Label writeFreshLocation(TrapWriter writer, Label locatable, JCTree first, JCTree last) {
    return writeFreshLocation(writer, locatable, startPos(first), endPos(last));
  }

  public Label writeFreshLocation(TrapWriter writer, Label locatable, int startPos, int endPos) {
    Label loc = writeFreshLocation(writer, startPos, endPos);
    writer.addTuple(JavaTable.HasLocation, locatable, loc);
    return loc;
  }

  /** Writes the location of the offsets {@code startPos} (inclusive) to {@code endPos} (exclusive). */
  public Label writeFreshLocation(TrapWriter writer, int startPos, int endPos) {
    Label loc = writer.freshLabel();
    int last = Math.max(startPos, endPos - 1);
    writer.addTuple(JavaTable.LocationsDefault, loc, writer.populateFile(sourceFile),
        line(startPos), column(startPos), line(last), column(last));
    return loc;
  }

  /** Locates an entity that has a key of its own, such as a class or a method. */
  public Label writeKeyedLocation(TrapWriter writer, JCTree tree, Label locatable) {
    return writeFreshLocation(writer, tree, locatable);
  }

  public Label writeKeyedLocation(TrapWriter writer, Label locatable, int startPos, int endPos) {
    return writeFreshLocation(writer, locatable, startPos, endPos);
  }

  /**
   * Writes every comment of the file: its text and location, marked as an end-of-line or a block
   * comment unless it is a Javadoc comment. String, character and text block literals are skipped.
   */
  public void writeComments(TrapWriter writer) {
    int n = contents.length();
    int i = 0;
    while (i < n) {
      char c = contents.charAt(i);
      if (c == '"' || c == '\'') {
        i = skipLiteral(i);
      } else if (c == '/' && contents.startsWith("//", i)) {
        int end = contents.indexOf('\n', i);
        i = writeComment(writer, i, end < 0 ? n : end, JavaTable.IsEolComment);
      } else if (c == '/' && contents.startsWith("/*", i)) {
        int end = contents.indexOf("*/", i + 2);
        boolean javadoc = contents.startsWith("/**", i) && !contents.startsWith("/**/", i);
        i = writeComment(writer, i, end < 0 ? n : end + 2, javadoc ? null : JavaTable.IsNormalComment);
      } else {
        i++;
      }
    }
  }

  private int writeComment(TrapWriter writer, int start, int end, JavaTable kind) {
    Label comment = writer.freshLabel();
    writer.addTuple(JavaTable.Javadoc, comment);
    if (kind != null) writer.addTuple(kind, comment);
    writeFreshLocation(writer, comment, start, end);
    StringBuilder text = new StringBuilder();
    for (String line : contents.substring(start + 2, end).split("\n")) {
      String trimmed = line.trim();
      if (trimmed.endsWith("*/")) trimmed = trimmed.substring(0, trimmed.length() - 2).trim();
      while (trimmed.startsWith("*")) trimmed = trimmed.substring(1).trim();
      if (!trimmed.isEmpty()) text.append(text.length() > 0 ? " " : "").append(trimmed);
    }
    writer.addTuple(JavaTable.JavadocText, writer.freshLabel(), text.toString(), comment, 0);
    comments.put(start, comment);
    return end;
  }

  /** The offset just after the string, character or text block literal starting at {@code start}. */
  private int skipLiteral(int start) {
    String quote = contents.startsWith("\"\"\"", start) ? "\"\"\"" : contents.substring(start, start + 1);
    int i = start + quote.length();
    while (i < contents.length() && !contents.startsWith(quote, i)) {
      char c = contents.charAt(i);
      if (c == '\n' && quote.length() == 1) return i;
      i += c == '\\' ? 2 : 1;
    }
    return Math.min(contents.length(), i + quote.length());
  }

  /** Associates the Javadoc comment just before {@code tree}, if any, with {@code documented}. */
  public void writeJavadocAssociation(TrapWriter writer, Label documented, JCTree tree) {
    int i = startPos(tree) - 1;
    while (i >= 0 && Character.isWhitespace(contents.charAt(i))) i--;
    if (i < 1 || !contents.startsWith("*/", i - 1)) return;
    int start = contents.lastIndexOf("/*", i - 2);
    Label comment = comments.get(start);
    if (comment != null && contents.startsWith("/**", start)) {
      writer.addTuple(JavaTable.HasJavadoc, documented, comment);
    }
  }

  public void addNumLines(TrapWriter writer, Label label, JCTree first, JCTree last) {
    addNumLines(writer, label, startPos(first), endPos(last));
  }

  /** Writes the number of lines, code lines and comment lines from {@code startPos} to {@code endPos}. */
  public void addNumLines(TrapWriter writer, Label label, int startPos, int endPos) {
    int lines = 0, code = 0, comments = 0;
    if (endPos > startPos) {
      for (int l = line(startPos); l <= line(endPos - 1); l++) {
        lines++;
        int end = l < lineStarts.length ? lineStarts[l] : contents.length();
        String text = contents.substring(lineStarts[l - 1], end).trim();
        if (text.startsWith("//") || text.startsWith("/*") || text.startsWith("*")) comments++;
        else if (!text.isEmpty()) code++;
      }
    }
    writer.addTuple(JavaTable.NumLines, label, lines, code, comments);
  }

  /** The 1-based line of offset {@code pos}. */
  private int line(int pos) {
    int index = Arrays.binarySearch(lineStarts, Math.max(0, pos));
    return index >= 0 ? index + 1 : -index - 1;
  }

  /** The 1-based column of offset {@code pos}. */
  private int column(int pos) {
    return Math.max(0, pos) - lineStarts[line(pos) - 1] + 1;
  }
}
