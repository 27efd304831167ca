package com.valronix.extractor.java.kinds;

import com.sun.tools.javac.tree.JCTree.JCLambda;

/** Whether a lambda's body is an expression or a block; each writes its ordinal. */
public enum LambdaBodyKind {
  EXPRESSION,
  STATEMENT;

  public static LambdaBodyKind fromJavac(JCLambda.BodyKind kind) {
    return kind == JCLambda.BodyKind.EXPRESSION ? EXPRESSION : STATEMENT;
  }
}
