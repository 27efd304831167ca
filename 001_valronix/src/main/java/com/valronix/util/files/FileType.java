package com.valronix.util.files;

import java.util.Arrays;
import java.util.List;

/**
 * The kinds of source file, each with its file extensions (with the dot).
 */
public enum FileType {
  NONE(),
  JAVA(".java"),
  C(".c"),
  CPP(".cpp", ".cc", ".cxx", ".c++", ".h", ".hpp", ".hh", ".hxx"),
  CSHARP(".cs"),
  PYTHON(".py"),
  JAVASCRIPT(".js", ".jsx", ".mjs", ".cjs", ".ts", ".tsx"),
  HTML(".html", ".htm", ".xhtml"),
  JSON(".json");

  private final List<String> extensions;

  private FileType(String... extensions) {
    this.extensions = Arrays.asList(extensions);
  }

  public List<String> getExtensions() {
    return extensions;
  }

  /** The type with {@code extension} (with or without its dot, any case), or NONE. */
  public static FileType fromExtension(String extension) {
    String wanted = (extension.startsWith(".") ? extension : "." + extension).toLowerCase();
    for (FileType type : values()) {
      if (type.extensions.contains(wanted)) {
        return type;
      }
    }
    return NONE;
  }
}
