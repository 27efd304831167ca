/*
 * Maps a javac expression tree to one of the kinds below, whose ordinal is what gets recorded.
 * fromJavac switches on the tree's tag. Literals go to literal, which may read the source text
 * through the TreeExtender. Identifiers and field accesses go to named, which looks at the name
 * and then at the symbol set on the node. A tag or symbol that has no kind ends in a NestedError,
 * so callers must pass only expression nodes whose symbols are set.
 */
package com.valronix.extractor.java.kinds;

import com.valronix.extractor.java.DiagnosticWriter;
import com.valronix.extractor.java.visit.TreeExtender;
import com.valronix.util.exception.NestedError;
import com.valronix.util.trap.TrapWriter;

import com.sun.tools.javac.code.Kinds.Kind;
import com.sun.tools.javac.code.Symbol;
import com.sun.tools.javac.code.TypeTag;
import com.sun.tools.javac.tree.JCTree;
import com.sun.tools.javac.tree.JCTree.JCFieldAccess;
import com.sun.tools.javac.tree.JCTree.JCIdent;
import com.sun.tools.javac.tree.JCTree.JCLiteral;

/**
 * The kinds of expression written to the {@code exprs} relation; each writes its ordinal, so new
 * kinds go at the end.
 */
public enum ExpressionKind {
  /**
   * Ordinals run from 0 here to 71 for ErrorExpr; reordering or inserting in the middle changes
   * the number recorded for every later kind.
   */
  ArrayAccess,
  ArrayCreation,
  ArrayInitializer,
  AssignExpr,
  AssignAddExpr,
  AssignSubExpr,
  AssignMulExpr,
  AssignDivExpr,
  AssignRemExpr,
  AssignAndExpr,
  AssignOrExpr,
  AssignXorExpr,
  AssignLeftShiftExpr,
  AssignRightShiftExpr,
  AssignUnsignedRightShiftExpr,
  BooleanLiteral,
  IntegerLiteral,
  LongLiteral,
  FloatLiteral,
  DoubleLiteral,
  CharacterLiteral,
  StringLiteral,
  TextBlock,
  NullLiteral,
  MulExpr,
  DivExpr,
  RemExpr,
  AddExpr,
  SubExpr,
  LeftShiftExpr,
  RightShiftExpr,
  UnsignedRightShiftExpr,
  AndBitExpr,
  OrBitExpr,
  XorBitExpr,
  AndLogicalExpr,
  OrLogicalExpr,
  LessThanExpr,
  GreaterThanExpr,
  LessEqualsExpr,
  GreaterEqualsExpr,
  EqualsExpr,
  NotEqualsExpr,
  PostIncExpr,
  PostDecExpr,
  PreIncExpr,
  PreDecExpr,
  MinusExpr,
  PlusExpr,
  BitNotExpr,
  LogNotExpr,
  CastExpr,
  ClassInstanceCreation,
  ConditionalExpr,
  InstanceOfExpr,
  VariableDeclarationExpression,
  TypeLiteral,
  ThisExpression,
  SuperAccess,
  VarAccess,
  MethodAccess,
  TypeAccess,
  ArrayTypeAccess,
  PackageAccess,
  WildcardTypeAccess,
  Annotation,
  UnionTypeAccess,
  IntersectionTypeAccess,
  LambdaExpr,
  MemberReference,
  SwitchExpr,
  ErrorExpr;

