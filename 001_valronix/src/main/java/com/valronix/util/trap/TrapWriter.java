package com.valronix.util.trap;

import com.valronix.util.exception.CatastrophicError;
import com.valronix.util.exception.ResourceError;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

/**
 * Writes a plain text TRAP file: one tuple a line, {@code name(value, value, ...)}, with labels as
 * {@code #n}, strings in double quotes (a quote in them doubled) and numbers bare.
 */
public class TrapWriter {
  /** A relation that tuples are written to. */
  public interface Table {
    String getName();

    int getArity();

    /** Whether {@code values} may form a tuple of this table. */
    boolean validate(Object... values);
  }

  /** A label that names an entity within one TRAP file. */
  public static final class Label {
    private final int id;

    private Label(int id) {
      this.id = id;
    }

    @Override
    public String toString() {
      return "#" + id;
    }
  }

  private final Writer out;
  private int nextId = 1;
  private final Map<File, Label> fileLabels = new HashMap<>();
  private final Map<Object, Map<String, Label>> localIds = new IdentityHashMap<>();
  private final Map<String, Label> globalIds = new HashMap<>();

  public TrapWriter(Path trapFile) {
    try {
      Files.createDirectories(trapFile.toAbsolutePath().getParent());
      this.out = Files.newBufferedWriter(trapFile, StandardCharsets.UTF_8);
    } catch (IOException e) {
      throw new ResourceError("Could not create TRAP file " + trapFile, e);
    }
  }

  public TrapWriter(Writer out) {
    this.out = out instanceof BufferedWriter ? out : new BufferedWriter(out);
  }

  public Label freshLabel() {
    return new Label(nextId++);
  }

  /** The label of {@code node}, the same for every call with the same node. */
  public Label localID(Object node) {
    return localID(node, "");
  }

  /** The label of {@code node} in the role {@code role}, the same for every such call. */
  public Label localID(Object node, String role) {
    return localIds.computeIfAbsent(node, n -> new HashMap<>()).computeIfAbsent(role, r -> freshLabel());
  }

  /**
   * The label of the entity named {@code key}, the same for every call with that key; the line
   * {@code #n=@"key"} that names it across TRAP files is written the first time.
   */
  public Label globalID(String key) {
    Label label = globalIds.get(key);
    if (label == null) {
      label = freshLabel();
      globalIds.put(key, label);
      write(label + "=@\"" + key.replace("\"", "\"\"") + "\"\n");
    }
    return label;
  }

  /** Whether {@link #globalID} has named {@code key} in this file. */
  public boolean hasGlobalID(String key) {
    return globalIds.containsKey(key);
  }

  /** The label of {@code file}; its {@code files} tuple is written the first time. */
  public Label populateFile(File file) {
    File absolute = file.getAbsoluteFile();
    Label label = fileLabels.get(absolute);
    if (label == null) {
      label = freshLabel();
      fileLabels.put(absolute, label);
      writeTuple("files", label, absolute.getPath());
    }
    return label;
  }

  /** A new label for the given range of the file; the caller writes its location tuple. */
  public Label location(Label fileLabel, int startLine, int startColumn, int endLine, int endColumn) {
    return freshLabel();
  }

  /** Writes a tuple of {@code table}, whose arity and rules the values must meet. */
  public void addTuple(Table table, Object... values) {
    if (values.length != table.getArity()) {
      throw new CatastrophicError("Table " + table.getName() + " takes " + table.getArity()
          + " values, but " + values.length + " were given.");
    }
    if (!table.validate(values)) {
      throw new CatastrophicError("Invalid tuple for table " + table.getName() + ".");
    }
    writeTuple(table.getName(), values);
  }

  private void writeTuple(String name, Object... values) {
    StringBuilder sb = new StringBuilder(name).append('(');
    for (int i = 0; i < values.length; i++) {
      if (i > 0) sb.append(", ");
      Object v = values[i];
      if (v instanceof Label || v instanceof Number) {
        sb.append(v);
      } else if (v instanceof Boolean) {
        sb.append((Boolean) v ? 1 : 0);
      } else if (v == null) {
        throw new CatastrophicError("Null value in a tuple of " + name + ".");
      } else {
        sb.append('"').append(v.toString().replace("\"", "\"\"")).append('"');
      }
    }
    sb.append(")\n");
    write(sb.toString());
  }

  private void write(String line) {
    try {
      out.write(line);
    } catch (IOException e) {
      throw new ResourceError("Could not write TRAP tuple: " + e, e);
    }
  }

  public void close() {
    try {
      out.close();
    } catch (IOException e) {
      throw new ResourceError("Could not close TRAP file: " + e, e);
    }
  }
}
