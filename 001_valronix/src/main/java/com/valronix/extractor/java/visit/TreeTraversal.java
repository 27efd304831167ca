package com.valronix.extractor.java.visit;

import com.sun.tools.javac.tree.JCTree;
import com.sun.tools.javac.tree.JCTree.JCExpression;
import com.sun.tools.javac.tree.TreeInfo;
import com.sun.tools.javac.tree.TreeScanner;

/**
 * A visitor over javac trees. Every child a {@code visitX} method of the base scanner reaches goes
 * through {@link #traverse}, which brackets the visit with {@link #enterNode} and {@link #exitNode}.
 */
public abstract class TreeTraversal extends TreeScanner {
  /** Visits {@code tree}, the root of a traversal. */
  public void visitTree(JCTree tree) {
    traverse(tree);
  }

  /** Visits {@code tree} and, through the visit methods, its children; null is skipped. */
  public void traverse(JCTree tree) {
    if (tree == null) {
      return;
    }
    enterNode(tree);
    try {
      tree.accept(this);
    } finally {
      exitNode(tree);
    }
  }

  /** Visits each tree of {@code trees} in order. */
  public void traverse(Iterable<? extends JCTree> trees) {
    if (trees == null) {
      return;
    }
    for (JCTree tree : trees) {
      traverse(tree);
    }
  }

  @Override
  public void scan(JCTree tree) {
    traverse(tree);
  }

  /** Called before {@code tree} is visited. */
  protected void enterNode(JCTree tree) {
  }

  /** Called after {@code tree} has been visited. */
  protected void exitNode(JCTree tree) {
  }

  /** {@code expr} without the parentheses around it. */
  protected static JCExpression skipParens(JCExpression expr) {
    return TreeInfo.skipParens(expr);
  }
}
