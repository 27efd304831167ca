package com.valronix.extractor.java;

import com.valronix.util.trap.TrapWriter;
import com.valronix.util.trap.TrapWriter.Label;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import javax.lang.model.element.Modifier;
import javax.tools.JavaFileObject;

import com.sun.tools.javac.code.Attribute;
import com.sun.tools.javac.code.Flags;
import com.sun.tools.javac.code.Kinds.Kind;
import com.sun.tools.javac.code.Symbol;
import com.sun.tools.javac.code.Symbol.ClassSymbol;
import com.sun.tools.javac.code.Symbol.CompletionFailure;
import com.sun.tools.javac.code.Symbol.MethodSymbol;
import com.sun.tools.javac.code.Symbol.PackageSymbol;
import com.sun.tools.javac.code.Symbol.TypeVariableSymbol;
import com.sun.tools.javac.code.Symbol.VarSymbol;
import com.sun.tools.javac.code.Symtab;
import com.sun.tools.javac.code.Type;
import com.sun.tools.javac.code.Type.ArrayType;
import com.sun.tools.javac.code.Type.ClassType;
import com.sun.tools.javac.code.Type.WildcardType;
import com.sun.tools.javac.code.TypeTag;
import com.sun.tools.javac.code.Types;
import com.sun.tools.javac.util.Context;

/**
 * Labels the packages, types, variables and callables that the code of one compilation unit
 * declares or refers to, and writes each one's declaration the first time its label is asked for
 * in the TRAP file. Classes from outside the unit are declared with their supertypes; the members
 * of a class are written when the class is extracted from source or queued by
 * {@link #extractClassLater}, and a member used from outside is declared when used.
 */
public class OnDemandExtractor {
  private final OdasaOutput output;
  private final TrapWriter writer;
  private final JavaFileObject sourceFile;
  private final Types types;
  private final Symtab syms;
  /** Classes whose members have been written, and whether private members were among them. */
  private final Map<ClassSymbol, Boolean> membersExtracted = new HashMap<>();
  private final Deque<ClassSymbol> pending = new ArrayDeque<>();
  private final Map<Label, Label> clinits = new HashMap<>();
  private final Map<String, Label> annotationLabels = new HashMap<>();

  public OnDemandExtractor(OdasaOutput output, TrapWriter writer, JavaFileObject sourceFile) {
    this.output = output;
    this.writer = writer;
    this.sourceFile = sourceFile;
    this.types = Types.instance(output.getContext());
    this.syms = Symtab.instance(output.getContext());
  }

  public OdasaOutput getOutput() {
    return output;
  }

  public Context getContext() {
    return output.getContext();
  }

  public Label getPackageKey(PackageSymbol pkg) {
    String name = pkg.getQualifiedName().toString();
    String key = "package;" + name;
    boolean first = !writer.hasGlobalID(key);
    Label label = writer.globalID(key);
    if (first) writer.addTuple(JavaTable.Packages, label, name);
    return label;
  }

  /** The label of the class {@code sym}, declared with its supertypes the first time. */
  public Label getClassKey(Symbol sym) {
    ClassSymbol c = (ClassSymbol) sym;
    String key = "class;" + c.flatname;
    boolean first = !writer.hasGlobalID(key);
    Label label = writer.globalID(key);
    if (first) declareClass(c, label);
    return label;
  }

  private void declareClass(ClassSymbol c, Label label) {
    try {
      c.complete();
    } catch (CompletionFailure e) {
      // Declared by name only; javac reports the missing class itself.
    }
    JavaTable table = c.isInterface() ? JavaTable.Interfaces : JavaTable.Classes;
    writer.addTuple(table, label, c.name.toString(), getPackageKey(c.packge()), label);
    if ((c.flags() & Flags.ENUM) != 0) writer.addTuple(JavaTable.IsEnumType, label);
    if ((c.flags() & Flags.ANNOTATION) != 0) writer.addTuple(JavaTable.IsAnnotType, label);
    if (c.isRecord()) writer.addTuple(JavaTable.IsRecord, label);
    extractModifiers(label, c.getModifiers());
    if (c.owner instanceof ClassSymbol) {
      writer.addTuple(JavaTable.EnclInReftype, label, getClassKey(c.owner));
    }
    Type superclass = c.getSuperclass();
    if (superclass != null && superclass.hasTag(TypeTag.CLASS)) {
      writer.addTuple(JavaTable.ExtendsReftype, label, getTypeKey(superclass));
    }
    for (Type iface : c.getInterfaces()) {
      writer.addTuple(c.isInterface() ? JavaTable.ExtendsReftype : JavaTable.ImplInterface, label, getTypeKey(iface));
    }
    for (TypeVariableSymbol tv : c.getTypeParameters()) {
      getTypeKey(tv.type);
    }
  }

