package com.valronix.extractor.java;

import com.valronix.extractor.java.DiagnosticTrapWriter.DiagKind;
import com.valronix.extractor.java.kinds.ExpressionKind;
import com.valronix.extractor.java.kinds.LambdaBodyKind;
import com.valronix.extractor.java.kinds.StatementKind;
import com.valronix.extractor.java.visit.ThrownExceptions;
import com.valronix.extractor.java.visit.TreeExtender;
import com.valronix.extractor.java.visit.TreeTraversal;
import com.valronix.util.data.Pair;
import com.valronix.util.data.StringDigestor;
import com.valronix.util.exception.CatastrophicError;
import com.valronix.util.exception.NestedError;
import com.valronix.util.process.Env;
import com.valronix.util.trap.TrapWriter;
import com.valronix.util.trap.TrapWriter.Label;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import com.sun.source.tree.CaseTree.CaseKind;
import com.sun.source.tree.Tree;
import com.sun.source.tree.VariableTree;
import com.sun.tools.javac.code.Attribute;
import com.sun.tools.javac.code.Flags;
import com.sun.tools.javac.code.Scope;
import com.sun.tools.javac.code.Symbol;
import com.sun.tools.javac.code.Symbol.MethodSymbol;
import com.sun.tools.javac.code.Symbol.RecordComponent;
import com.sun.tools.javac.code.Symbol.VarSymbol;
import com.sun.tools.javac.code.Type;
import com.sun.tools.javac.code.Type.ClassType;
import com.sun.tools.javac.code.Type.JCVoidType;
import com.sun.tools.javac.code.Type.MethodType;
import com.sun.tools.javac.code.Type.PackageType;
import com.sun.tools.javac.file.JavacFileManager;
import com.sun.tools.javac.file.RelativePath;
import com.sun.tools.javac.tree.JCTree;
import com.sun.tools.javac.tree.JCTree.*;
import com.sun.tools.javac.tree.JCTree.JCMemberReference.ReferenceKind;
import com.sun.tools.javac.util.Context;
import com.sun.tools.javac.util.List;
import com.sun.tools.javac.util.Name;
import com.sun.tools.javac.util.Position;
import javax.lang.model.element.Modifier;
import javax.tools.JavaFileManager;
import javax.tools.JavaFileObject;
import javax.tools.StandardLocation;

/**
 *
 * Traverse and extract the given class declaration.
 */
public class ClassDeclExtractor extends TreeTraversal {

	// Object methods, written as return type followed by signature.
	private static final Set<String> OBJECT_METHODS;

	static {
		// Each entry must match "<return type> <signature>" exactly as
		// determineFunctionalInterfaceMethod builds it, or that Object method is no longer
		// skipped.
		Set<String> objectMethods = new LinkedHashSet<String>();
        objectMethods.add("int hashCode()");
        objectMethods.add("boolean equals(java.lang.Object)");
        objectMethods.add("java.lang.String toString()");
        OBJECT_METHODS = Collections.unmodifiableSet(objectMethods);
	}

	/** The trap-writer for writing facts. */
	private final TrapWriter writer;

	/** Class that handles on-demand extraction of some types/variables/members. */
	private final OnDemandExtractor onDemand;

	/**
	 * The class being extracted by this.
	 */
	private final JCClassDecl classToExtract;

	/** Utility class for working with extended JavacTree classes. */
	private final TreeExtender treeUtil;

	/** The label of the enclosing statement being traversed. */
	private final Stack<Label> enclosingStatements = new Stack<>();

	/** The enclosing callable ID (method/constructor/field initializer). */
	private final Stack<Label> enclosingCallables = new Stack<>();

	/**
	 * Set of statements with a label assigned, so they can be popped when traversal finishes.
	 */
	private final Set<JCTree> statementsWithLabel = new LinkedHashSet<>();

	/**
	 * Map from class definitions to instance initializer method labels for that class.
	 */
	private final Map<JCClassDecl, Label> instanceInitializers = new LinkedHashMap<>();

	/** Set of class declarations already extracted. */
	private final Set<JCClassDecl> extractedClasses = new LinkedHashSet<>();

	/** The top-level tree containing the class being extracted. */
	private final JCCompilationUnit compilationUnit;

	/** The log to send diagnostics to. */
	private final DiagnosticWriter log;

	/** Declarations that follow the first of a group such as {@code int a, b;} and share its type. */
	private final Set<JCVariableDecl> nonInitialDecls = new LinkedHashSet<>();

	/** Whether {@code decl} has no type of its own in the source: {@code var}, or a lambda parameter. */
	private static boolean isImplicitlyTyped(JCVariableDecl decl) {
		return decl.declaredUsingVar() || decl.isImplicitlyTyped();
	}

	public ClassDeclExtractor(
		TrapWriter writer,
		TreeExtender treeUtil,
		OnDemandExtractor onDemand,
		JCClassDecl classToExtract,
		JCCompilationUnit compilationUnit,
		DiagnosticWriter dw) {
		this.writer = writer;
		this.onDemand = onDemand;
		this.treeUtil = treeUtil;
		this.classToExtract = classToExtract;
		this.compilationUnit = compilationUnit;
		this.log = dw;
	}

	public void process() {
		log.info("Processing file " + compilationUnit.getSourceFile().getName());
		visitTree(classToExtract);
	}

	@Override
	public void visitTopLevel(JCCompilationUnit that) {
		// Extraction starts at a class declaration through process(); reaching a compilation unit
		// is a fatal error.
		throw new CatastrophicError("visitTopLevel should not be called");
	}

	@Override
	public void visitClassDef(JCClassDecl that) {
		if (onDemand.getOutput().getTrackClassOrigins()) {
			attributeClassFile(that);
		}
		// The class file attribution above runs before this guard, so it runs on every visit,
		// repeats included.
		if (!extractedClasses.add(that)) {
			// This class has already been extracted.
			return;
		}
		// A null top means no enclosing callable or statement. exists() then skips the enclosing
		// tuples for expressions in the class header, and the labels of a surrounding method do
		// not carry into a local or anonymous class. Both are popped at the end of this method.
		enclosingCallables.push(null);
		enclosingStatements.push(null);
		if (that.type instanceof ClassType) {
			onDemand.extractPrivateMembers((ClassType) that.type);
		} else {
			Label locId = treeUtil.writeFreshLocation(writer, that);
			log.error(DiagKind.SOURCE, locId, "Unexpected type for class " + that.name + ": " + that.type);
		}

		if (that.sym != null) {
			Label classId = onDemand.getClassKey(that.sym);
			treeUtil.writeKeyedLocation(writer, that, classId);
			treeUtil.writeJavadocAssociation(writer, classId, that);

			// Approximate end of class definition as end of last member
			// (descending into nested classes).
			JCTree last = that;
			// Follow the last member down through nested classes, and replace a trailing method
			// that has a body with its body. For a class whose last member is a nested class
			// ending in method m, the end used is the end of m's body.
			while (last instanceof JCClassDecl && ((JCClassDecl) last).getMembers().last() != null) {
				last = ((JCClassDecl) last).getMembers().last();
			}
			if (last instanceof JCMethodDecl && ((JCMethodDecl) last).getBody() != null) {
				last = ((JCMethodDecl) last).getBody();
			}
			treeUtil.addNumLines(writer, classId, that, last);
			if (onDemand.isAnonymous(that.sym.type)) {
				JCTree parent = treeUtil.parentOf(that);
				// An anonymous class is tied to its parent node, and a local class to its own
				// declaration statement.
				writer.addTuple(JavaTable.IsAnonymClass, classId, writer.localID(parent));
				JCClassDecl enclosingClass = treeUtil.enclosingClassOf(that);
				writer.addTuple(JavaTable.EnclInReftype, classId, onDemand.getClassKey(enclosingClass.sym));
			} else if (onDemand.isLocal(that.sym.type)) {
				Label localClassStmtId = writer.localID(that);
				writer.addTuple(JavaTable.IsLocalClass, classId, localClassStmtId);
				JCClassDecl enclosingClass = treeUtil.enclosingClassOf(that);
				writer.addTuple(JavaTable.EnclInReftype, classId, onDemand.getClassKey(enclosingClass.sym));
			}
			// Not for anonymous classes, to not add two expressions with the same
			// location.
			if (!onDemand.isAnonymous(that.type)) {
				// Extends clause
				addOptionalExpr(that.getExtendsClause(), classId, -1);
				traverse(that.getExtendsClause());
				// Implements clauses
				int index = -2;
				for (JCExpression clause : that.getImplementsClause()) {
					addOptionalExpr(clause, classId, index--);
					traverse(clause);
				}
			}
			for (JCTree.JCTypeParameter t : that.getTypeParameters()) {
				if (t.type != null) {
					treeUtil.writeKeyedLocation(writer, t, onDemand.getTypeKey(t.type));
				}
				traverse(t);
			}
			// Every direct superinterface and all of its superinterfaces are queued for
			// extraction. The list may hold one interface more than once, because
			// findAllSuperInterfaces adds its start type again and keeps duplicates.
			ArrayList<Type> superInterfaces = new ArrayList<>();
			for (Type interfaceType : that.sym.getInterfaces()) {
				superInterfaces.add(interfaceType);
				findAllSuperInterfaces(interfaceType.tsym.type, superInterfaces);
			}
			for (Type superInterface : superInterfaces) {
				if (superInterface.tsym.type instanceof ClassType) {
					onDemand.extractClassLater((ClassType) superInterface.tsym.type, true);
				}
			}
			addAnnotations(classId, that.getModifiers().getAnnotations(), that.sym.getAnnotationMirrors());
		} else {
			Label locId = treeUtil.writeFreshLocation(writer, that);
			log.error(DiagnosticTrapWriter.DiagKind.SOURCE,locId, "Unknown symbol for class: " + that.getSimpleName());
		}

		if (that.type != null) {
			// Add the instance initializer before traversing the class members,
			// so that constructor bodies can call it.
			Label init = addInstanceInitializer(that);
			// Interfaces, and classes without instance field initializers or instance blocks, get
			// null and no entry. visitBlock then writes no synthetic initializer call for their
			// constructors.
			if (init != null) {
				instanceInitializers.put(that, init);
			}

			// Add the static initializer.
			addStaticInitializer(that);
		} else {
			Label locId = treeUtil.writeFreshLocation(writer, that);
			log.error(DiagnosticTrapWriter.DiagKind.SOURCE,locId, "Unknown type for class: " + that.getSimpleName());
		}

		// Traverse the class body.
		for (List<JCTree> members = that.getMembers(); members.nonEmpty(); members = members.tail) {
			JCTree member = members.head;
			try {
				// Fields and initializer blocks are not traversed here. Their initializers and
				// blocks were already traversed by addInstanceInitializer and
				// addStaticInitializer, and the field type is traversed below, once per group.
				if (!(member instanceof JCVariableDecl) && !(member instanceof JCBlock)) {
					traverse(member);
				}
				if (member instanceof JCVariableDecl) {
					// A group of field declarations.
					JCVariableDecl firstDecl = (JCVariableDecl) member;
					JCTree type = firstDecl.getType();

					// Find all fields in the group.
					ArrayList<JCVariableDecl> decls = findContiguousDeclarations(members);
					int n = decls.size();

					// Skip the rest of the group in the outer loop.
					for (int i = 0; i < n - 1; i++) {
						members = members.tail;
					}

					// Write a field declaration
					Label classId = onDemand.getClassKey(that.sym);
					Label declId = writer.localID(member, "field_decl_"+classId);
					writer.addTuple(JavaTable.FieldDecls, declId, classId);
					treeUtil.writeFreshLocation(writer, declId, member, decls.get(n - 1));
					if (!isImplicitlyTyped(firstDecl)  && !that.sym.isRecord()) { // This type may not exist in a record
						traverse(type);
						addOptionalExpr(type, declId, 0);
					}

					for (int j = 0; j < n; j++) {
						JCVariableDecl decl = decls.get(j);

						// Write a field
						Label fieldId = onDemand.getVarKey(decl.sym);
						treeUtil.writeKeyedLocation(writer,
							fieldId, treeUtil.getVarDeclStart(decl),
							treeUtil.getVarDeclEnd(decl, false));
						treeUtil.writeJavadocAssociation(writer, fieldId, decl);

						// Associate with the declaration
						writer.addTuple(JavaTable.FieldDeclaredIn, fieldId, declId, j);
						// Every field of the group carries the declaration's annotations.
						addAnnotations(
							onDemand.getVarKey(decl.sym),
							decl.getModifiers().getAnnotations(),
							decl.sym.getAnnotationMirrors());
					}
				}

			} catch (Exception e) {
				// A failure in one member is logged with its location, and the loop goes on with
				// the next member.
				logException(member, e, "class member");
			}
		}
		// Drops this class's entry, so the map holds only classes whose members are being
		// traversed.
		instanceInitializers.remove(that);
		enclosingCallables.pop();
		enclosingStatements.pop();
	}

