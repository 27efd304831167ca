/*
 * An immutable source range of file, start line and column, and end line and column, with equality
 * and hashing over all five fields. forTextStartingAt works out the end position by counting
 * newlines in a segment's text, and withEndFrom joins the start of one range to the end of
 * another.
 */
package com.valronix.dotnet.asp;

public final class AspLocation {
  public static AspLocation forTextStartingAt(
      String text, String fileName, int startLine, int startColumn) {
    // if the last character is a newline character, we replace it with an underscore to ensure
    // that the location does not extend to the beginning of the next line.
    if (text.charAt(text.length() - 1) == '\n') {
      text = text.substring(0, text.length() - 1) + "_";
    }
    int endLine, endColumn;

    if (text.indexOf('\n') >= 0) {
      int idx = text.indexOf('\n');
      endLine = startLine;
      while (idx >= 0) {
        ++endLine;
        idx = text.indexOf('\n', idx + 1);
      }
      // On a later line the end column is the count of characters after the last newline, with no
      // offset from startColumn.
      endColumn = text.length() - text.lastIndexOf('\n') - 1;
    } else {
      endLine = startLine;
      endColumn = startColumn + text.length() - 1;
    }

    return new AspLocation(fileName, startLine, startColumn, endLine, endColumn);
  }

  public final int endColumn, endLine;
  public final String fileName;
  public final int startColumn, startLine;

  public AspLocation(
      String fileName, int startLine, int startColumn, int endLine, int endColumn) {
    this.fileName = fileName;
    this.startLine = startLine;
    this.startColumn = startColumn;
    this.endLine = endLine;
    this.endColumn = endColumn;
  }

  @Override
  public boolean equals(Object other) {
    if (!(other instanceof AspLocation)) {
      return false;
    }
    AspLocation otherLoc = (AspLocation) other;
    if (!this.fileName.equals(otherLoc.fileName)) {
      return false;
    }
    if (this.startLine != otherLoc.startLine) {
      return false;
    }
    if (this.startColumn != otherLoc.startColumn) {
      return false;
    }
    if (this.endLine != otherLoc.endLine) {
      return false;
    }
    if (this.endColumn != otherLoc.endColumn) {
      return false;
    }
    return true;
  }

  @Override
  public int hashCode() {
    // Combines the same five fields that equals compares, so equal locations always hash alike.
    int result = 17;
    result = result * 13 + fileName.hashCode();
    result = result * 13 + startLine;
    result = result * 13 + startColumn;
    result = result * 13 + endLine;
    result = result * 13 + endColumn;
    return result;
  }

  @Override
  public String toString() {
    return fileName + ":" + startLine + ":" + startColumn + ":" + endLine + ":" + endColumn;
  }

  /**
   * Keeps this location's file and start and takes only the end line and column from the argument.
   */
  public AspLocation withEndFrom(AspLocation location) {
    return new AspLocation(
        fileName, startLine, startColumn, location.endLine, location.endColumn);
  }
}