  /**
   * The kind of {@code tree}. An identifier or field access is classified by its symbol; a node
   * that is not an expression, or a symbol that fits no kind, is a {@link NestedError}.
   */
  public static ExpressionKind fromJavac(JCTree tree, DiagnosticWriter log, TreeExtender treeUtil, TrapWriter writer) {
    // Assignments, operators and most other expressions map one tag to one kind; only LITERAL,
    // IDENT and SELECT need more than the tag.
    switch (tree.getTag()) {
      case INDEXED: return ArrayAccess;
      case NEWARRAY: return ArrayCreation;
      case ASSIGN: return AssignExpr;
      case PLUS_ASG: return AssignAddExpr;
      case MINUS_ASG: return AssignSubExpr;
      case MUL_ASG: return AssignMulExpr;
      case DIV_ASG: return AssignDivExpr;
      case MOD_ASG: return AssignRemExpr;
      case BITAND_ASG: return AssignAndExpr;
      case BITOR_ASG: return AssignOrExpr;
      case BITXOR_ASG: return AssignXorExpr;
      case SL_ASG: return AssignLeftShiftExpr;
      case SR_ASG: return AssignRightShiftExpr;
      case USR_ASG: return AssignUnsignedRightShiftExpr;
      case LITERAL: return literal((JCLiteral) tree, treeUtil);
      case MUL: return MulExpr;
      case DIV: return DivExpr;
      case MOD: return RemExpr;
      case PLUS: return AddExpr;
      case MINUS: return SubExpr;
      case SL: return LeftShiftExpr;
      case SR: return RightShiftExpr;
      case USR: return UnsignedRightShiftExpr;
      case BITAND: return AndBitExpr;
      case BITOR: return OrBitExpr;
      case BITXOR: return XorBitExpr;
      case AND: return AndLogicalExpr;
      case OR: return OrLogicalExpr;
      case LT: return LessThanExpr;
      case GT: return GreaterThanExpr;
      case LE: return LessEqualsExpr;
      case GE: return GreaterEqualsExpr;
      case EQ: return EqualsExpr;
      case NE: return NotEqualsExpr;
      case POSTINC: return PostIncExpr;
      case POSTDEC: return PostDecExpr;
      case PREINC: return PreIncExpr;
      case PREDEC: return PreDecExpr;
      case NEG: return MinusExpr;
      case POS: return PlusExpr;
      case COMPL: return BitNotExpr;
      case NOT: return LogNotExpr;
      case TYPECAST: return CastExpr;
      case NEWCLASS: return ClassInstanceCreation;
      case CONDEXPR: return ConditionalExpr;
      case TYPETEST: return InstanceOfExpr;
      case APPLY: return MethodAccess;
      case TYPEARRAY: return ArrayTypeAccess;
      // Both a parameterized type such as List<String> and a primitive type name such as int are
      // type accesses.
      case TYPEAPPLY: case TYPEIDENT: return TypeAccess;
      case WILDCARD: return WildcardTypeAccess;
      // Declaration and type annotations share one kind.
      case ANNOTATION: case TYPE_ANNOTATION: return Annotation;
      case TYPEUNION: return UnionTypeAccess;
      case TYPEINTERSECTION: return IntersectionTypeAccess;
      case LAMBDA: return LambdaExpr;
      case REFERENCE: return MemberReference;
      case SWITCH_EXPRESSION: return SwitchExpr;
      case ERRONEOUS: return ErrorExpr;
      // A bare identifier may name a variable, a type or a package, or be this or super; named
      // decides which.
      case IDENT: return named(((JCIdent) tree).name.toString(), ((JCIdent) tree).sym, tree);
      case SELECT: {
        JCFieldAccess access = (JCFieldAccess) tree;
        String name = access.name.toString();
        // A class literal such as String.class is a SELECT named "class"; it is caught here,
        // before named, so its symbol is never examined.
        if (name.equals("class")) {
          return TypeLiteral;
        }
        // A qualified this, such as Outer.this, also reaches named and becomes ThisExpression.
        return named(name, access.sym, tree);
      }
      default:
        // A statement or declaration tag, such as IF or VARDEF, lands here.
        throw new NestedError("Unexpected tree kind " + tree.getTag());
    }
  }

  private static ExpressionKind named(String name, Symbol sym, JCTree tree) {
    // The name checks come before the symbol check, so this and super are classified even when no
    // symbol is set.
    if (name.equals("this")) {
      return ThisExpression;
    }
    if (name.equals("super")) {
      return SuperAccess;
    }
    // Reached only for other names, which cannot be classified without a symbol.
    if (sym == null) {
      throw new NestedError("Unknown symbol for '" + tree + "'");
    }
    // VAR, TYP and PCK are the only symbol kinds accepted; any other, such as a method symbol,
    // reaches the final throw.
    if (sym.kind == Kind.VAR) {
      return VarAccess;
    }
    if (sym.kind == Kind.TYP) {
      return TypeAccess;
    }
    if (sym.kind == Kind.PCK) {
      return PackageAccess;
    }
    throw new NestedError("Unexpected symbol kind " + sym.kind + " for '" + tree + "'");
  }

  private static ExpressionKind literal(JCLiteral literal, TreeExtender treeUtil) {
    // Both string literals and text blocks reach this branch with the CLASS tag, so the tag alone
    // cannot separate them and the source text is read.
    if (literal.typetag == TypeTag.CLASS) {
      // Text blocks are string literals written between triple quotes.
      return treeUtil.sourceText(literal).startsWith("\"\"\"") ? TextBlock : StringLiteral;
    }
    switch (literal.typetag) {
      case BOOLEAN: return BooleanLiteral;
      // Byte and short literals share IntegerLiteral with int.
      case INT: case BYTE: case SHORT: return IntegerLiteral;
      case LONG: return LongLiteral;
      case FLOAT: return FloatLiteral;
      case DOUBLE: return DoubleLiteral;
      case CHAR: return CharacterLiteral;
      // BOT is the tag of the null literal's type.
      case BOT: return NullLiteral;
      default: throw new NestedError("Unexpected literal type " + literal.typetag);
    }
  }
}