	/**
	 * Add a source-ID attribute to the generated .class file of the given class. The file is looked
	 * up in the class file output folders, falling back to the CLASS_OUTPUT location.
	 */
	private void attributeClassFile(JCClassDecl that) {
		try {
			Context context = onDemand.getContext();
			JavacFileManager dfm = (JavacFileManager) context.get(JavaFileManager.class);
			Name className = that.sym.flatName();
			RelativePath.RelativeFile relativeFile =
				new RelativePath.RelativeFile(className.toString().replace('.', '/') + JavaFileObject.Kind.CLASS.extension);
			JavaFileObject sourceFile = compilationUnit.getSourceFile();
			// The attribute value has the form "{<source URI>:<git blob hash of the source
			// text>}".
			String sourceId =
				"{" +
				sourceFile.toUri() +
				":" +
				StringDigestor.gitBlobSha(sourceFile.getCharContent(true).toString()) +
				"}";
			boolean done = false;
			// Output folders are tried in order, and the first existing candidate wins. Each
			// missing candidate before it is reported as an error.
			for (File outputFolder : onDemand.getOutput().getClassFileOutputFolder()) {
				Path candidate = relativeFile.resolveAgainst(outputFolder.toPath());
				if (candidate.toFile().exists()) {
					AddSourceIDAttribute.instrument(
						dfm.getJavaFileObject(candidate),
						sourceId);
					done = true;
					break;
				}
				Label locId = treeUtil.writeFreshLocation(writer, that);
				log.error(DiagKind.SOURCE,locId, "Candidate class file " + candidate + " does not exist.");
			}
			// Reached when no folder holds the file, including when the folder list is empty.
			if (!done) {
				// Fall back to the CLASS_OUTPUT location.
				JavaFileObject classFile =
					dfm.getJavaFileForOutput(
						StandardLocation.CLASS_OUTPUT,
						className.toString(),
						JavaFileObject.Kind.CLASS,
						sourceFile);
				AddSourceIDAttribute.instrument(classFile, sourceId);
			}
		} catch (IOException e) {
			// An I/O failure is reported as a global diagnostic and does not stop extraction of
			// the class.
			Label locId = treeUtil.writeFreshLocation(writer, that);
			log.errorGlobal(DiagKind.SOURCE,locId,"I/O error during attribution of generated class file for " + that.sym, e);
		}
	}

	/**
	 * The <clinit> body is created lazily, on the first static field initializer or static block,
	 * so a class with neither gets none. Field initializers and static blocks share one index
	 * sequence in source order: static int a = 1; static {} static int b = 2; gives 0, 1, 2.
	 */
	private void addStaticInitializer(JCClassDecl cd) {
		// The <clinit> method contains all the class's static field
		// initializations and static initializer blocks.
		Label clinit = null;
		Label clinitBody = null; // The location of the method body
		int index = 0;
		for (JCTree member : cd.getMembers()) {
			if (member instanceof JCVariableDecl) {
				JCVariableDecl decl = (JCVariableDecl) member;
				boolean isStatic = decl.mods.getFlags().contains(Modifier.STATIC);
				// Interface fields are static.
				isStatic |= cd.sym.isInterface();
				if (isStatic && decl.init != null) {
					if (clinitBody == null) {
						clinit = onDemand.getClinitMethod(onDemand.getClassKey(cd.sym));
						clinitBody = createClinitBlock(cd);
						enclosingCallables.push(clinit);
						enclosingStatements.push(clinitBody);
					}
					createFieldInitializer(clinit, clinitBody, index, decl);
					index++;
				}
			} else if (member instanceof JCBlock) {
				JCBlock block = (JCBlock) member;
				if (block.isStatic()) {
					if (clinitBody == null) {
						clinit = onDemand.getClinitMethod(onDemand.getClassKey(cd.sym));
						clinitBody = createClinitBlock(cd);
						enclosingCallables.push(clinit);
						enclosingStatements.push(clinitBody);
					}
					addStatement(block, clinitBody, index);
					traverse(block);
					index++;
				}
			}
		}
		// The stacks were pushed only when the body was created, so they are popped only then.
		if (clinitBody != null) {
			enclosingStatements.pop();
			enclosingCallables.pop();
		}
	}

	/**
	 * Write an assignment of the expression in the given field onto the field itself.
	 *
	 * @param enclosingCallable the constructor or initializer method
	 * @param parent the enclosing statement (e.g. initializer block, or constructor body)
	 * @param index the index of the assignment within the parent statement
	 * @param field the field to initialize
	 */
	private void createFieldInitializer(
		Label enclosingCallable,
		Label parent,
		int index,
		JCVariableDecl field) {
		Label typeId = onDemand.getTypeKey(field.type);
		// All three labels come from the one field node; the suffixes, which include the enclosing
		// callable's label, keep them apart. The tree written is an expression statement at index
		// under parent, an assignment as its child 0, the field access as operand 0 and the
		// initializer as operand 1.
		Label exprStmt = writer.localID(field, "field_init_exprStmt"+enclosingCallable.toString());
		Label assignment = writer.localID(field, "field_init_assign"+enclosingCallable.toString());
		Label varAccess = writer.localID(field, "field_init_varaccess"+enclosingCallable.toString());
		writer.addTuple(
			JavaTable.Stmts,
			exprStmt,
			StatementKind.EXPRESSION_STATEMENT.ordinal(),
			parent,
			index,
			enclosingCallable);
		treeUtil.writeFreshLocation(writer, field, exprStmt);
		writer.addTuple(
			JavaTable.Exprs,
			assignment,
			ExpressionKind.AssignExpr.ordinal(),
			typeId,
			exprStmt,
			0);
		writer.addTuple(JavaTable.CallableEnclosingExpr, assignment, enclosingCallable);
		writer.addTuple(JavaTable.StatementEnclosingExpr, assignment, exprStmt);
		treeUtil.writeFreshLocation(writer, field, assignment);
		writer.addTuple(
			JavaTable.Exprs,
			varAccess,
			ExpressionKind.VarAccess.ordinal(),
			typeId,
			assignment,
			0);
		writer.addTuple(JavaTable.CallableEnclosingExpr, varAccess, enclosingCallable);
		writer.addTuple(JavaTable.StatementEnclosingExpr, varAccess, exprStmt);
		treeUtil.writeFreshLocation(writer, field, varAccess);
		writer.addTuple(JavaTable.VariableBinding, varAccess, onDemand.getVarKey(field.sym));
		// The initializer's expressions take the synthetic expression statement as their enclosing
		// statement.
		enclosingStatements.push(exprStmt);
		addExpr(field.init, assignment, 1);
		traverse(field.init);
		enclosingStatements.pop();
	}

	/**
	 * Create a fresh block that will contain field initializer assignments, as the body of the
	 * <clinit> method of the given class.
	 *
	 * @return a label for the block
	 */
	private Label createClinitBlock(JCClassDecl cd) {

		// The body block is child 0 of the <clinit> method and names that method as its enclosing
		// callable. Method and block both take the location of the whole class declaration.
		Label typeKey = onDemand.getTypeKey(cd.type);
		Label method = onDemand.getClinitMethod(typeKey);
		treeUtil.writeKeyedLocation(writer, cd, method);
		Label block = writer.freshLabel();
		writer.addTuple(
			JavaTable.Stmts,
			block,
			StatementKind.BLOCK.ordinal(),
			method,
			0,
			method);
		treeUtil.writeKeyedLocation(writer, cd, block);
		return block;
	}

	@Override
	public void visitMethodDef(JCMethodDecl that) {
		Label enclosingCallable = null;
		if (that.sym != null) {
			enclosingCallable = onDemand.getMethodKey(that.sym);
			addAnnotations(
				enclosingCallable,
				that.getModifiers().getAnnotations(),
				that.sym.getAnnotationMirrors());
			enclosingCallables.push(enclosingCallable);

			treeUtil.writeKeyedLocation(writer, that, enclosingCallable);

			// Compiler-generated default constructors get no Javadoc association and, below, no
			// return type access.
			if ((that.sym.flags() & Flags.GENERATEDCONSTR) == 0) {
				treeUtil.writeJavadocAssociation(writer, enclosingCallable, that);
			}

			// A method without a body counts lines over its whole declaration.
			treeUtil.addNumLines(writer, enclosingCallable, that, that.getBody() == null ? that : that.getBody());
			// The body is registered as statement 0 of the callable before traversal, so
			// visitBlock and enterNode find its label.
			if (that.getBody() != null) {
				addStatement(that.getBody(), enclosingCallable, 0);
			}

			if ((that.sym.flags() & Flags.GENERATEDCONSTR) == 0) {
				addOptionalExpr(that.getReturnType(), enclosingCallable, -1);
				traverse(that.getReturnType());
			}
			int index = 0;
			for (JCVariableDecl param : that.getParameters()) {
				Label id = onDemand.getVarKey(param.sym);
				Label typeId = onDemand.getTypeKey(param.sym.type);
				writer.addTuple(JavaTable.Params, id, typeId, index, enclosingCallable, id);
				writer.addTuple(JavaTable.ParamName, id, param.name.toString());
				treeUtil.writeKeyedLocation(writer, param, id);
				onDemand.extractModifiers(id, param.getModifiers().getFlags());
				addAnnotations(id, param.getModifiers().getAnnotations(), param.sym.getAnnotationMirrors());
				addOptionalExpr(param.getType(), id, -1);
				traverse(param.getType());

				// Mark the rebuilt array parameter of a varargs method
				if ((that.sym.flags() & Flags.VARARGS) != 0) {
					if (index == that.getParameters().length() - 1) {
						writer.addTuple(JavaTable.IsVarargsParam,id);
					}
				}
				index++;
			}
			for (JCExpression thrown : that.thrown) {
				Label thrownTypeLabel = onDemand.getTypeKey(thrown.type);
				Label exceptionLabel = onDemand.getExceptionLabel(enclosingCallable, thrownTypeLabel);
				treeUtil.writeKeyedLocation(writer, thrown, exceptionLabel);
			}
			// Boolean.valueOf yields true only for "true" in any letter case. So when the variable
			// is unset or holds another value, exceptions the body can throw that the throws
			// clause does not list are added with fresh labels. Declared types are matched by Type
			// equality.
			if (!Boolean.valueOf(Env.systemEnv().get(Env.Var.ODASA_JAVAC_CORRECT_EXCEPTIONS))) {
				// Add thrown exceptions that are not already declared
				Set<Type> alreadyHandled = new LinkedHashSet<>(that.sym.getThrownTypes());
				for (Type t : ThrownExceptions.of(that, onDemand.getContext())) {
					if (!alreadyHandled.contains(t)) {
						Label exceptionId = writer.freshLabel();
						writer.addTuple(JavaTable.Exceptions, exceptionId, onDemand.getTypeKey(t), enclosingCallable);
					}
				}
			}
			for (JCTree.JCTypeParameter t : that.getTypeParameters()) {
				traverse(t);
				if (t.type != null) {
					treeUtil.writeKeyedLocation(writer, t, onDemand.getTypeKey(t.type));
				}
			}
		} else {
			Label locId = treeUtil.writeFreshLocation(writer, that);
			log.error(DiagnosticTrapWriter.DiagKind.SOURCE,locId,"Unknown symbol for method '" + that.getName() + "'");
		}

		// The body is traversed even when the symbol is unknown. A failure is logged, and the
		// callable stack is still popped below.
		try {
			traverse(that.getBody());
		} catch (Exception e) {
			logException(that, e, "method body");
		}
		// Pop only what was pushed above.
		if (enclosingCallable != null) enclosingCallables.pop();
	}

	@Override
	public void visitVarDef(JCVariableDecl that) {
		traverse(that.getModifiers());
		// Only traverse the type for the first variable of a declaration group,
		// since the following declarations share its type tree. Implicitly typed
		// variables have no type tree to traverse.
		if (!nonInitialDecls.contains(that) && !isImplicitlyTyped(that)) {
			traverse(that.getType());
		}

		if (that.sym != null) {
			addAnnotations(
				onDemand.getVarKey(that.sym),
				that.getModifiers().getAnnotations(),
				that.sym.getAnnotationMirrors());
		}
	}