  /** Writes the members of {@code type}'s class, private ones included: a class from source. */
  public void extractPrivateMembers(ClassType type) {
    extractMembers((ClassSymbol) type.tsym, true);
  }

  /** Queues the members of {@code type}'s class (when {@code withMembers}) for {@link #extractPending}. */
  public void extractClassLater(ClassType type, boolean withMembers) {
    getClassKey(type.tsym);
    if (withMembers) pending.add((ClassSymbol) type.tsym);
  }

  /** Writes the members of every queued class, including those queued meanwhile. */
  public void extractPending() {
    ClassSymbol c;
    while ((c = pending.poll()) != null) {
      extractMembers(c, false);
    }
  }

  private void extractMembers(ClassSymbol c, boolean withPrivate) {
    Boolean done = membersExtracted.get(c);
    if (done != null && (done || !withPrivate)) return;
    membersExtracted.put(c, withPrivate);
    getClassKey(c);
    try {
      for (Symbol member : c.members().getSymbols()) {
        long flags = member.flags();
        if ((flags & Flags.SYNTHETIC) != 0 || (!withPrivate && (flags & Flags.PRIVATE) != 0)) continue;
        if (member instanceof VarSymbol) getVarKey((VarSymbol) member);
        else if (member instanceof MethodSymbol) getMethodKey((MethodSymbol) member);
        else if (member instanceof ClassSymbol) getClassKey(member);
      }
    } catch (CompletionFailure e) {
      // The class could not be read; it stays declared without members.
    }
  }

  /** Whether {@code sym} is declared in the compilation unit being extracted. */
  private boolean fromThisUnit(Symbol sym) {
    Symbol top = sym;
    while (top.owner != null && !(top.owner instanceof PackageSymbol)) top = top.owner;
    return top instanceof ClassSymbol && ((ClassSymbol) top).sourcefile == sourceFile;
  }

  public Label getTypeKey(Symbol sym) {
    return getTypeKey(sym.type);
  }

  /** The label of {@code type}, declared the first time. */
  public Label getTypeKey(Type type) {
    switch (type.getTag()) {
      case CLASS:
        return getClassTypeKey((ClassType) type);
      case ARRAY: {
        ArrayType array = (ArrayType) type;
        String key = "type;" + type;
        boolean first = !writer.hasGlobalID(key);
        Label label = writer.globalID(key);
        if (first) {
          writer.addTuple(JavaTable.Arrays, label, type.toString(), getTypeKey(innermost(array)),
              types.dimensions(type), getTypeKey(array.elemtype));
        }
        return label;
      }
      case TYPEVAR: {
        Symbol owner = type.tsym.owner;
        String ownerKey = owner instanceof ClassSymbol ? "class;" + ((ClassSymbol) owner).flatname : methodKey(owner);
        String key = "typevar;" + ownerKey + ";" + type.tsym.name;
        boolean first = !writer.hasGlobalID(key);
        Label label = writer.globalID(key);
        if (first) {
          Label parent = owner instanceof ClassSymbol ? getClassKey(owner)
              : owner instanceof MethodSymbol ? getMethodKey((MethodSymbol) owner) : label;
          int pos = owner.getTypeParameters().indexOf(type.tsym);
          writer.addTuple(JavaTable.TypeVars, label, type.tsym.name.toString(), pos, 0, parent);
          int index = 0;
          for (Type bound : types.getBounds((Type.TypeVar) type)) {
            writer.addTuple(JavaTable.TypeBounds, writer.freshLabel(), getTypeKey(bound), index++, label);
          }
        }
        return label;
      }
      case WILDCARD: {
        WildcardType wildcard = (WildcardType) type;
        String key = "type;" + type;
        boolean first = !writer.hasGlobalID(key);
        Label label = writer.globalID(key);
        if (first) {
          writer.addTuple(JavaTable.WildCards, label, type.toString(), wildcard.kind.ordinal());
          if (wildcard.type != null && !wildcard.isUnbound()) {
            writer.addTuple(JavaTable.TypeBounds, writer.freshLabel(), getTypeKey(wildcard.type), 0, label);
          }
        }
        return label;
      }
      case PACKAGE:
        return getPackageKey((PackageSymbol) type.tsym);
      default: {
        // Primitive types, void, the null type and types javac could not resolve.
        String name = type.hasTag(TypeTag.BOT) ? "<nulltype>" : type.toString();
        String key = "type;" + name;
        boolean first = !writer.hasGlobalID(key);
        Label label = writer.globalID(key);
        if (first) writer.addTuple(JavaTable.Primitives, label, name);
        return label;
      }
    }
  }

