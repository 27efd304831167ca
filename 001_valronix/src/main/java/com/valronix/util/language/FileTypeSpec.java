package com.valronix.util.language;

import java.util.Collections;
import java.util.List;

/**
 * A file type that a language pack declares: its name, display name and file extensions.
 */
public class FileTypeSpec {
  private final String name;
  private final String displayName;
  private final List<String> extensions;

  public FileTypeSpec(String name, String displayName, List<String> extensions) {
    this.name = name;
    this.displayName = displayName;
    this.extensions = extensions == null ? Collections.emptyList() : extensions;
  }

  public String getName() {
    return name;
  }

  public String getDisplayName() {
    return displayName;
  }

  public List<String> getExtensions() {
    return extensions;
  }
}