	/**
	 * Synthesize a method that replicates the behaviour of this class's
	 * instance initializers.
	 */
	private Label addInstanceInitializer(JCClassDecl cd) {
		if (cd.sym.isInterface()) {
			return null;
		}
		// Static fields and static blocks are left to addStaticInitializer. Blocks without an end
		// position are also skipped.
		ArrayList<JCTree> initializers = new ArrayList<>();
		for (JCTree member : cd.getMembers()) {
			if (member instanceof JCVariableDecl) {
				JCVariableDecl decl = (JCVariableDecl) member;
				if (!decl.mods.getFlags().contains(Modifier.STATIC) && decl.init != null) {
					initializers.add(decl);
				}
			} else if (member instanceof JCBlock) {
				JCBlock block = (JCBlock) member;
				if (!block.isStatic() && block.endpos != Position.NOPOS) {
					initializers.add(block);
				}
			}
		}
		if (initializers.isEmpty()) {
			return null;
		}
		// Generate a fresh label to represent the method
		Label init = onDemand.getFreshInitMethod(onDemand.getClassKey(cd.sym));
		treeUtil.writeKeyedLocation(writer, cd, init);

		// Generate the body. To be consistent with constructors, the method body
		// is represented as a block statement.
		Label body = writer.freshLabel();
		writer.addTuple(JavaTable.Stmts, body, StatementKind.BLOCK.ordinal(), init, 0, init);
		treeUtil.writeKeyedLocation(writer, cd, body);

		enclosingCallables.push(init);
		enclosingStatements.push(body);
		int index = 0;
		// Field initializers and instance blocks run in source order: field f, block B, field g
		// give f = 0, B = 1, g = 2.
		for (JCTree member : initializers) {
			if (member instanceof JCVariableDecl) {
				createFieldInitializer(init, body, index++, (JCVariableDecl) member);
			} else {
				addStatement(member, body, index++);
				traverse(member);
			}
		}
		enclosingStatements.pop();
		enclosingCallables.pop();
		return init;
	}

	@Override
	protected void enterNode(JCTree that) {
		// If "that" is a statement then push that statement onto the
		// enclosingStatements stack.  If that node contains any
		// nested statements (e.g. a while loop) then the traverser
		// will use this newly-pushed label as the parent of those
		// statements.  In this way, we keep track of the parent
		// statement that owns each
		// expression.
		if (statementsWithLabel.contains(that)) {
			// localID(that) is the label addStatement wrote for this statement, so nested
			// statements and expressions find it as their parent.
			enclosingStatements.push(writer.localID(that));
		}
		super.enterNode(that);
	}

	@Override
	protected void exitNode(JCTree that) {
		// If the current node has introduced a new enclosing
		// statement, then pop it off the stack.
		if (statementsWithLabel.contains(that)) {
			enclosingStatements.pop();
			// Removing the node means a statement opens a scope only for the one traversal that
			// follows its registration.
			statementsWithLabel.remove(that);
		}
		super.exitNode(that);
	}

	private Label addStatement(JCTree child, JCTree parent) {
		return addStatement(child, parent, 0);
	}

	private Label addStatement(JCTree stmt, JCTree parent, int index) {
		return addStatement(stmt, writer.localID(parent), index);
	}

	private Label addStatement(JCTree stmt, Label parent, int index) {
		Label stmtLabel = writer.localID(stmt);
		Label enclosingCallable = enclosingCallables.peek();
		writer.addTuple(
			JavaTable.Stmts,
			stmtLabel,
			StatementKind.fromJavac(stmt).ordinal(),
			parent,
			index,
			enclosingCallable);
		statementsWithLabel.add(stmt);
		treeUtil.writeFreshLocation(writer, stmt, stmtLabel);
		treeUtil.addNumLines(writer, stmtLabel, stmt, stmt);
		return stmtLabel;
	}

	private void addStatementChildren(List<? extends JCTree> children, JCTree parent) {
		addStatementChildren(children, parent, 0);
	}

	private int addStatementChildren(List<? extends JCTree> children, JCTree parent, int startingIndex) {
		return addStatementChildren(children, parent, startingIndex, 1);
	}

	/**
	 * Returns the next free index. direction is the step between sibling indices; every caller
	 * shown uses 1.
	 */
	private int addStatementChildren(List<? extends JCTree> children, JCTree parent, int startingIndex, int direction) {
		int childIndex = startingIndex;
		for (; children.nonEmpty(); children = children.tail) {
			JCTree stmt = children.head;
			if (stmt instanceof JCVariableDecl) {
				// A declaration statement may declare several local variables,
				// e.g. `int a, b = 0;`. javac represents these as consecutive
				// declarations, which are extracted here as a single statement.
				JCVariableDecl firstDecl = (JCVariableDecl) stmt;
				JCExpression typeaccess = firstDecl.vartype;

				// Find all VarDecls.
				ArrayList<JCVariableDecl> decls = findContiguousDeclarations(children);
				int n = decls.size();

				// Skip the rest of the group in the outer loop.
				for (int i = 0; i < n - 1; i++) {
					children = children.tail;
				}

				// The statement appears to the end of the last declaration.
				int declStmtEndPos = decls.get(n - 1).getEndPosition(compilationUnit.endPositions);
				int firstDeclEndPos = stmt.getEndPosition(compilationUnit.endPositions);
				// The statement's location must cover the whole group, so the first declaration's
				// end position is set to that of the last only while addStatement writes the
				// location, then restored at once so later lookups of the first declarator still
				// see its own end. For `int a, b = 0;` the statement ends after `b = 0`, the first
				// declaration after `a`.
				compilationUnit.endPositions.storeEnd(stmt, declStmtEndPos);
				Label stmtLabel = addStatement(stmt, parent, childIndex);
				compilationUnit.endPositions.storeEnd(stmt, firstDeclEndPos);
				childIndex += direction;

				// Traverse the type expression (only once)
				if (!isImplicitlyTyped(firstDecl)){
					addOptionalExpr(typeaccess, stmtLabel, 0);
				}

				enclosingStatements.push(stmtLabel);
				for (int j = 0; j < n; j++) {
					JCVariableDecl decl = decls.get(j);
					addVarDeclExpr(decl, stmt, j + 1);
				}
				enclosingStatements.pop();
			} else {
				addStatement(stmt, parent, childIndex);
				childIndex += direction;
			}
		}
		return childIndex;
	}

	/**
	 * Returns a list of all variable declarations that immediately follow the initial declaration in
	 * {@code children}, and share its type (possibly with extra array dimensions).
	 *
	 * @see #isArrayExtensionOf
	 */
	private ArrayList<JCVariableDecl> findContiguousDeclarations(List<? extends JCTree> children) {
		ArrayList<JCVariableDecl> decls = new ArrayList<JCVariableDecl>();
		// When the head is not a variable declaration the list is empty. Callers read decls.get(n
		// - 1), so they pass a declaration at the head.
		if (children.head instanceof JCVariableDecl) {
			JCVariableDecl firstDecl = (JCVariableDecl) children.head;
			JCExpression typeaccess = firstDecl.vartype;
			decls.add(firstDecl);
			for (JCTree stmt2 : children.tail) {
				if (stmt2 instanceof JCVariableDecl && isArrayExtensionOf(((JCVariableDecl) stmt2).vartype, typeaccess)) {
					JCVariableDecl decl2 = (JCVariableDecl) stmt2;
					decls.add(decl2);
					// Followers are marked non-initial so visitVarDef does not traverse the shared
					// type tree again. This changes the javac nodes, and running the search twice
					// on one group gives the same result.
					nonInitialDecls.add(decl2);
				} else {
					break;
				}
			}
		}
		return decls;
	}

	/**
	 * Return true if the type depicted by tp1 is the same as tp2, but with zero or more extra array
	 * dimensions, or false if this is not the case.
	 */
	boolean isArrayExtensionOf(JCTree.JCExpression tp1, JCTree.JCExpression tp2) {
		return peelOffDimensions(tp1, tp2) >= 0;
	}

	/**
	 * Computes the number of array dimensions on tp1 that are not on tp2. Returns -1 if tp1 is not
	 * identical to tp2 with some (maybe zero) additional dimensions.
	 */
	int peelOffDimensions(JCTree.JCExpression tp1, JCTree.JCExpression tp2) {
		// Comparison is by object identity. A type tree counts only if it is the same object as
		// tp2, possibly wrapped in array levels, so two separately written but equal types give
		// -1. For tp1 = array of array of tp2 the result is 2.
		if (tp1 == tp2)
			return 0;
		if (tp1 instanceof JCArrayTypeTree) {
			int rec = peelOffDimensions(((JCArrayTypeTree) tp1).elemtype, tp2);
			if (rec >= 0) return rec + 1;
		}
		return -1;
	}

	private void addExpr(JCExpression child, JCTree parent) {
		addExpr(child, parent, 0);
	}

	private void addExpr(JCExpression expr, JCTree parent, int index) {
		addExpr(expr, writer.localID(parent), index);
	}

	private Label addExpr(JCExpression expr, Label parent, int index) {
		try {
			// Skip parentheses, counting how many there are
			int parenthesized = 0;
			// Compiler null checks and parentheses are peeled off in turn. For ((x)), x is written
			// with an IsParenthesized count of 2.
			expr = skipSynthesisedNullChecks(expr);
			while (expr instanceof JCParens) {
				++parenthesized;
				expr = ((JCParens) expr).getExpression();
				expr = skipSynthesisedNullChecks(expr);
			}
			ExpressionKind kind = ExpressionKind.fromJavac(expr, log, treeUtil, writer);
			// For an annotated type, the underlying type carries the label and the annotations,
			// and the annotation expressions take -2, -3, ... below it. The underlying type is
			// traversed here because visitAnnotatedType does nothing.
			if (expr instanceof JCAnnotatedType) {
				JCAnnotatedType annotType = (JCAnnotatedType) expr;
				JCExpression underlying = annotType.getUnderlyingType();
				Label underlyingId = writer.localID(underlying);
				List<JCAnnotation> annotations = annotType.getAnnotations();
				addExpressionRaw(underlyingId, kind, underlying.type, parent, index, underlying, parenthesized);
				addAnnotations(underlyingId, annotations);
				addAnnotationsExpr(underlyingId, annotations, -2, -1);
				traverse(underlying);
				return underlyingId;
			} else {
				Label exprId = writer.localID(expr);
				addExpressionRaw(exprId, kind, expr.type, parent, index, expr, parenthesized);
				return exprId;
			}
		} catch (NestedError e) {
			// A classification failure is reported, and the node's label is still returned for the
			// caller, though no expression tuple was written.
			String locStr = treeUtil.getLocationString(compilationUnit, expr);
			Label locId = treeUtil.writeFreshLocation(writer, expr);
			log.error(DiagKind.SOURCE, locId,
				(e.getMessage() + " for expression '" + expr + "' at " + locStr), e);
			return writer.localID(expr);
		}
	}

	/**
	 * Adds {@code expr} as an expression (with corresponding contents tuples) if {@code expr} is
	 * an expression. If so, returns the incremented index, or {@code index} otherwise.
	 *
	 * <p>Note: addOptionalExpr should not be used for required expressions, because this skips
	 * adding a diagnostic for when the node is not an expression.
	 *
	 * @param expr The node to be extracted
	 * @param parent Parent of the node
	 * @param index Index of the node in the parent
	 * @see #addExpr(JCExpression, JCTree)
	 */
	private int addOptionalExpr(JCTree expr, Label parent, int index) {
		// Non-expression nodes, null included, write nothing and leave the index unchanged.
		if (expr instanceof JCExpression) {
			addExpr((JCExpression) expr, parent, index);
			return index + 1;
		} else {
			return index;
		}
	}

	/**
	 * Removes null checks synthesised by the compiler.
	 */
	private static JCExpression skipSynthesisedNullChecks(JCExpression expr) {
		while (expr instanceof JCUnary && ((JCUnary) expr).getTag() == JCTree.Tag.NULLCHK) {
			expr = ((JCUnary) expr).getExpression();
		}
		return expr;
	}

	/**
	 * Adds a variable declaration expression for the given declaration, together with its
	 * initializer, if any.
	 */
	private void addVarDeclExpr(JCVariableDecl var, JCTree parent, int index) {
		addVarDeclExpr(var, var.getInitializer(), var.type, var.name, var.sym, parent, index);
	}

