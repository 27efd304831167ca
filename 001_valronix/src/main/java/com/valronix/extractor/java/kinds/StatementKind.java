/*
 * Maps a javac statement tree to one of the kinds below by its tag. Most tags map directly to one
 * kind. An expression statement is inspected further, so that a this(...) or super(...) call gets
 * its own kind. An unknown tag ends in a CatastrophicError.
 */
package com.valronix.extractor.java.kinds;

import com.valronix.util.exception.CatastrophicError;

import com.sun.tools.javac.tree.JCTree;
import com.sun.tools.javac.tree.JCTree.JCExpressionStatement;
import com.sun.tools.javac.tree.JCTree.JCMethodInvocation;
import com.sun.tools.javac.tree.TreeInfo;

/**
 * The kinds of statement written to the {@code stmts} relation; each writes its ordinal, so new
 * kinds go at the end.
 */
public enum StatementKind {
  /**
   * Ordinals run from 0 for BLOCK to 24 for ERROR_STATEMENT.
   */
  BLOCK,
  IF_STATEMENT,
  FOR_STATEMENT,
  ENHANCED_FOR_STATEMENT,
  WHILE_STATEMENT,
  DO_STATEMENT,
  TRY_STATEMENT,
  SWITCH_STATEMENT,
  SYNCHRONIZED_STATEMENT,
  RETURN_STATEMENT,
  THROW_STATEMENT,
  BREAK_STATEMENT,
  CONTINUE_STATEMENT,
  EMPTY_STATEMENT,
  EXPRESSION_STATEMENT,
  LABELED_STATEMENT,
  ASSERT_STATEMENT,
  LOCAL_VARIABLE_DECLARATION,
  LOCAL_CLASS_DECLARATION,
  CONSTRUCTOR_INVOCATION,
  SUPER_CONSTRUCTOR_INVOCATION,
  CASE,
  CATCH_CLAUSE,
  YIELD_STATEMENT,
  ERROR_STATEMENT;

  /**
   * The kind of {@code tree}. An expression statement that calls {@code this(...)} or
   * {@code super(...)} is a constructor invocation.
   */
  public static StatementKind fromJavac(JCTree tree) {
    switch (tree.getTag()) {
      case BLOCK: return BLOCK;
      case IF: return IF_STATEMENT;
      case FORLOOP: return FOR_STATEMENT;
      case FOREACHLOOP: return ENHANCED_FOR_STATEMENT;
      case WHILELOOP: return WHILE_STATEMENT;
      case DOLOOP: return DO_STATEMENT;
      case TRY: return TRY_STATEMENT;
      case SWITCH: return SWITCH_STATEMENT;
      case SYNCHRONIZED: return SYNCHRONIZED_STATEMENT;
      case RETURN: return RETURN_STATEMENT;
      case THROW: return THROW_STATEMENT;
      case BREAK: return BREAK_STATEMENT;
      case CONTINUE: return CONTINUE_STATEMENT;
      // SKIP is javac's tag for the empty statement, a lone semicolon.
      case SKIP: return EMPTY_STATEMENT;
      case LABELLED: return LABELED_STATEMENT;
      case ASSERT: return ASSERT_STATEMENT;
      case VARDEF: return LOCAL_VARIABLE_DECLARATION;
      // Every VARDEF and CLASSDEF is classified as local without further checks, so callers pass
      // only declarations found inside a body.
      case CLASSDEF: return LOCAL_CLASS_DECLARATION;
      case CASE: return CASE;
      case CATCH: return CATCH_CLAUSE;
      case YIELD: return YIELD_STATEMENT;
      case ERRONEOUS: return ERROR_STATEMENT;
      case EXEC: {
        JCExpressionStatement exec = (JCExpressionStatement) tree;
        if (exec.expr instanceof JCMethodInvocation) {
          // TreeInfo.name gives the last name of the called expression, so both super(...) and a
          // qualified outer.super(...) give "super", while a call such as foo() gives "foo" and
          // stays an expression statement.
          String name = TreeInfo.name(((JCMethodInvocation) exec.expr).meth).toString();
          if (name.equals("this")) return CONSTRUCTOR_INVOCATION;
          if (name.equals("super")) return SUPER_CONSTRUCTOR_INVOCATION;
        }
        return EXPRESSION_STATEMENT;
      }
      default:
        throw new CatastrophicError("Unexpected statement kind " + tree.getTag());
    }
  }
}
