/*
 * Checks the version data that the build writes as resources, and the action version read from the
 * environment. The first test branches on whether the commit-date resource has content, because a
 * build from a checkout and one without expect different version strings and checksums.
 */
package com.valronix.util.codeql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valronix.util.codeql.CodeQLActionVersion.Trait;
import com.valronix.util.version.SemanticVersion;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

public class CodeQLVersionTest {
  @Test
  public void readsTheResourcesTheBuildWrote() throws Exception {
    // The build writes the resources from the checkout it runs in; outside one they are empty.
    CodeQLVersion version = CodeQLVersion.currentVersion();
    String date;
    try (InputStream in = CodeQLVersion.class.getResourceAsStream("/git-commit-date.log")) {
      // A missing resource and an empty one both leave date empty, so either one takes the
      // fallback branch below.
      date = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
    }
    assertTrue(!Arrays.asList(version.branches).contains(""));
    if (date.isEmpty()) {
      assertEquals("2.26.0+local", version.version);
      assertNull(version.sha);
      return;
    }
    assertTrue(version.sha.matches("[0-9a-f]{40}"), version.sha);
    assertTrue(version.version.matches("2\\.26\\.0\\+\\d{12}(plus)?"), version.version);
    // The date is moved to UTC before its year is read. A late-evening commit at a negative offset
    // on the last day of a year therefore counts toward the next year, as the version digits do.
    String year = String.valueOf(OffsetDateTime.parse(date).withOffsetSameInstant(ZoneOffset.UTC).getYear());
    assertEquals(year, version.version.substring("2.26.0+".length(), "2.26.0+".length() + 4));
    assertEquals("Copyright (C) 2019-" + year + " GitHub, Inc.", version.copyright);
  }

  @Test
  public void actionVersionComesFromTheEnvironment() {
    // The test run sets CODEQL_ACTION_VERSION=2.3.4 (see this part's pom).
    CodeQLActionVersion action = new CodeQLActionVersion();
    // With zero ignored parts the comparison covers major, minor, patch and pre-release, so only
    // an exact 2.3.4 gives 0.
    assertEquals(0, SemanticVersion.create(2, 3, 4).compareTo(action.getVersion(), 0));
    assertEquals("true", action.getFeature(Trait.NO_FEATURE));
    assertTrue(action.hasFeature(Trait.NO_FEATURE));
  }
}