	private void addVarDeclExpr(JCTree node, JCExpression init, Type type, Name name, Symbol.VarSymbol sym,
		JCTree parent, int index) {
		Label exprLabel = writer.localID(node, "expr");
		Label parentLabel = writer.localID(parent);
		if (type == null) {
			Label locId = treeUtil.writeFreshLocation(writer, node);
			log.error(DiagKind.SOURCE,locId, "Unknown type for variable declaration expression: " + node);
		} else {
			if (node instanceof JCVariableDecl) {
				addExpressionRaw(
					exprLabel,
					ExpressionKind.VariableDeclarationExpression,
					type,
					parentLabel,
					index,
					treeUtil.getVarDeclStart((JCVariableDecl) node),
					treeUtil.getVarDeclEnd((JCVariableDecl) node));
			} else if (node instanceof JCTree.JCBindingPattern) {
				addExpressionRaw(
					exprLabel,
					ExpressionKind.VariableDeclarationExpression,
					type,
					parentLabel,
					index,
					treeUtil.getVarDeclStart((JCTree.JCBindingPattern) node),
					treeUtil.getVarDeclEnd((JCTree.JCBindingPattern) node));
			} else {
				log.error(DiagnosticTrapWriter.DiagKind.SOURCE,null, "Unexpected node type for variable declaration expression: " + node + " : " + node.getClass());
			}
		}
		if (sym == null) {
			Label locId = treeUtil.writeFreshLocation(writer, node);
			log.error(DiagnosticTrapWriter.DiagKind.SOURCE,locId, "Unknown symbol for variable declaration expression: " + node);
		} else {
			Label varLabel = onDemand.getVarKey(sym);
			writer.addTuple(JavaTable.LocalVars, varLabel, name.toString(), onDemand.getTypeKey(type), exprLabel);
			treeUtil.writeKeyedLocation(writer, node, varLabel);
			onDemand.extractModifiers(varLabel, sym.getModifiers());
			onDemand.extractAnnotations(sym, varLabel, sym.getAnnotationMirrors());
		}
		if (init != null) {
			addExpr(init, exprLabel, 0);
			traverse(init);
		}
	}

	private void addExpressionRaw(Label expr, ExpressionKind kind, Type type, Label parent, int index, JCTree locationNode,
		int parenthesized) {
		if (type == null) {
			Label locId = treeUtil.writeFreshLocation(writer, locationNode);
			log.error(DiagKind.SOURCE,locId,"Unknown type for expression of kind " + kind);
		} else {
			addExpressionRaw(expr, kind, onDemand.getTypeKey(type), parent, index, locationNode, parenthesized);
		}
	}

	private void addExpressionRaw(Label expr, ExpressionKind kind, Type type, Label parent, int index,
		JCTree locationNode) {
		addExpressionRaw(expr, kind, type, parent, index, locationNode, 0);
	}

	private void addExpressionRaw(Label expr, ExpressionKind kind, Label typeId, Label parent, int index,
		JCTree locationNode, int parenthesized) {
		writer.addTuple(JavaTable.Exprs, expr, kind.ordinal(),
			typeId, parent, index);
		// Only parenthesized expressions get an IsParenthesized tuple.
		if (parenthesized > 0) {
			writer.addTuple(JavaTable.IsParenthesized, expr, parenthesized);
		}
		if (exists(enclosingCallables)) {
			writer.addTuple(JavaTable.CallableEnclosingExpr, expr, enclosingCallables.peek());
		}
		if (exists(enclosingStatements)) {
			writer.addTuple(JavaTable.StatementEnclosingExpr, expr, enclosingStatements.peek());
		}
		treeUtil.writeFreshLocation(writer, locationNode, expr);
		treeUtil.addNumLines(writer, expr, locationNode, locationNode);
	}

	private void addExpressionRaw(Label expr, ExpressionKind kind, Type type, Label parent, int index, int startPos, int endPos) {
		// With an unknown type only a diagnostic is written, no expression tuple.
		if (type == null) {
			Label locId = treeUtil.writeFreshLocation(writer, startPos, endPos);
			log.error(DiagKind.SOURCE,locId, "Unknown type for expression of kind " + kind);
		} else {
			writer.addTuple(JavaTable.Exprs, expr, kind.ordinal(), onDemand.getTypeKey(type), parent, index);
			if (exists(enclosingCallables)) {
				writer.addTuple(JavaTable.CallableEnclosingExpr, expr, enclosingCallables.peek());
			}
			if (exists(enclosingStatements)) {
				writer.addTuple(JavaTable.StatementEnclosingExpr, expr, enclosingStatements.peek());
			}
			treeUtil.writeFreshLocation(writer, expr, startPos, endPos);
			treeUtil.addNumLines(writer, expr, startPos, endPos);
		}
	}

	/**
	 * An empty stack and a null top both mean there is no enclosing element.
	 */
	private static boolean exists(Stack<Label> stack) {
		return !stack.isEmpty() && stack.peek() != null;
	}

	private void addExprChildren(List<? extends JCExpression> children, JCTree parent) {
		addExprChildren(children, parent, 0);
	}

	private int addExprChildren(List<? extends JCExpression> children, JCTree parent, int startingIndex) {
		return addExprChildren(children, writer.localID(parent), startingIndex);
	}

	private int addExprChildren(List<? extends JCExpression> children, Label parent, int startingIndex) {
		for (JCExpression child : children) {
			addExpr(child, parent, startingIndex++);
		}
		return startingIndex;
	}

	@Override
	public void visitBlock(JCBlock that) {
		// Special case for call to super constructor must be first statement in block
		List<JCStatement> stmts = that.getStatements();
		// When an instance initializer exists, the explicit super(...) call keeps index 0, the
		// synthetic initializer call takes 1 and the other statements start at 2. A block whose
		// first statement is not a super constructor invocation gets no initializer call.
		if (stmts.nonEmpty() && StatementKind.fromJavac(stmts.head) == StatementKind.SUPER_CONSTRUCTOR_INVOCATION) {
			int index = 0;
			JCClassDecl enclosing = treeUtil.enclosingClassOf(that);
			Label init = instanceInitializers.get(enclosing);
			if (init != null) {
				addStatement(stmts.head, that, 0);
				addObjInitCall(that, init);
				index = addStatementChildren(stmts.tail, that, 2);
			} else {
				index = addStatementChildren(stmts, that, 0);
			}
			// Record component assignments follow the last statement, at the next free index.
			if (enclosing.sym.isRecord()) {
				addRecordInit(enclosing,that, index);
			}
		} else {
			addStatementChildren(stmts, that);
		}
		super.visitBlock(that);
	}

	/**
	 * Synthesize a call to the synthesized instance initializer.
	 */
	private void addObjInitCall(JCBlock block, Label init) {
		Label parent = writer.localID(block);
		Label stmtLabel = writer.freshLabel();
		Label enclosingCallable = enclosingCallables.peek();
		writer.addTuple(
			JavaTable.Stmts,
			stmtLabel,
			StatementKind.EXPRESSION_STATEMENT.ordinal(),
			parent,
			1,
			enclosingCallable);
		// The synthetic call has no source of its own, so the statement and the access take the
		// enclosing method's location, and addNumLines gets zero positions. The access is typed
		// void, has no qualifier and is bound to the initializer label.
		JCTree locNode = treeUtil.enclosingMethodOf(block);
		treeUtil.writeFreshLocation(writer, locNode, stmtLabel);
        treeUtil.addNumLines(writer, stmtLabel, 0, 0);
		Label methodAccessLabel = writer.freshLabel();
		enclosingStatements.push(stmtLabel);
		addExpressionRaw(
			methodAccessLabel,
			ExpressionKind.MethodAccess,
			new JCVoidType(),
			stmtLabel,
			0,
			locNode);
		enclosingStatements.pop();
		writer.addTuple(JavaTable.CallableBinding, methodAccessLabel, init);
	}

	/** 
	 * Add the assignments from the parameters of the constructor to the synthesized fields.
	 * Note: The enclosingCallables and enclosingStatements stacks are unchanged.
	 * They point to the current constructor and the current block statement.
	 */
	private void addRecordInit(JCClassDecl record, JCBlock block, int index) {
		Label parent = writer.localID(block);
		Label enclosingCallable = enclosingCallables.peek();
		JCMethodDecl constrDecl = treeUtil.enclosingMethodOf(block);
		List<JCVariableDecl> params = constrDecl.getParameters();
		JCTree locNode = constrDecl;
		Type thistype = record.sym.type;
		
		for (List<? extends RecordComponent> fields = record.sym.getRecordComponents(); fields.nonEmpty(); fields = fields.tail) {
			Symbol.RecordComponent sym = fields.head;
			VarSymbol paramSym = null;
			// Components are matched to parameters in order. On a name mismatch the parameters are
			// searched by name, and a component with no parameter of its name gets no assignment.
			// For record R(int x, int y) with parameters (x, y), the statements this.x = x and
			// this.y = y are written at index and index + 1.
			if (params.nonEmpty() && params.head.name.toString().equals(sym.name.toString())) {
				paramSym = params.head.sym;
				params = params.tail;
			} else {
				// Not correctly matching so attempt naive match
				for (JCVariableDecl decl : params) {
					if (decl.name.toString().equals(sym.name.toString())) {
						paramSym = decl.sym;
						break;
					}
				}
				if (paramSym == null) {
					continue;
				}
			}

			Label stmtLabel = writer.freshLabel();
			writer.addTuple(
				JavaTable.Stmts,
				stmtLabel,
				StatementKind.EXPRESSION_STATEMENT.ordinal(),
				parent,
				index++,
				enclosingCallable);
			treeUtil.writeFreshLocation(writer, locNode, stmtLabel);
			treeUtil.addNumLines(writer, stmtLabel, 0, 0);
			enclosingStatements.push(stmtLabel);

			Label assignLabel = writer.freshLabel();
			addExpressionRaw(assignLabel, ExpressionKind.AssignExpr, sym.type, stmtLabel, 0, locNode);
			Label fieldAccessLabel = writer.freshLabel();
			Label paramAccessLabel = writer.freshLabel();
			addExpressionRaw(fieldAccessLabel, ExpressionKind.VarAccess, sym.type, assignLabel, 0, locNode);
			addExpressionRaw(paramAccessLabel, ExpressionKind.VarAccess, sym.type, assignLabel, 1, locNode);
			Label thisAccessLabel = writer.freshLabel();
			// The implicit this qualifier is child -1 of the field access.
			addExpressionRaw(thisAccessLabel, ExpressionKind.ThisExpression, thistype, fieldAccessLabel, -1, locNode);

			Label fieldId = onDemand.getQualifiedVarKey(sym, thistype);
			writer.addTuple(JavaTable.VariableBinding, fieldAccessLabel, fieldId);
			
			Label paramId = onDemand.getVarKey(paramSym);
			writer.addTuple(JavaTable.VariableBinding, paramAccessLabel, paramId);

			enclosingStatements.pop();
		}
	}

	@Override
	public void visitDoLoop(JCDoWhileLoop that) {
		// Body at 0, condition at 1.
		addStatement(that.getStatement(), that);
		addExpr(skipParens(that.getCondition()), that, 1);
		super.visitDoLoop(that);
	}

	@Override
	public void visitWhileLoop(JCWhileLoop that) {
		// Condition at 0, body at 1.
		addExpr(skipParens(that.getCondition()), that, 0);
		addStatement(that.getStatement(), that, 1);
		super.visitWhileLoop(that);
	}

	@Override
	public void visitForLoop(JCForLoop that) {
		// {Initializer}
		List<JCStatement> initializers = that.getInitializer();
		// The initializers are either variable declarations sharing one type,
		// or a list of expression statements.
		if (!initializers.isEmpty()) {
			JCStatement firstInitializer = initializers.head;
			if (firstInitializer instanceof JCVariableDecl) {
				// When the first initializer is a declaration, every initializer is cast to one.
				JCVariableDecl firstDecl = (JCVariableDecl) firstInitializer;
				JCExpression typeaccess = firstDecl.vartype;
				// The following declarations share the type of the first one
				for (JCStatement decl : initializers.tail) {
					nonInitialDecls.add((JCVariableDecl) decl);
				}

				// Child indices under the loop: type access 0, declarations -1, -2, ..., condition
				// 1, body 2, updates 3, 4, ....
				Label thatKey = writer.localID(that);
				if (!isImplicitlyTyped(firstDecl)){
					addOptionalExpr(typeaccess, thatKey, 0);
				}
				// mark them as children of JCForLoop with index -1, -2, ...
				enclosingStatements.push(thatKey);
				int index = -1;
				for (JCStatement decl : initializers) {
					addVarDeclExpr((JCVariableDecl) decl, that, index--);
				}
				enclosingStatements.pop();
			} else {
				int index = -1;
				for (JCStatement exprStmt : initializers) {
					addExpr(((JCExpressionStatement) exprStmt).getExpression(), that, index--);
				}
			}
		}
		if (that.getCondition() != null) {
			addExpr(that.getCondition(), that, 1);
		}
		List<JCExpressionStatement> updates = that.getUpdate();
		int index = 3;
		for (JCExpressionStatement update : updates) {
			addExpr(update.getExpression(), that, index++);
		}
		addStatement(that.getStatement(), that, 2);
		super.visitForLoop(that);
	}

