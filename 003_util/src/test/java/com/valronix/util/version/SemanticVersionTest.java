/*
 * Traces parsing in strict and lenient modes, and ordering by parts, by pre-release and with
 * ignored trailing parts.
 */
package com.valronix.util.version;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Optional;

import org.junit.jupiter.api.Test;

public class SemanticVersionTest {
  @Test
  public void strictParsingNeedsThreePartsAndLenientFillsZeros() throws Exception {
    assertEquals(SemanticVersion.create(2, 3, 4), SemanticVersion.parseOrThrow("v2.3.4", false));
    // Strict parsing needs the patch group, which "2.3" lacks. "latest" fails the pattern itself,
    // so lenient mode does not help it.
    assertThrows(SemanticVersionFormatException.class, () -> SemanticVersion.parseOrThrow("2.3", false));
    assertThrows(SemanticVersionFormatException.class, () -> SemanticVersion.parseOrThrow("latest", true));
    assertEquals(Optional.of(SemanticVersion.create(11, 0, 0)), SemanticVersion.parse("11"));
    // "1.x" fails the pattern, so the lenient parse turns the exception into an empty Optional.
    assertEquals(Optional.empty(), SemanticVersion.parse("1.x"));
  }

  @Test
  public void comparisonOrdersPartsPreReleaseAndIgnoredParts() throws Exception {
    SemanticVersion release = SemanticVersion.parseOrThrow("1.2.3", false);
    // Parts compare as numbers, so minor 2 sorts below 10, although "10" sorts before "2" as text.
    assertTrue(release.compareTo(SemanticVersion.create(1, 10, 0), 0) < 0);
    assertTrue(SemanticVersion.parseOrThrow("1.2.3-rc1", false).compareTo(release, 0) < 0);
    // Ignoring one trailing part drops patch, so 3 against 9 no longer counts; with no parts
    // ignored, it does.
    assertEquals(0, release.compareTo(SemanticVersion.create(1, 2, 9), 1));
    assertTrue(release.compareTo(SemanticVersion.create(1, 2, 9), 0) < 0);
  }
}
