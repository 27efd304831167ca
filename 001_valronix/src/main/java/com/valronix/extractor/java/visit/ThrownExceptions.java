package com.valronix.extractor.java.visit;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import com.sun.tools.javac.code.Symbol;
import com.sun.tools.javac.code.Symbol.MethodSymbol;
import com.sun.tools.javac.code.Type;
import com.sun.tools.javac.code.Types;
import com.sun.tools.javac.tree.JCTree;
import com.sun.tools.javac.tree.JCTree.JCCatch;
import com.sun.tools.javac.tree.JCTree.JCClassDecl;
import com.sun.tools.javac.tree.JCTree.JCLambda;
import com.sun.tools.javac.tree.JCTree.JCMethodDecl;
import com.sun.tools.javac.tree.JCTree.JCMethodInvocation;
import com.sun.tools.javac.tree.JCTree.JCNewClass;
import com.sun.tools.javac.tree.JCTree.JCThrow;
import com.sun.tools.javac.tree.JCTree.JCTry;
import com.sun.tools.javac.tree.JCTree.JCTypeUnion;
import com.sun.tools.javac.tree.TreeInfo;
import com.sun.tools.javac.tree.TreeScanner;
import com.sun.tools.javac.util.Context;

/**
 * The exception types that can leave a method body: those thrown by its throw statements and
 * declared by the methods and constructors it calls, less those a surrounding catch clause of the
 * body catches. Lambda bodies and nested classes are not part of the body.
 */
public class ThrownExceptions extends TreeScanner {
  private final Types types;
  private final Set<Type> thrown = new LinkedHashSet<>();
  /** The types caught by each try statement whose block is being scanned, innermost last. */
  private final List<List<Type>> caught = new ArrayList<>();

  private ThrownExceptions(Context context) {
    this.types = Types.instance(context);
  }

  public static Set<Type> of(JCMethodDecl method, Context context) {
    ThrownExceptions scanner = new ThrownExceptions(context);
    scanner.scan(method.getBody());
    return scanner.thrown;
  }

  private void add(Type type) {
    if (type == null || type.isErroneous()) return;
    for (List<Type> handlers : caught) {
      for (Type handler : handlers) {
        if (types.isSubtype(type, handler)) return;
      }
    }
    thrown.add(type);
  }

  private void addDeclared(Symbol symbol) {
    if (symbol instanceof MethodSymbol) {
      for (Type type : ((MethodSymbol) symbol).getThrownTypes()) add(type);
    }
  }

  @Override
  public void visitThrow(JCThrow tree) {
    add(tree.expr.type);
    super.visitThrow(tree);
  }

  @Override
  public void visitApply(JCMethodInvocation tree) {
    addDeclared(TreeInfo.symbol(tree.meth));
    super.visitApply(tree);
  }

  @Override
  public void visitNewClass(JCNewClass tree) {
    addDeclared(tree.constructor);
    // An anonymous class body is not part of the method body.
    scan(tree.encl);
    scan(tree.args);
  }

  @Override
  public void visitTry(JCTry tree) {
    List<Type> handlers = new ArrayList<>();
    for (JCCatch c : tree.catchers) {
      JCTree type = c.param.vartype;
      if (type instanceof JCTypeUnion) {
        for (JCTree alternative : ((JCTypeUnion) type).alternatives) handlers.add(alternative.type);
      } else if (c.param.type != null) {
        handlers.add(c.param.type);
      }
    }
    handlers.removeIf(t -> t == null);
    caught.add(handlers);
    scan(tree.resources);
    scan(tree.body);
    caught.remove(caught.size() - 1);
    scan(tree.catchers);
    scan(tree.finalizer);
  }

  @Override
  public void visitLambda(JCLambda tree) {
  }

  @Override
  public void visitClassDef(JCClassDecl tree) {
  }
}