	@Override
	public void visitForeachLoop(JCEnhancedForLoop that) {
		// Variable at 0, its type at -1, iterable at 1, body at 2.
		addVarDeclExpr(that.getVariable(), that, 0);
		if (!isImplicitlyTyped(that.getVariable())){
			addOptionalExpr(that.getVariable().getType(), writer.localID(that), -1);
		}
		addExpr(that.getExpression(), that, 1);
		addStatement(that.getStatement(), that, 2);
		super.visitForeachLoop(that);
	}

	@Override
	public void visitLabelled(JCLabeledStatement that) {
		addStatement(that.getStatement(), that);
		if (that.getLabel() != null) {
			writer.addTuple(JavaTable.NameStrings, that.getLabel().toString(), "", writer.localID(that));
		} else {
			Label locId = treeUtil.writeFreshLocation(writer, that);
			log.error(DiagKind.SOURCE,locId,"Unknown label for statement: " + that);
		}
		super.visitLabelled(that);
	}

	@Override
	public void visitSwitch(JCSwitch that) {
		extractSwitch(that.getExpression(), that.getCases(), that);
		super.visitSwitch(that);
	}

	private void extractSwitch(JCExpression expr, List<JCCase> cases, JCTree parent) {
		// The selector is child -1. Cases and the statements of statement-style cases are numbered
		// as one run of siblings under the switch: case A: s1; s2; case B: s3 gives A = 0, s1 = 1,
		// s2 = 2, B = 3, s3 = 4.
		addExpr(skipParens(expr), parent, -1);
		int index = 0;
		for (JCCase c : cases) {
			addStatement(c, parent, index++);
			if (c.getCaseKind() == CaseKind.STATEMENT) {
				index = addStatementChildren(c.getStatements(), parent, index);
			}
		}
	}

	@Override
	public void visitCase(JCCase that) {
		if (that.getExpressions() != null) {
			addExprChildren(that.getExpressions(), that);
		}

		// A rule-style case has its body, expression or statement, at -1; its labels start at 0.
		if (that.getCaseKind() != CaseKind.STATEMENT) {
			if (that.getBody() instanceof JCExpression) {
				addExpr((JCExpression) that.getBody(), that, -1);
			} else {
			addStatement(that.getBody(), that, -1);
		}
		}
		super.visitCase(that);
	}

	@Override
	public void visitSwitchExpression(JCSwitchExpression that) {
		extractSwitch(that.getExpression(), that.getCases(), that);
		super.visitSwitchExpression(that);
	}

	@Override
	public void visitSynchronized(JCSynchronized that) {
		addExpr(skipParens(that.getExpression()), that, 0);
		addStatement(that.getBlock(), that, 1);
		super.visitSynchronized(that);
	}

	@Override
	public void visitTry(JCTry that) {
		// Try block at -1, finally at -2, resources at -3, -4, ..., catch clauses at 0, 1, ....
		addStatement(that.getBlock(), that, -1);
		if (that.getFinallyBlock() != null) {
			addStatement(that.getFinallyBlock(), that, -2);
		}
		int index = -3;
		for (JCTree child : that.getResources()) {
			if (child instanceof JCExpression) { // Expressions inside a try( ... ) resource
				addExpr((JCExpression) child, that, index--);
			} else { // a resource declaration statement
				// Resource declarations go through addStatementChildren, so they get the same
				// declaration-group handling as local declarations.
				addStatementChildren(List.of(child), that, index--);
			}
		}
		// catch clauses
		addStatementChildren(that.getCatches(), that);
		super.visitTry(that);
	}

	@Override
	public void visitCatch(JCCatch that) {
		// Parameter at 0, its type at -1, block at 1.
		addVarDeclExpr(that.getParameter(), that, 0);
		addOptionalExpr(that.getParameter().getType(), writer.localID(that), -1);
		addStatement(that.getBlock(), that, 1);
		super.visitCatch(that);
	}

	@Override
	public void visitIf(JCIf that) {
		addExpr(skipParens(that.getCondition()), that, 0);
		addStatement(that.getThenStatement(), that, 1);
		if (that.getElseStatement() != null) {
			addStatement(that.getElseStatement(), that, 2);
		}
		super.visitIf(that);
	}

	@Override
	public void visitSkip(JCSkip that) {
		// Empty statements have no facts of their own.
		super.visitSkip(that);
	}

	@Override
	public void visitExec(JCExpressionStatement that) {
		switch (StatementKind.fromJavac(that)) {
			case CONSTRUCTOR_INVOCATION : // fall-through
			case SUPER_CONSTRUCTOR_INVOCATION :
				// For this(...) and super(...) no expression is written for the invocation. Type
				// arguments (-2, -3, ...), qualifier (-1) and arguments (0, 1, ...) hang directly
				// off the statement, which also carries the constructor binding. Children are
				// traversed here rather than through super.visitExec.
				JCMethodInvocation mi = (JCMethodInvocation) that.getExpression();
				int index = -2;
				for (JCExpression tv : mi.getTypeArguments()) {
					addExpr(tv, that, index--);
					traverse(tv);
				}
				JCExpression qualifier = getQualifier(mi.getMethodSelect());
				if (qualifier != null) {
					addExpr(qualifier, that, -1);
					traverse(qualifier);
				}
				index = 0;
				for (JCExpression arg : mi.getArguments()) {
					addExpr(arg, that, index++);
					traverse(arg);
				}
				MethodSymbol binding = asMethodSymbol(mi.getMethodSelect());
				if (binding != null) {
					writer.addTuple(JavaTable.CallableBinding, writer.localID(that), onDemand.getMethodKey(binding));
				} else {
					Label locId = treeUtil.writeFreshLocation(writer, that);
					log.error(DiagKind.SOURCE,locId,"Unknown constructor invocation: " + that);
				}
				break;
			default :
				addExpr(that.getExpression(), that);
				super.visitExec(that);
		}
	}

	@Override
	public void visitBreak(JCBreak that) {
		if (that.getLabel() != null) {
			writer.addTuple(JavaTable.NameStrings, that.getLabel().toString(), "", writer.localID(that));
		}
		super.visitBreak(that);
	}

	@Override
	public void visitYield(JCYield that) {
		addExpr(that.getValue(), that);
		super.visitYield(that);
	}

	@Override
	public void visitContinue(JCContinue that) {
		if (that.getLabel() != null) {
			writer.addTuple(JavaTable.NameStrings, that.getLabel().toString(), "", writer.localID(that));
		}
		super.visitContinue(that);
	}

	@Override
	public void visitReturn(JCReturn that) {
		if (that.getExpression() != null) {
			addExpr(that.getExpression(), that);
		}
		super.visitReturn(that);
	}

	@Override
	public void visitThrow(JCThrow that) {
		addExpr(that.getExpression(), that);
		super.visitThrow(that);
	}

	@Override
	public void visitAssert(JCAssert that) {
		addExpr(that.getCondition(), that, 0);
		if (that.getDetail() != null) {
			addExpr(that.getDetail(), that, 1);
		}
		super.visitAssert(that);
	}

	////////////////////////////////////////////////////////////////////////////
	//
	// expressions
	//
	////////////////////////////////////////////////////////////////////////////

	@Override
	public void visitAnnotatedType(JCAnnotatedType that) {
		// Annotated types are handled in addExpr.
	}

	/**
	 * Adds annotation expressions for the given JCAnnotations.
	 *
	 * @param parentId the id of the annotated element.
	 * @param annotations a list of annotations on the element
	 * @param index the index of the first annotation expression
	 * @param delta the change of the index from one annotation to the next
	 * @see AnnotationContext
	 */
	private void addAnnotationsExpr(Label parentId, List<JCAnnotation> annotations, int index, int delta) {
		// Indices start at index and step by delta; from addExpr and visitTypeParameter that is
		// -2, -3, ....
		AnnotationContext context = new AnnotationContext(onDemand, parentId);
		for (JCAnnotation annotation : annotations) {
			Label typeId = onDemand.getTypeKey(annotation.type);
			Label annotationID = context.annotationKey(typeId);
			addExpressionRaw(
				annotationID,
				ExpressionKind.fromJavac(annotation, log, treeUtil, writer),
				annotation.type,
				context.parent(),
				index,
				annotation);
			index += delta;
		}
	}

	@Override
	public void visitAnnotation(JCAnnotation that) {
		// Annotations are extracted by addAnnotations.
	}

	/**
	 * Writes annotations to the trap file, sorted by type. Only annotations whose attribute is
	 * present in {@code annotationMirrors} are written.
	 *
	 * @param target the JVM label of the entity being annotated.
	 * @param annotations the list of annotations in the source code.
	 * @param annotationMirrors the list of resolved annotation mirrors in the javac symbol table.
	 */
	private void addAnnotations(
		Label target,
		List<JCAnnotation> annotations,
		List<? extends Attribute.Compound> annotationMirrors) {
		ArrayList<JCAnnotation> sortedAnnotations = sortAnnotations(annotations);
		for (JCAnnotation annotation : sortedAnnotations) {
			// Only annotations whose resolved attribute appears among the symbol's mirrors are
			// written.
			if (annotationMirrors.contains(annotation.attribute)) {
				addAnnotation(new AnnotationContext(onDemand, target), annotation);
			}
		}
	}

	/**
	 * Writes all the given annotations to the trap file, sorted by type.
	 *
	 * @param target the JVM label of the entity being annotated.
	 * @param annotations the list of annotations in the source code.
	 */
	private void addAnnotations(Label target, List<JCAnnotation> annotations) {
		ArrayList<JCAnnotation> sortedAnnotations = sortAnnotations(annotations);
		for (JCAnnotation annotation : sortedAnnotations) {
			addAnnotation(new AnnotationContext(onDemand, target), annotation);
		}
	}

	private static ArrayList<JCAnnotation> sortAnnotations(List<JCAnnotation> annotations) {
		ArrayList<JCAnnotation> sortedAnnotations = new ArrayList<>(annotations);
		// Stabilize ordering: annotations are sorted by their type name:
		Collections.sort(
			sortedAnnotations,
			new Comparator<JCAnnotation>() {
				@Override
				public int compare(JCAnnotation o1, JCAnnotation o2) {
					return o1.attribute.type.toString().compareTo(o2.attribute.type.toString());
				}
			});
		return sortedAnnotations;
	}

	/**
	 * Extract an annotation and related facts from the given context.
	 *
	 * @return the label of the annotation. The annotation is not a proper expression.
	 */
	protected Label addAnnotation(AnnotationContext context, JCAnnotation annotation) {
		Label annotationType = onDemand.getTypeKey(annotation.type.tsym);
		Label annotationID = context.annotationKey(annotationType);
		treeUtil.writeFreshLocation(writer, annotation, annotationID);
		int index = 0;
		for (JCExpression arg : annotation.getArguments()) {
			// Only name = value arguments with a simple name on the left are written, and the
			// index advances only for those.
			if(!(arg instanceof JCAssign)) continue;
			JCAssign assign = (JCAssign) arg;
			if(!(assign.lhs instanceof JCIdent)) continue;
			JCIdent ident = (JCIdent) assign.lhs;
			MethodSymbol sym = (MethodSymbol)ident.sym;
			if(sym == null) {
				Label locId = treeUtil.writeFreshLocation(writer, ident);
				log.error(DiagKind.SOURCE,locId,"Unknown symbol for annotation attribute " + ident.name);
				continue;
			}
			MethodType type = (MethodType)sym.type;
			Label methodID = onDemand.getMethodKey(sym);
			AnnotationContext subcontext = context.parameterContext(annotationType, methodID);
			Label exprID = addAnnotationValue(type.getReturnType(), assign.rhs, subcontext, index++);
			writer.addTuple(JavaTable.AnnotValue, annotationID, methodID, exprID);
		}
		return annotationID;
	}

