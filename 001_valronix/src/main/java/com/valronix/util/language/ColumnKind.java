package com.valronix.util.language;

import com.valronix.util.data.Option;

/**
 * What a column number in a location counts.
 */
public enum ColumnKind {
  UTF_8_CODE_UNITS("utf8"),
  UTF_16_CODE_UNITS("utf16"),
  UNICODE_CODE_POINTS("utf32"),
  BYTES_IN_ORIGINAL_ENCODING("bytes");

  private final String id;

  private ColumnKind(String id) {
    this.id = id;
  }

  /** The id that names this kind in files. */
  public String getId() {
    return id;
  }

  /** The kind whose id is {@code id}, or none. */
  public static Option<ColumnKind> fromId(String id) {
    for (ColumnKind kind : values()) {
      if (kind.id.equals(id)) {
        return Option.some(kind);
      }
    }
    return Option.none();
  }
}
