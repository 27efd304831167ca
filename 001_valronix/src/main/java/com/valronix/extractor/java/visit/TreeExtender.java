package com.valronix.extractor.java.visit;

import com.valronix.extractor.java.JavaTable;
import com.valronix.util.trap.TrapWriter;
import com.valronix.util.trap.TrapWriter.Label;

import java.io.File;
import java.util.Arrays;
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
 * source locations and text, line counts, Javadoc comments and parents.
 */
public class TreeExtender {
  private final JCCompilationUnit cu;
  private final String contents;
  private final File sourceFile;
  /** The offset at which each line starts. */
  private final int[] lineStarts;
  private final Map<JCTree, JCTree> parents = new IdentityHashMap<>();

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

  /** Writes the Javadoc comment just before {@code tree}, if any, as documenting {@code documented}. */
  public void writeJavadocAssociation(TrapWriter writer, Label documented, JCTree tree) {
    int i = startPos(tree) - 1;
    while (i >= 0 && Character.isWhitespace(contents.charAt(i))) i--;
    if (i < 1 || !contents.startsWith("*/", i - 1)) return;
    int start = contents.lastIndexOf("/*", i - 2);
    if (start < 0 || !contents.startsWith("/**", start) || start + 3 > i - 1) return;
    Label javadoc = writer.freshLabel();
    writer.addTuple(JavaTable.Javadoc, javadoc);
    writeFreshLocation(writer, javadoc, start, i + 1);
    writer.addTuple(JavaTable.HasJavadoc, documented, javadoc);
    StringBuilder text = new StringBuilder();
    for (String line : contents.substring(start + 3, i - 1).split("\n")) {
      String trimmed = line.trim();
      if (trimmed.startsWith("*")) trimmed = trimmed.substring(1).trim();
      if (!trimmed.isEmpty()) text.append(text.length() > 0 ? " " : "").append(trimmed);
    }
    writer.addTuple(JavaTable.JavadocText, writer.freshLabel(), text.toString(), javadoc, 0);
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