	/**
	 * Extract an annotation attribute value from the given context. The values may be either plain
	 * Java expressions, or a nested annotation.
	 *
	 * @param type the type of the value; used as the type of an array initializer.
	 * @param expr the annotation value taken from the source code.
	 * @param context an object containing the id and the next location where we write the expression.
	 * @param index the index of the top-level expression.
	 * @return the label of the given expression or annotation.
	 */
	protected Label addAnnotationValue(Type type, JCExpression expr, AnnotationContext context, int index) {
		if (expr instanceof JCAnnotation) {
			return addAnnotation(context, (JCAnnotation) expr);
		} else if (expr instanceof JCNewArray && ((JCNewArray) expr).elemtype == null) {
			JCNewArray init = (JCNewArray) expr;
			// 1. write the initializer itself
			Label label = context.arrayKey();
			addExpressionRaw(label, ExpressionKind.ArrayInitializer, type, context.parent(), index, expr);
			// 2. write the contents of the initializer
			context = context.arrayContext(label);
			for (JCExpression child : init.elems) {
				addAnnotationValue(null, child, context, context.index());
				context = context.nextArrayContext();
			}
			return label;
		} else {
			// a standard non-annotation expression
			index = -1 - index;
			Label label = addExpr(expr, context.parent(), index);
			traverse(expr);
			return label;
		}
	}

	@Override
	public void visitConditional(JCConditional that) {
		addExpr(that.getCondition(), that, 0);
		addExpr(that.getTrueExpression(), that, 1);
		addExpr(that.getFalseExpression(), that, 2);
		super.visitConditional(that);
	}

	private static MethodSymbol asMethodSymbol(JCExpression e) {
		if (e instanceof JCIdent) {
			JCIdent ident = (JCIdent) e;
			if (ident.sym instanceof MethodSymbol) {
				return (MethodSymbol) ident.sym;
			}
		} else if (e instanceof JCFieldAccess) {
			JCFieldAccess access = (JCFieldAccess) e;
			if (access.sym instanceof MethodSymbol) {
				return (MethodSymbol) access.sym;
			}
		}
		return null;
	}

	private static JCExpression getQualifier(JCExpression e) {
		if (e instanceof JCFieldAccess) {
			JCFieldAccess access = (JCFieldAccess) e;
			return access.getExpression();
		} else {
			return null;
		}
	}

	@Override
	public void visitApply(JCMethodInvocation that) {
		// Type arguments take -2, -3, ..., the qualifier -1 and arguments 0, 1, .... super is not
		// called: only type arguments, qualifier and arguments are traversed, never the method
		// select itself.
		int childIndex = -2;
		for (JCExpression typeArg : that.getTypeArguments()) {
			addExpr(typeArg, that, childIndex--);
		}

		JCExpression methodSelect = that.getMethodSelect();
		JCExpression qualifier = getQualifier(methodSelect);
		if (qualifier != null) {
			addExpr(qualifier, that, -1);
		}

		MethodSymbol binding = asMethodSymbol(methodSelect);
		if (binding != null && methodSelect.type != null) {
			Label methodKey;
			// An unqualified call is bound against the owner type found by verifyBinding, a
			// qualified one against the qualifier's static type.
			if (qualifier == null) {
				binding = verifyBinding(binding); // Look the binding up through the owner's superclasses
				methodKey = onDemand.getMethodKey(binding, binding.owner.type);
			} else {
				methodKey = onDemand.getMethodKey(binding, qualifier.type);
			}
			writer.addTuple(JavaTable.CallableBinding, writer.localID(that), methodKey);
		} else if (binding == null) {
			Label locId = treeUtil.writeFreshLocation(writer, that);
			log.error(
				DiagnosticTrapWriter.DiagKind.SOURCE,
				locId,
				"Unknown method invocation of kind " + methodSelect.getKind() + ": " + that);
		} else {
			Label locId = treeUtil.writeFreshLocation(writer, that);
			log.error(
				DiagnosticTrapWriter.DiagKind.SOURCE,
				locId,
				"Unknown type for method invocation: " + binding);
		}
		addExprChildren(that.getArguments(), that);
		traverse(that.getTypeArguments());
		if (qualifier != null) {
			traverse(qualifier);
		}
		traverse(that.getArguments());
	}

	/**
	 * Determine the MethodBinding for an unqualified JCMethodInvocation by searching the members of
	 * the owner and its superclasses.
	 */
	private static MethodSymbol verifyBinding(MethodSymbol binding) {
		// Walks from the owner up the superclass chain and returns the first member equal to the
		// binding or having its type; if none matches, the binding itself. The walk ends when a
		// supertype has no element.
		for (Symbol owner = binding.owner;
		owner != null;
		owner = ((ClassType)owner.type).supertype_field.asElement()) {
			for (Symbol m : owner.type.asElement().members().getSymbols()) {
				if (m instanceof MethodSymbol &&
				(m.equals(binding) || m.type.equals(binding.type))) {
					return (MethodSymbol)m;
				}
			}
		}
		return binding;
	}

	@Override
	public void visitNewClass(JCNewClass that) {
		// Type arguments take -4, -5, ..., the class name -3, the outer instance -2 and arguments
		// 0, 1, .... The constructor is bound with the type of the class expression.
		int childIndex = -4;
		// Type arguments & enclosing expr go first.
		for (JCExpression typeArg : that.getTypeArguments()) {
			addExpr(typeArg, that, childIndex--);
		}
		addExpr(that.getIdentifier(), that, -3);
		if (that.getEnclosingExpression() != null) {
			addExpr(that.getEnclosingExpression(), that, -2);
		}
		addExprChildren(that.getArguments(), that);
		if (that.constructor instanceof MethodSymbol) {
			MethodSymbol binding = (MethodSymbol) that.constructor;
			Label constr = onDemand.getMethodKey(binding, that.clazz.type);
			writer.addTuple(JavaTable.CallableBinding, writer.localID(that), constr);
		} else {
			Label locId = treeUtil.writeFreshLocation(writer, that);
			log.error(DiagKind.SOURCE,locId,"Unexpected symbol for constructor: " + that);
		}
		super.visitNewClass(that);
	}

	@Override
	public void visitNewArray(JCNewArray that) {
		// The element type is absent for bare array initializers
		if (that.getType() != null) {
			// Element type at -1; dimensions at 0, 1, ....
			addExpr(that.getType(), that, -1);
		}
		if (that.getInitializers() != null) {
			JCTree parent = treeUtil.parentOf(that);
			Label parentOfInits = null;
			// A nested initializer was already written as ArrayInitializer under its own label by
			// its parent's element loop, so its elements hang off that label. Otherwise a separate
			// ArrayInitializer is written at -2 under the creation node. Elements take 0, 1, ....
			if (parent instanceof JCNewArray) {
				parentOfInits = writer.localID(that);
			} else {
				parentOfInits = writer.localID(that, "ArrayInit");
				addExpressionRaw(
					parentOfInits,
					ExpressionKind.ArrayInitializer,
					that.type,
					writer.localID(that),
					-2,
					that);
			}
			int i = 0;
			for (JCExpression init : that.getInitializers()) {
				if (init instanceof JCNewArray) {
					addExpressionRaw(writer.localID(init), ExpressionKind.ArrayInitializer, init.type, parentOfInits, i, init);
				} else {
					addExpr(init, parentOfInits, i);
				}
				i++;
			}
		}
		if (that.getDimensions() != null) {
			addExprChildren(that.getDimensions(), that);
		}
		super.visitNewArray(that);
	}

	@Override
	public void visitLambda(JCLambda that) {
		// The functional interface type is written as an implicit type access at -3 before the
		// stacks change, so it belongs to the surrounding callable and statement.
		emitImplicitTypeAccess(that.type, writer.localID(that), -3, that);
		writer.addTuple(
			JavaTable.LambdaKind,
			writer.localID(that),
			LambdaBodyKind.fromJavac(that.getBodyKind()).ordinal());
		// Null layers separate the lambda from the surrounding callable and statement. With the
		// synthetic method pushed on top, the three pops at the end undo the method first, then
		// the null layers.
		enclosingCallables.push(null);
		enclosingStatements.push(null);
		Label classId = emitImplicitClass(that);
		Label methodId = writer.freshLabel();
		Symbol.MethodSymbol functionalInterfaceMethod = determineFunctionalInterfaceMethod(that);
		Type returnType = onDemand.asMemberOf(functionalInterfaceMethod, that.type).getReturnType();
		emitImplicitMethod(that, classId, methodId, returnType);
		Label enclosingCallable = methodId;
		enclosingCallables.push(enclosingCallable);
		int index = 0;
		for (VariableTree paramTree : that.getParameters()) {
			if (paramTree instanceof JCVariableDecl) {
				JCVariableDecl param = (JCVariableDecl) paramTree;
				Label paramId = onDemand.getFunctionalExprParamKey(param.sym);
				Label paramTypeId = onDemand.getTypeKey(param.sym.type);
				writer.addTuple(JavaTable.Params, paramId, paramTypeId, index, methodId, paramId);
				writer.addTuple(JavaTable.ParamName, paramId, param.name.toString());
				treeUtil.writeKeyedLocation(writer, param, paramId);
				// Type accesses and annotations are written only for explicitly typed parameters.
				if (JCLambda.ParameterKind.EXPLICIT.equals(that.paramKind)) {
					addAnnotations(paramId, param.getModifiers().getAnnotations(), param.sym.getAnnotationMirrors());
					addOptionalExpr(param.getType(), paramId, 0);
					traverse(param.getType());
				}
				// Mark the rebuilt array parameter of a varargs method
				if ((param.sym.flags() & Flags.VARARGS) != 0) {
					if (index == that.getParameters().size() - 1) {
						writer.addTuple(JavaTable.IsVarargsParam,paramId);
					}
				}
				index++;
			} else {
				Label locId = treeUtil.writeFreshLocation(writer, that);
				log.error(
					DiagnosticTrapWriter.DiagKind.SOURCE,
					locId,
					"Unexpected tree type for lambda parameter: "
						+ (paramTree == null ? null : paramTree.getClass()));
			}
		}
		switch (that.getBodyKind()) {
			case EXPRESSION :
				if (that.getBody() instanceof JCExpression) {
					// An expression body is rewritten as a block holding one return statement,
					// both located at the body, so expression and block lambdas have the same
					// shape. The expression is child 0 of the return, and the return is its
					// enclosing statement.
					Label blockLabel = writer.freshLabel();
					// wrap the expression body in a block containing a return statement
					writer.addTuple(
						JavaTable.Stmts,
						blockLabel,
						StatementKind.BLOCK.ordinal(),
						enclosingCallable,
						0,
						enclosingCallable);
					enclosingStatements.push(blockLabel);
					treeUtil.writeFreshLocation(writer, blockLabel, that.getBody(), that.getBody());
					treeUtil.addNumLines(writer, blockLabel, that.getBody(), that.getBody());

					Label returnLabel = writer.freshLabel();
					writer.addTuple(
						JavaTable.Stmts,
						returnLabel,
						StatementKind.RETURN_STATEMENT.ordinal(),
						blockLabel,
						0,
						enclosingCallable);
					enclosingStatements.push(returnLabel);
					treeUtil.writeFreshLocation(writer, returnLabel, that.getBody(), that.getBody());
					treeUtil.addNumLines(writer, returnLabel, that.getBody(), that.getBody());
	
					addExpr((JCExpression) that.getBody(), returnLabel, 0);
					traverse(that.getBody());
					enclosingStatements.pop();
					enclosingStatements.pop();
				} else {
					Label locId = treeUtil.writeFreshLocation(writer, that);
					log.error(
						DiagnosticTrapWriter.DiagKind.SOURCE,
						locId,
						"Unexpected tree type for lambda body: "
							+ (that.getBody() == null ? null : that.getBody().getClass()));
				}
				break;
			case STATEMENT :
				addStatement(that.getBody(), enclosingCallable, 0);
				traverse(that.getBody());
				break;
		}
		enclosingCallables.pop();
		enclosingCallables.pop();
		enclosingStatements.pop();
	}

	@Override
	public void visitParens(JCParens that) {
		/*
		 * Parenthesised expressions are only syntactic, thus we do not output a tuple
		 * for them. See also addExpr.
		 */
		super.visitParens(that);
	}

	@Override
	public void visitAssign(JCAssign that) {
		addExpr(that.getVariable(), that, 0);
		addExpr(that.getExpression(), that, 1);
		super.visitAssign(that);
	}

