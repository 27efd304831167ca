package com.valronix.extractor.java;

import com.valronix.extractor.java.visit.TreeExtender;
import com.valronix.util.trap.DefaultTrapWriterFactory;
import com.valronix.util.trap.TrapWriter;
import com.valronix.util.trap.TrapWriter.Label;

import java.io.File;

import com.sun.tools.javac.tree.JCTree;
import com.sun.tools.javac.tree.JCTree.JCClassDecl;
import com.sun.tools.javac.tree.JCTree.JCCompilationUnit;

/**
 * Extracts one attributed compilation unit into its own TRAP file, at the source file's absolute
 * path under the TRAP folder: the file, its package, line counts and comments, each of its
 * classes, and the classes from elsewhere that they use.
 */
public class CompilationUnitExtractor {
  private final OdasaOutput output;
  private final JCCompilationUnit cu;
  private final DiagnosticWriter dw;

  public CompilationUnitExtractor(OdasaOutput output, JCCompilationUnit cu, DiagnosticWriter dw) {
    this.output = output;
    this.cu = cu;
    this.dw = dw;
  }

  /** Extracts the unit, whose source text is {@code contents}. */
  public void process(String contents) {
    File file = new File(cu.getSourceFile().toUri());
    TrapWriter writer = new TrapWriter(DefaultTrapWriterFactory.under(output.getTrapFolder().toPath(), file, ".trap"));
    try {
      Label fileLabel = writer.populateFile(file);
      TreeExtender treeUtil = new TreeExtender(cu, contents, file);
      OnDemandExtractor onDemand = new OnDemandExtractor(output, writer, cu.getSourceFile());
      if (cu.packge != null) {
        writer.addTuple(JavaTable.CuPackage, fileLabel, onDemand.getPackageKey(cu.packge));
      }
      treeUtil.addNumLines(writer, fileLabel, 0, contents.length());
      treeUtil.writeComments(writer);
      for (JCTree def : cu.getTypeDecls()) {
        if (def instanceof JCClassDecl) {
          new ClassDeclExtractor(writer, treeUtil, onDemand, (JCClassDecl) def, cu, dw).process();
        }
      }
      onDemand.extractPending();
    } finally {
      writer.close();
    }
  }
}
