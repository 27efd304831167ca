package com.valronix.util.ql;

/**
 * Paths to QL libraries and schemes.
 */
public class QlPath {
  /** Where a path is looked up. */
  public enum PathKind {
    WORKSPACE,
    PLUGIN
  }

  /** A path and the kind of place it is looked up in. */
  public static class Path {
    private String path;
    private PathKind kind;

    public String getPath() {
      return path;
    }

    public void setPath(String path) {
      this.path = path;
    }

    public PathKind getKind() {
      return kind;
    }

    public void setKind(PathKind kind) {
      this.kind = kind;
    }

    @Override
    public String toString() {
      return kind + ":" + path;
    }
  }
}