	@Override
	public void visitAssignop(JCAssignOp that) {
		addExpr(that.getVariable(), that, 0);
		addExpr(that.getExpression(), that, 1);
		super.visitAssignop(that);
	}

	@Override
	public void visitUnary(JCUnary that) {
		// Synthesised null checks are skipped by addExpr and get no tuples of their own
		if(that.getTag() != JCTree.Tag.NULLCHK) {
			addExpr(that.getExpression(), that);
		}
		super.visitUnary(that);
	}

	@Override
	public void visitBinary(JCBinary that) {
		addExpr(that.getLeftOperand(), that, 0);
		addExpr(that.getRightOperand(), that, 1);
		super.visitBinary(that);
	}

	@Override
	public void visitTypeCast(JCTypeCast that) {
		addExpr((JCTree.JCExpression) that.getType(), that, 0);
		addExpr(that.getExpression(), that, 1);
		super.visitTypeCast(that);
	}

	@Override
	public void visitTypeTest(JCInstanceOf that) {
		if (that.pattern instanceof JCPattern && that.getPattern().hasTag(JCTree.Tag.BINDINGPATTERN)) {
			JCBindingPattern pattern = (JCBindingPattern) that.pattern;
			addVarDeclExpr(pattern, that.getExpression(), pattern.type, pattern.var.name, pattern.var.sym, that, 0);
			addOptionalExpr(that.getType(), writer.localID(that), 1);
		} else {
			addExpr(that.getExpression(), that, 0);
			if (that.getType() instanceof JCExpression) {
				addExpr((JCExpression) that.getType(), that, 1);
			} else {
				Label locId = treeUtil.writeFreshLocation(writer, that);
				log.error(
					DiagnosticTrapWriter.DiagKind.SOURCE,
						locId,
						"Unexpected tree type for 'instanceof' type "
							+ that.getType()
							+ ": "
							+ (that.getType() == null ? null : that.getType().getClass()));
			}
		}
		super.visitTypeTest(that);
	}

	// Binding patterns are extracted by visitTypeTest.
	@Override
	public void visitBindingPattern(JCBindingPattern that) {
	}

	@Override
	public void visitIndexed(JCArrayAccess that) {
		addExpr(that.getExpression(), that, 0);
		addExpr(that.getIndex(), that, 1);
		super.visitIndexed(that);
	}

	@Override
	public void visitSelect(JCFieldAccess that) {
		try {
			ExpressionKind kind = ExpressionKind.fromJavac(that, log, treeUtil, writer);
			switch (kind) {
				case VarAccess :
					// Qualified field access: expr.field
					addExpr(that.getExpression(), that, -1);
					// A qualified field is bound using the qualifier's type.
					if (that.sym instanceof VarSymbol) {
						Label varId = onDemand.getQualifiedVarKey((VarSymbol) that.sym, that.getExpression().type);
						writer.addTuple(JavaTable.VariableBinding, writer.localID(that), varId);
					} else {
						Label locId = treeUtil.writeFreshLocation(writer, that);
						log.error(DiagKind.SOURCE,locId,"Unexpected symbol " + that.sym + " for field access " + that);
					}
					break;
				case ThisExpression:
				case SuperAccess :
					// expression: <type>.super, <type>.this
					addExpr(that.getExpression(), that);
					break;
				case TypeLiteral:
					// expression: <type>.class
					addExpr(that.getExpression(), that);
					break;
				case TypeAccess : // Extract the qualifier unless it is a package
					// Package qualifiers get no expression.
					if( that.getExpression().type instanceof PackageType) {
						break;
					}
					addExpr(that.getExpression(), that,  -1);
					break;
				case PackageAccess :
				break;
				default :
					throw new CatastrophicError("Unexpected expression kind " + kind);
			}
		} catch (NestedError e) {
			Label locId = treeUtil.writeFreshLocation(writer, that);
			log.error(DiagKind.SOURCE,locId, e.getMessage() + " for field access " + that, e);
		}
		super.visitSelect(that);
	}

	@Override
	public void visitReference(JCMemberReference that) {
		emitImplicitTypeAccess(that.type, writer.localID(that), -3, that);			
		enclosingCallables.push(null);
		enclosingStatements.push(null);
		Label classId = emitImplicitClass(that);
		Label methodId = writer.freshLabel();
		Label enclosingCallable = methodId;
		enclosingCallables.push(enclosingCallable);
		JCExpression qualifier = that.getQualifierExpression();
		Type returnType = null;
		if (that.sym instanceof MethodSymbol) {
			MethodSymbol methodSym = (MethodSymbol) that.sym;
			Label memberRefKey = null;
			switch (that.getMode()) {
				case INVOKE : 
				// a method reference like obj::method
				memberRefKey = onDemand.getMethodKey(methodSym); 
				break;
				case NEW : // a constructor reference; bind it using the type of the qualifier
				memberRefKey = onDemand.getMethodKey(methodSym, qualifier.type);
				break;
				default :
					Label locId = treeUtil.writeFreshLocation(writer, that);
					log.error(
						DiagKind.SOURCE,
						locId,
						"Unexpected mode " + that.getMode() + " for member reference: " + that);
					break;
			}
			if (memberRefKey != null){
				// Array constructor references get no MemberRefBinding; their body is an array
				// creation instead.
				if (!ReferenceKind.ARRAY_CTOR.equals(that.kind)) {
					writer.addTuple(JavaTable.MemberRefBinding, writer.localID(that), memberRefKey);
				}
			} else {
				Label locId = treeUtil.writeFreshLocation(writer, that);
				log.error(DiagKind.SOURCE,locId,"Unknown member reference: " + that);
			}
			// add the desugared body of the member reference
			Label blockLabel = writer.freshLabel();
			writer.addTuple(
				JavaTable.Stmts,
				blockLabel,
				StatementKind.BLOCK.ordinal(),
				enclosingCallable,
				0,
				enclosingCallable);
			enclosingStatements.push(blockLabel);
			treeUtil.writeFreshLocation(writer, blockLabel, that, that);
			treeUtil.addNumLines(writer, blockLabel, that, that);
	
			Label returnLabel = writer.freshLabel();
			writer.addTuple(
				JavaTable.Stmts,
				returnLabel,
				StatementKind.RETURN_STATEMENT.ordinal(),
				blockLabel,
				0,
				enclosingCallable);
			enclosingStatements.push(returnLabel);
			treeUtil.writeFreshLocation(writer, returnLabel, that, that);
			treeUtil.addNumLines (writer, returnLabel, that, that);
			// the returned expression
			switch (that.kind) {
				case STATIC: 
				case SUPER: 
				case BOUND: 
				case UNBOUND: 
					returnType = methodSym.getReturnType();
					// For an unbound reference the receiver becomes implicit parameter 0 and the
					// method's own parameters start at 1. For String::length the synthetic method
					// is roughly (p0) -> p0.length().
					int paramsStartIdx = ReferenceKind.UNBOUND.equals(that.kind) ? 1 : 0;
					ArrayList<Pair<Label, Label>> paramIds = emitImplicitParams(methodId, methodSym.getParameters(), paramsStartIdx, that);
					// a call `o.m(a, ...)`
					Label methodAccessId = writer.freshLabel();
					addExpressionRaw(
						methodAccessId,
						ExpressionKind.MethodAccess,
						returnType,
						returnLabel,
						0,
						that);
					// type arguments of the method access
					if (that.getTypeArguments() != null) {
						int childIndex = -2;
						for (JCExpression typeArg : that.getTypeArguments()) {
							addExpr(typeArg, methodAccessId, childIndex--);
						}
						traverse(that.getTypeArguments());
					}
					if(ReferenceKind.UNBOUND.equals(that.kind)) {
						// the receiver is passed as the first parameter
						Pair<Label, Label> param0 = emitImplicitParam(methodId, onDemand.getTypeKey(qualifier.type), 0, that);
						emitImplicitVarAccess(methodAccessId, param0.fst(), param0.snd(), -1, that);
					} else {
						// the qualifier is the receiver of the call
						addExpr(qualifier, methodAccessId, -1);
						traverse(qualifier);
					}
					writer.addTuple(JavaTable.CallableBinding, methodAccessId, memberRefKey);
					// pass the parameters on as arguments
					int index = 0;
					for(Pair<Label, Label> parId : paramIds) {
						emitImplicitVarAccess(methodAccessId, parId.fst(), parId.snd(), index++, that);
					}
					break;
				// x::new forwards its parameters to a class instance creation, with the type
				// access at -3 and type arguments at -4, -5, ..., matching visitNewClass.
				case IMPLICIT_INNER : 
				case TOPLEVEL : // x::new
					returnType = qualifier.type;
					paramIds = emitImplicitParams(methodId, methodSym.getParameters(), 0, that);
					// emit the class instance creation
					Label cieId = writer.freshLabel();
					addExpressionRaw(
						cieId,
						ExpressionKind.ClassInstanceCreation,
						returnType,
						returnLabel,
						0,
						that);
					// type arguments of the class instance creation
					if (that.getTypeArguments() != null) {
						int childIndex = -4;
						for (JCExpression typeArg : that.getTypeArguments()) {
							addExpr(typeArg, cieId, childIndex--);
						}
						traverse(that.getTypeArguments());
					}
					addExpr(qualifier, cieId, -3);
					traverse(qualifier);
					// emit the constructor binding
					writer.addTuple(JavaTable.CallableBinding, cieId, memberRefKey);
					// pass the parameters on as arguments
					index = 0;
					for(Pair<Label, Label> parId : paramIds) {
						emitImplicitVarAccess(cieId, parId.fst(), parId.snd(), index++, that);
					}
					break;
				case ARRAY_CTOR : // e.g. Foo[]::new
					returnType = qualifier.type;
					// Foo[]::new takes one int parameter, passed on as dimension 0 of the array
					// creation.
					Pair<Label, Label> dimParam = emitImplicitParam(methodId, onDemand.getIntTypeKey(), 0, that);
					Label aceId = writer.freshLabel();
					addExpressionRaw(
						aceId,
						ExpressionKind.ArrayCreation,
						returnType,
						returnLabel,
						0,
						that);
					emitImplicitVarAccess(aceId, dimParam.fst(), dimParam.snd(), 0, that);
					break;
				default :
					Label locId = treeUtil.writeFreshLocation(writer, that);
					log.error(DiagKind.SOURCE,locId,"Unexpected kind " + that.kind + " for member reference: " + that);
					break;
			}
			enclosingStatements.pop(); // returnLabel
			enclosingStatements.pop(); // blockLabel
		} else {
			Label locId = treeUtil.writeFreshLocation(writer, that);
			log.error(
				DiagKind.SOURCE,
				locId,
				"Unexpected symbol for member reference: "
					+ (that.sym == null ? null : that.sym.getClass()));
		}
		// Written after the body so that the return type found above is used. When the symbol was
		// not a method it stays null, and emitImplicitMethod falls back to the interface method's
		// return type.
		emitImplicitMethod(that, classId, methodId, returnType);
		enclosingCallables.pop(); // methodId
		enclosingCallables.pop(); // null callable
		enclosingStatements.pop(); // null statement
	}

	@Override
	public void visitIdent(JCIdent that) {
		try {
			ExpressionKind kind = ExpressionKind.fromJavac(that, log, treeUtil, writer);
			switch (kind) {
				case VarAccess :
					if (that.sym instanceof VarSymbol) {
						Label varId = onDemand.getVarKey((VarSymbol) that.sym);
						writer.addTuple(JavaTable.VariableBinding, writer.localID(that), varId);
					} else {
						Label locId = treeUtil.writeFreshLocation(writer, that);
						log.error(DiagKind.SOURCE,locId,"Unexpected symbol " + that.sym + " for variable access " + that);
					}
					break;
				case ThisExpression:
				case SuperAccess :
				case TypeAccess :
				case PackageAccess :
				break;
				default :
					throw new CatastrophicError("Unexpected expression kind " + kind);
			}
		} catch (NestedError e) {
			Label locId = treeUtil.writeFreshLocation(writer, that);
			log.error(DiagKind.SOURCE,locId,e.getMessage() + " for identifier " + that, e);
		}
		super.visitIdent(that);
	}

	@Override
	public void visitTypeApply(JCTypeApply that) {
		// A parameterized type like Map<V1,V2>
		if (that.getType() instanceof JCFieldAccess) {
			JCFieldAccess access = (JCFieldAccess) that.getType();
			if (! (access.getExpression().type instanceof PackageType)) {
				addExpr(access.getExpression(), that, -1);
				traverse(access.getExpression());
			}
		}
		addExprChildren(that.getTypeArguments(), that, 0);
		traverse(that.getTypeArguments());
	}