  private static Type innermost(ArrayType array) {
    Type t = array;
    while (t instanceof ArrayType) t = ((ArrayType) t).elemtype;
    return t;
  }

  /** A class is its own type; a parameterized or raw use of a generic class is a type of its own. */
  private Label getClassTypeKey(ClassType type) {
    ClassSymbol c = (ClassSymbol) type.tsym;
    Label generic = getClassKey(c);
    boolean parameterized = !type.getTypeArguments().isEmpty();
    if (type == c.type || (!parameterized && c.type.getTypeArguments().isEmpty()) || type.isErroneous()) {
      return generic;
    }
    String name = type.toString();
    String key = parameterized ? "type;" + name : "raw;" + c.flatname;
    boolean first = !writer.hasGlobalID(key);
    Label label = writer.globalID(key);
    if (first) {
      String simple = parameterized ? c.name + name.substring(name.indexOf('<')) : c.name.toString();
      writer.addTuple(c.isInterface() ? JavaTable.Interfaces : JavaTable.Classes, label, simple, getPackageKey(c.packge()), generic);
      writer.addTuple(parameterized ? JavaTable.IsParameterized : JavaTable.IsRaw, label);
      writer.addTuple(JavaTable.Erasure, label, generic);
      int index = 0;
      for (Type arg : type.getTypeArguments()) {
        writer.addTuple(JavaTable.TypeArgs, getTypeKey(arg), index++, label);
      }
    }
    return label;
  }

  public Label getIntTypeKey() {
    return getTypeKey(syms.intType);
  }

  public Label getVoidTypeLabel() {
    return getTypeKey(syms.voidType);
  }

  /** A field is labelled by its class and name and declared the first time; other variables are local to the file. */
  public Label getVarKey(VarSymbol var) {
    if (!(var.owner instanceof ClassSymbol)) {
      return writer.localID(var);
    }
    String key = "field;" + ((ClassSymbol) var.owner).flatname + "." + var.name;
    boolean first = !writer.hasGlobalID(key);
    Label label = writer.globalID(key);
    if (first) {
      writer.addTuple(JavaTable.Fields, label, var.name.toString(), getTypeKey(var.type), getClassKey(var.owner), label);
      extractModifiers(label, var.getModifiers());
      if ((var.flags() & Flags.ENUM) != 0) writer.addTuple(JavaTable.IsEnumConst, label);
    }
    return label;
  }

  /** The field {@code var} as accessed through a qualifier of type {@code qualifierType}. */
  public Label getQualifiedVarKey(VarSymbol var, Type qualifierType) {
    if (qualifierType != null) getTypeKey(qualifierType);
    return getVarKey(var);
  }

  public Label getFunctionalExprParamKey(VarSymbol param) {
    return writer.localID(param);
  }

  private String methodKey(Symbol method) {
    Symbol owner = method.owner;
    String ownerName = owner instanceof ClassSymbol ? ((ClassSymbol) owner).flatname.toString() : owner.toString();
    return "callable;" + ownerName + "." + computeCallableSignature(method.name.toString(), types.erasure(method.type));
  }

  /** The label of {@code method}, declared the first time. */
  public Label getMethodKey(MethodSymbol method) {
    String key = methodKey(method);
    boolean first = !writer.hasGlobalID(key);
    Label label = writer.globalID(key);
    if (first) declareMethod(method, label);
    return label;
  }

  /** The label of {@code method} as a member of {@code site}. */
  public Label getMethodKey(MethodSymbol method, Type site) {
    if (site != null) getTypeKey(site);
    return getMethodKey(method);
  }

