/*
 * Lists every relation the extractor can write, each with its relation name and arity, and makes
 * them available through the TrapWriter.Table interface. Row validation defaults to accepting
 * everything, and only EnclInReftype overrides it: it rejects a row whose inner and outer values
 * are both labels that print the same, so a type is never recorded as enclosing itself.
 */
package com.valronix.extractor.java;

import com.valronix.util.trap.TrapWriter;

public enum JavaTable implements TrapWriter.Table {
	// General
	Compilations("compilations", 2),
	CompilationArgs("compilation_args", 3),
	CompilationCompilingFiles("compilation_compiling_files", 3),
	CompilationTime("compilation_time", 4),
	CompilationFinished("compilation_finished", 3),
	DiagnosticFor("diagnostic_for", 4),
	Diagnostics("diagnostics", 6),
	SmapHeader("smap_header", 3),
	SmapFiles("smap_files", 5),
	SmapLines("smap_lines", 7),
	LocationsDefault("locations_default", 6),
	HasLocation("hasLocation", 2),
	NumLines("numlines", 4),
	Files("files", 5),
	Folders("folders", 3),
	ContainerParent("containerparent", 2),
	CuPackage("cupackage", 2),
	JarManifestMain("jarManifestMain", 3),
	JarManifestEntries("jarManifestEntries", 4),
	Packages("packages", 2),
	Primitives("primitives", 2),
	Modifiers("modifiers", 2),
	Classes("classes", 4),
	IsRecord("isRecord", 1),
	Interfaces("interfaces", 4),
    FieldDecls("fielddecls", 2),
    FieldDeclaredIn("fieldDeclaredIn", 3),
    Fields("fields", 5),
    Constrs("constrs", 6),
	Methods("methods", 6),
	Params("params", 5),
	ParamName("paramName", 2),
	IsVarargsParam("isVarargsParam", 1),
    Exceptions("exceptions", 3),
    IsAnnotType("isAnnotType", 1),
	IsAnnotElem("isAnnotElem", 1),
	AnnotValue("annotValue", 3),
	IsEnumType("isEnumType", 1),
	IsEnumConst("isEnumConst", 1),
	TypeVars("typeVars", 5),
	WildCards("wildcards", 3),
	TypeBounds("typeBounds", 4),
	TypeArgs("typeArgs", 3),
    IsParameterized("isParameterized", 1),
	IsRaw("isRaw", 1),
	Erasure("erasure", 2),
	IsAnonymClass("isAnonymClass", 2),
	IsLocalClass("isLocalClass", 2),
	IsDefConstr("isDefConstr", 1),
	LambdaKind("lambdaKind", 2),
	Arrays("arrays", 5),
    /**
     * This constant has its own class body overriding validate, so rows for this relation are
     * checked and not just accepted.
     */
    EnclInReftype("enclInReftype", 2) {
        @Override
        public boolean validate(Object... trapFileValues) {
            // Reads the first two values, so the row is assumed to have at least two; fewer would
            // throw ArrayIndexOutOfBoundsException.
            Object inner = trapFileValues[0];
            Object outer = trapFileValues[1];
            // A type cannot be enclosed in itself
            if (inner instanceof com.valronix.util.trap.TrapWriter.Label
                    && outer instanceof com.valronix.util.trap.TrapWriter.Label && inner.toString().equals(outer.toString()))
                return false;
            return true;
        }
    },
	ExtendsReftype("extendsReftype", 2),
	ImplInterface("implInterface", 2),
        HasModifier("hasModifier", 2),
	Imports("imports", 4),
	Stmts("stmts", 5),
	Exprs("exprs", 5),
	CallableEnclosingExpr("callableEnclosingExpr", 2),
	StatementEnclosingExpr("statementEnclosingExpr", 2),
	IsParenthesized("isParenthesized", 2),
	CallableBinding("callableBinding", 2),
	MemberRefBinding("memberRefBinding", 2),
	VariableBinding("variableBinding", 2),
	LocalVars("localvars", 4),
	NameStrings("namestrings", 3),
	Modules("modules", 2),
	IsOpen("isOpen", 1),
	CuModule("cumodule", 2),
	Directives("directives", 2),
	Requires("requires", 2),
	IsTransitive("isTransitive", 1),
	IsStatic("isStatic", 1),
	Exports("exports", 2),
	ExportsTo("exportsTo", 2),
	Opens("opens", 2),
	OpensTo("opensTo", 2),
	Uses("uses", 2),
	Provides("provides", 2),
	ProvidesWith("providesWith", 2),
        Javadoc("javadoc", 1),
	IsNormalComment("isNormalComment", 1),
	IsEolComment("isEolComment", 1),
	HasJavadoc("hasJavadoc", 2),
    JavadocTag("javadocTag", 4),
    JavadocText("javadocText", 4),
	;

	/**
	 * Each constant passes the relation name written to output and its column count.
	 */
	JavaTable(String relationName, int arity) {
		this.relationName = relationName;
		this.arity = arity;
	}

	private final String relationName;
	/**
	 * The number of columns a row of this relation has, for example 6 for diagnostics.
	 */
	private final int arity;

	@Override
	public String getName() {
		return relationName;
	}

	@Override
	public int getArity() {
		return arity;
	}

	/**
	 * The default accepts every row, and every constant except EnclInReftype inherits it.
	 */
	@Override
	public boolean validate(Object... trapFileValues) {
		return true;
	}
}
