/*
 * A semantic version major.minor.patch, with an optional pre-release after '-' and build metadata
 * after '+'. Parsing in the lenient form also accepts "11" or "11.0", missing parts being 0.
 */
package com.valronix.util.version;

import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class SemanticVersion {
  private static final Pattern FORMAT =
      Pattern.compile("v?(\\d+)(?:\\.(\\d+))?(?:\\.(\\d+))?(?:-([0-9A-Za-z.-]+))?(?:\\+[0-9A-Za-z.-]+)?");

  private final int major;
  private final int minor;
  private final int patch;
  private final String preRelease;

  private SemanticVersion(int major, int minor, int patch, String preRelease) {
    this.major = major;
    this.minor = minor;
    this.patch = patch;
    this.preRelease = preRelease;
  }

  public static SemanticVersion create(int major, int minor, int patch) {
    return new SemanticVersion(major, minor, patch, null);
  }

  /** Parses {@code text} leniently; empty when it is null or not a version. */
  public static Optional<SemanticVersion> parse(String text) {
    try {
      return text == null ? Optional.empty() : Optional.of(parseOrThrow(text, true));
    } catch (SemanticVersionFormatException e) {
      return Optional.empty();
    }
  }

  /**
   * Parses {@code text}; with {@code lenient} false all three of major, minor and patch must be
   * given.
   */
  public static SemanticVersion parseOrThrow(String text, boolean lenient)
      throws SemanticVersionFormatException {
    Matcher m = FORMAT.matcher(text.trim());
    if (!m.matches() || (!lenient && m.group(3) == null)) {
      throw new SemanticVersionFormatException("'" + text + "' is not a semantic version.");
    }
    try {
      return new SemanticVersion(
          Integer.parseInt(m.group(1)),
          m.group(2) == null ? 0 : Integer.parseInt(m.group(2)),
          m.group(3) == null ? 0 : Integer.parseInt(m.group(3)),
          m.group(4));
    } catch (NumberFormatException e) {
      throw new SemanticVersionFormatException("'" + text + "' has a part out of range.");
    }
  }

  public int getMajor() {
    return major;
  }

  /**
   * Compares major, minor and patch, then a version with a pre-release sorts before the one
   * without. {@code ignoredTrailingParts} (0 to 3) leaves that many of patch, minor and major out
   * of the comparison, and the pre-release with them.
   */
  public int compareTo(SemanticVersion other, int ignoredTrailingParts) {
    int[] mine = {major, minor, patch};
    int[] theirs = {other.major, other.minor, other.patch};
    for (int i = 0; i < 3 - ignoredTrailingParts; i++) {
      if (mine[i] != theirs[i]) {
        return Integer.compare(mine[i], theirs[i]);
      }
    }
    if (ignoredTrailingParts > 0 || equalStrings(preRelease, other.preRelease)) {
      return 0;
    }
    if (preRelease == null || other.preRelease == null) {
      return preRelease == null ? 1 : -1;
    }
    return preRelease.compareTo(other.preRelease);
  }

  private static boolean equalStrings(String a, String b) {
    return a == null ? b == null : a.equals(b);
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof SemanticVersion && compareTo((SemanticVersion) o, 0) == 0;
  }

  @Override
  public int hashCode() {
    return (major * 31 + minor) * 31 + patch;
  }

  @Override
  public String toString() {
    return major + "." + minor + "." + patch + (preRelease == null ? "" : "-" + preRelease);
  }
}