  private void declareMethod(MethodSymbol method, Label label) {
    // Array types have members, such as clone(), whose owner is no class.
    Label owner = method.owner instanceof ClassSymbol ? getClassKey(method.owner) : getTypeKey(method.owner.type);
    Type.MethodType type = methodType(method);
    if (method.isConstructor()) {
      String name = method.owner.name.toString();
      writer.addTuple(JavaTable.Constrs, label, name, computeCallableSignature(name, types.erasure(type)), getVoidTypeLabel(), owner, label);
      if ((method.flags() & Flags.GENERATEDCONSTR) != 0) writer.addTuple(JavaTable.IsDefConstr, label);
    } else {
      String name = method.name.toString();
      writer.addTuple(JavaTable.Methods, label, name, computeCallableSignature(name, types.erasure(type)), getTypeKey(type.getReturnType()), owner, label);
      if ((method.owner.flags() & Flags.ANNOTATION) != 0) writer.addTuple(JavaTable.IsAnnotElem, label);
    }
    extractModifiers(label, method.getModifiers());
    for (TypeVariableSymbol tv : method.getTypeParameters()) {
      getTypeKey(tv.type);
    }
    // Parameters and exceptions of a method from source are written from its declaration.
    if (!fromThisUnit(method)) {
      int index = 0;
      for (Type param : type.getParameterTypes()) {
        Label paramId = writer.freshLabel();
        writer.addTuple(JavaTable.Params, paramId, getTypeKey(param), index++, label, paramId);
      }
      for (Type thrown : type.getThrownTypes()) {
        getExceptionLabel(label, getTypeKey(thrown));
      }
    }
  }

  /** Writes that {@code callable} throws the type {@code type}. */
  public Label getExceptionLabel(Label callable, Label type) {
    Label label = writer.freshLabel();
    writer.addTuple(JavaTable.Exceptions, label, type, callable);
    return label;
  }

  /** The static initializer of the class {@code classKey}, declared the first time. */
  public Label getClinitMethod(Label classKey) {
    return clinits.computeIfAbsent(classKey, c -> initMethod(c, "<clinit>"));
  }

  /** A new instance initializer method of the class {@code classKey}. */
  public Label getFreshInitMethod(Label classKey) {
    return initMethod(classKey, "<obinit>");
  }

  private Label initMethod(Label classKey, String name) {
    Label label = writer.freshLabel();
    writer.addTuple(JavaTable.Methods, label, name, name + "()", getVoidTypeLabel(), classKey, label);
    return label;
  }

  public Label getAnnotationLabel(String place) {
    return annotationLabels.computeIfAbsent(place, p -> writer.freshLabel());
  }

  /** Writes the modifiers {@code modifiers} of the entity {@code label}. */
  public void extractModifiers(Label label, Set<Modifier> modifiers) {
    for (Modifier modifier : modifiers) {
      String name = modifier.toString();
      String key = "modifier;" + name;
      boolean first = !writer.hasGlobalID(key);
      Label modifierLabel = writer.globalID(key);
      if (first) writer.addTuple(JavaTable.Modifiers, modifierLabel, name);
      writer.addTuple(JavaTable.HasModifier, label, modifierLabel);
    }
  }

  /** Declares the types of the annotations {@code mirrors} of {@code sym}. */
  public void extractAnnotations(Symbol sym, Label label, java.util.List<Attribute.Compound> mirrors) {
    for (Attribute.Compound mirror : mirrors) {
      getTypeKey(mirror.type);
    }
  }

  public boolean isAnonymous(Type type) {
    return type.tsym != null && type.tsym.isAnonymous();
  }

  /** Whether {@code type} is a class declared as a statement in a method or initializer. */
  public boolean isLocal(Type type) {
    return type.tsym != null && !type.tsym.isAnonymous()
        && (type.tsym.owner.kind == Kind.MTH || type.tsym.owner.kind == Kind.VAR);
  }

  public Type.MethodType methodType(MethodSymbol method) {
    return method.type.asMethodType();
  }

  /** {@code method} with its type as a member of {@code site}. */
  public MethodSymbol asMemberOf(MethodSymbol method, Type site) {
    return new MethodSymbol(method.flags(), method.name, types.memberType(site, method), method.owner);
  }

  public Type rawType(Type type) {
    return types.erasure(type);
  }

  /** {@code name(P1,P2)} for the parameter types of {@code methodType}. */
  public String computeCallableSignature(String name, Type methodType) {
    StringBuilder sb = new StringBuilder(name).append('(');
    int i = 0;
    for (Type param : methodType.getParameterTypes()) {
      if (i++ > 0) sb.append(',');
      sb.append(param);
    }
    return sb.append(')').toString();
  }
}