	@Override
	public void visitTypeArray(JCArrayTypeTree that) {
		addExpr((JCTree.JCExpression) that.getType(), that, 0);
		super.visitTypeArray(that);
	}

	@Override
	public void visitTypeParameter(JCTypeParameter that) {
		// Put the annotations on the type of a type parameter because there is no
		// element to attach them to.
		Label typeId = onDemand.getTypeKey(that.type);
		addAnnotations(typeId, that.getAnnotations());
		addAnnotationsExpr(typeId, that.getAnnotations(), -2, -1);
		// Bounds take 0, 1, ... under the type parameter's type.
		if (that.type != null ) {
			addExprChildren(that.getBounds(), typeId, 0);
		}
		super.visitTypeParameter(that);
	}

	@Override
	public void visitWildcard(JCWildcard that) {
		// only add a child if the wildcard has a bound
		int index = that.getKind() == Tree.Kind.EXTENDS_WILDCARD ? 0 : 1;
		if (that.getBound() != null) {
			if (that.getBound() instanceof JCExpression) {
				addExpr((JCExpression) that.getBound(), that, index);
			} else {
				Label locId = treeUtil.writeFreshLocation(writer, that);
				log.error(
					DiagnosticTrapWriter.DiagKind.SOURCE,
					locId,
					"Unexpected tree type for wildcard bound "
						+ that
						+ ": "
						+ (that.getBound() == null ? null : that.getBound().getClass()));
			}
		}
		super.visitWildcard(that);
	}

	// JCTypeUnion
	@Override
	public void visitTypeUnion(JCTypeUnion that) {
		addExprChildren(that.alternatives, that);
		super.visitTypeUnion(that);	
	}

	// JCTypeIntersection
	@Override
	public void visitTypeIntersection(JCTypeIntersection that) {
		addExprChildren(that.getBounds(), that);
		super.visitTypeIntersection(that);	
	}

	@Override
	public void visitLiteral(JCLiteral that) {
		String valueString = treeUtil.sourceText(that);
		Object value = that.getValue();
		// Source text and value.toString() are stored. The null literal has a null value and
		// writes nothing; any other literal without a value is reported.
		if (value != null) {
			writer.addTuple(JavaTable.NameStrings, valueString, value.toString(), writer.localID(that));
		} else if (that.getKind() != Tree.Kind.NULL_LITERAL) {
			Label locId = treeUtil.writeFreshLocation(writer, that);
			log.error(DiagKind.SOURCE,locId,"Unknown literal value: " + that);
		}
		super.visitLiteral(that);
	}

	private void emitImplicitTypeAccess(Type type, Label parent, int index, final JCFunctionalExpression locationNode) {
		Label typeAccessId = writer.freshLabel();
		addExpressionRaw(
			typeAccessId,
			ExpressionKind.TypeAccess,
			type,
			parent,
			index,
			locationNode);
		// Type arguments nest as children 0, 1, ...: Function<String, Integer> gives one access at
		// index with two children.
		int subIndex=0;
		for (Type typeArg : type.getTypeArguments()) {
			emitImplicitTypeAccess(typeArg, typeAccessId, subIndex++, locationNode);
		}
	}

	/**
	 * Emit an anonymous class implementing the functional interface of the given expression, with a
	 * default constructor, and return its JVM label.
	 *
	 * @param that the functional expression being extracted.
	 */
	private Label emitImplicitClass(JCFunctionalExpression that) {
		Label classId = writer.freshLabel();
		Label packageId = onDemand.getPackageKey(that.type.asElement().packge());
		// name is "", so we use the class label as the class key.
		writer.addTuple(JavaTable.Classes, classId, "", packageId, classId);
		treeUtil.writeFreshLocation(writer, that, classId);

		writer.addTuple(JavaTable.ImplInterface, classId, onDemand.getTypeKey(that.type));
		writer.addTuple(JavaTable.IsAnonymClass, classId, writer.localID(that));
		JCClassDecl enclosingClass = treeUtil.enclosingClassOf(that);
		writer.addTuple(JavaTable.EnclInReftype, classId, onDemand.getClassKey(enclosingClass.sym));

		// The synthetic class gets a default constructor "()" returning void, and the functional
		// expression itself is bound to it as the constructor call.
		Label constrId = writer.freshLabel();
		writer.addTuple(JavaTable.Constrs, constrId, "", "()", onDemand.getVoidTypeLabel(), classId, constrId);
		treeUtil.writeFreshLocation(writer, that, constrId);
		writer.addTuple(JavaTable.IsDefConstr, constrId);
		writer.addTuple(JavaTable.CallableBinding, writer.localID(that), constrId);
		onDemand.extractClassLater((ClassType) that.type, true);

		return classId;
	}

	/**
	 * Emit a method declaration for a functional expression. The emitted
	 * method implements the abstract method in the interface.
	 *
	 * @param that the functional expression to be extracted.
	 * @param classId the containing anonymous class label.
	 * @param methodId the method label.
	 * @param returnType the return type for the method; this is needed when the return type for the
	 *     method contains type parameters.
	 */
	private void emitImplicitMethod(
		JCFunctionalExpression that,
		Label classId,
		Label methodId,
		Type returnType) {
		MethodSymbol method = determineFunctionalInterfaceMethod(that);
		// If no interface method is found, no method tuple is written.
		if (method != null) {
			String name = method.name.toString();
			Type.MethodType bound = onDemand.methodType(method);
			MethodSymbol asMemberOf = onDemand.asMemberOf(method, that.type);
			String signature =
				onDemand.computeCallableSignature(name, onDemand.rawType(asMemberOf.type));
			Label returnTypeId =
				onDemand.getTypeKey(returnType == null ? bound.getReturnType() : returnType);
			writer.addTuple(JavaTable.Methods, methodId, name, signature, returnTypeId, classId, methodId);
			treeUtil.writeFreshLocation(writer, that, methodId);
		}
	}

	/**
	 * Return the method symbol for the method implemented by the given functional expression, or
	 * null if none was found.
	 *
	 * @param that the functional expression to extract.
	 */
	private MethodSymbol determineFunctionalInterfaceMethod(JCFunctionalExpression that) {
		ArrayList<Type> interfaces = new ArrayList<>();
		findAllSuperInterfaces(that.type.tsym.type, interfaces);

		for (Type t : interfaces) {
			Scope members = t.asElement().members();
			if (members == null) continue;

			for (Symbol m : members.getSymbols()) {
				if (m instanceof MethodSymbol) {
					MethodSymbol methodSym = (MethodSymbol) m;
					boolean synthetic = (m.flags() & Flags.SYNTHETIC) != 0;
					if (!methodSym.isDefault() && !methodSym.isStatic() && !synthetic) {
						String signature = onDemand.computeCallableSignature(methodSym.name.toString(), onDemand.methodType(methodSym));
						String retType = methodSym.getReturnType().toString();
						// Abstract redeclarations of Object methods do not count, so Comparator's
						// equals, "boolean equals(java.lang.Object)", is skipped. The first
						// remaining match in search order wins: the type itself, then its
						// superinterfaces depth first.
						if (!OBJECT_METHODS.contains(retType + " " + signature)) {
							if (methodSym.owner.type instanceof ClassType) {
								onDemand.extractClassLater((ClassType) methodSym.owner.type, true);
							}
							return methodSym;
						}
					}
				}
			}
		}
		return null;
	}

	/** Finds all the super interfaces of this type, and adds them to the given list. */
	private void findAllSuperInterfaces(Type type, ArrayList<Type> superInterfaces) {
		// Stops at non-interfaces. Interfaces are added before their supertypes, depth first, and
		// one reached twice appears twice.
		if (!type.isInterface()) {
			return;
		}
		superInterfaces.add(type);
		if (type instanceof ClassType) {
			ClassType classType = (ClassType) type;
			if (classType.supertype_field != null) {
				findAllSuperInterfaces(classType.supertype_field, superInterfaces);
			}
			if (classType.interfaces_field != null) {
				for (Type u : classType.interfaces_field) {
					findAllSuperInterfaces(u, superInterfaces);
				}
			}
		}
	}

	/**
	 * Emit a variable access for a variable with parent synthesized in {@link #emitImplicitMethod}.
	 *
	 * @param parentId The parent AST node label identifier.
	 * @param varId The variable AST node that is accessed label identifier.
	 * @param varTypeId The variable access type.
	 * @param index The tree traversal index to the subexpression.
	 * @param locationNode The node that provides source location information.
	 */
	private void emitImplicitVarAccess(
		Label parentId,
		Label varId,
		Label varTypeId,
		int index,
		JCTree locationNode) {
		Label varAccessId = writer.freshLabel();
		addExpressionRaw(
			varAccessId,
			ExpressionKind.VarAccess,
			varTypeId,
			parentId,
			index,
			locationNode,
			0);
		writer.addTuple(JavaTable.VariableBinding, varAccessId, varId);
	}

	/**
	 * Emits param definitions with parent synthesized in {@link #emitImplicitMethod}.
	 *
	 * @param methodId The method AST node label identifier.
	 * @param params The parameters to be bound to the method.
	 * @param index The tree traversal index to the subexpression.
	 * @param that The location node to be used
	 */
	private ArrayList<Pair<Label, Label>> emitImplicitParams(
		Label methodId,
		List<VarSymbol> params,
		int index,
		JCMemberReference that) {
		// Parameters are numbered from index upward. Each pair holds the parameter label and its
		// type label, used for the forwarding accesses.
		ArrayList<Pair<Label, Label>> paramIds = new ArrayList<>();
		for (VarSymbol param : params) {
			Label paramId = writer.freshLabel();
			Label paramTypeId = onDemand.getTypeKey(param.type);
			writer.addTuple(JavaTable.Params, paramId, paramTypeId, index, methodId, paramId);
			writer.addTuple(JavaTable.ParamName, paramId, param.name.toString());
			treeUtil.writeFreshLocation(writer, paramId, that, that);
			if ((param.flags() & Flags.VARARGS) != 0) {
				if (index == params.size() - 1) {
					writer.addTuple(JavaTable.IsVarargsParam,paramId);
				}
			}
			++index;
			paramIds.add(new Pair<>(paramId,paramTypeId));
		}		
		return paramIds;
	}

	/**
	 * Emits single param definition with parent synthesized in {@link #emitImplicitMethod}.
	 *
	 * @param methodId The method AST node label identifier.
	 * @param paramTypeId The parameter type.
	 * @param index The tree traversal index to the subexpression.
	 * @param that The location node to be used
	 */	
	private Pair<Label, Label> emitImplicitParam(Label methodId, Label paramTypeId, int index, JCMemberReference that) {
		// Unlike emitImplicitParams, no ParamName tuple is written for this parameter.
		Label paramId = writer.freshLabel();
		writer.addTuple(
			JavaTable.Params,
			paramId,
			paramTypeId,
			index,
			methodId,
			paramId);
		treeUtil.writeFreshLocation(writer, paramId, that, that);
		return new Pair<>(paramId,paramTypeId);
	}

	@Override
	public void visitErroneous(JCErroneous that) {
		// Erroneous nodes are reported, and traversal continues into them.
		Label locId = treeUtil.writeFreshLocation(writer, that);
		log.error(
			DiagnosticTrapWriter.DiagKind.SOURCE,locId,"Erroneous node in tree: " + that);
		super.visitErroneous(that);
	}

	@Override
	public void visitLetExpr(LetExpr that) {
		Label locId = treeUtil.writeFreshLocation(writer, that);
		log.error(DiagKind.SOURCE,locId,"Let expression in tree: " + that);
		super.visitLetExpr(that);
	}

	/**
	 * Logs a standard message when processing an AST node producing an error.
	 * Writes the source location for the location node in the {@code compilationUnit}.
	 * @param node {@code JCTree} node that produced the exception.
	 * @param e Exception to be logged.
	 * @param element Short description of the AST element being traversed
	 */
	public void logException(JCTree node,Exception e,String element){
		// Diagnostics carry both a location string and a fresh location label for the failing
		// node.
		String locStr = treeUtil.getLocationString(compilationUnit, node);
		Label locId = treeUtil.writeFreshLocation(writer, node);
		log.error(DiagKind.SOURCE,locId,"Failed to traverse "+element+" at " + locStr, e);
	}
}
