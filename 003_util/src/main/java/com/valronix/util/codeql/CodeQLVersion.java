package com.valronix.util.codeql;

import com.valronix.util.exception.CatastrophicError;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Set;
import java.util.TreeSet;

public class CodeQLVersion {
  /**
   * The constructor can read VERSION and RELEASE_BRANCH even though they are declared after this
   * field, because they are String constants initialised from literals.
   */
  public static final CodeQLVersion current = new CodeQLVersion();

  public static final String VERSION = "2.26.0";
  public static final String RELEASE_BRANCH = "codeql-cli-2.26.0";

  public final String productName;
  public final String vendor;
  public final String version;
  public final String sha;
  public final String[] branches;
  public final String copyright;

  protected CodeQLVersion() {
    this.productName = "CodeQL";
    this.vendor = "GitHub";

    boolean dirty = false;

    Set<String> localBranches = new TreeSet<String>();

    try (InputStream is = CodeQLVersion.class.getResourceAsStream("/git-describe-all.log")) {
      if (is != null) {
        try (InputStreamReader isr = new InputStreamReader(is);
            BufferedReader br = new BufferedReader(isr); ) {
          String line;
          while ((line = br.readLine()) != null) {
            // One line ending in "-dirty" is enough to mark the whole build dirty.
            dirty |= line.endsWith("-dirty");

            // Strips the prefix, so "heads/main" is stored as "main". The TreeSet keeps names
            // sorted and drops duplicates.
            if (line.startsWith("heads/")) {
              line = line.substring("heads/".length());
            }
            if (!line.isEmpty()) {
              localBranches.add(line);
            }
          }
        }
      }
    } catch (IOException e) {
      throw new CatastrophicError("Could not read resource git-describe-all.log", e);
    }
    this.branches = localBranches.toArray(new String[localBranches.size()]);

    this.sha = resourceAsString("/git-rev-parse.log", null);

    String date = resourceAsString("/git-commit-date.log", null);
    int year;
    if (date == null) {
      this.version = VERSION + "+local";
      year = Instant.now().atZone(ZoneOffset.UTC).getYear();
    } else {
      OffsetDateTime odt = OffsetDateTime.parse(date);
      // Converting to UTC makes both the year and the timestamp below independent of the
      // committer's offset.
      odt = odt.withOffsetSameInstant(ZoneOffset.UTC);
      year = odt.getYear();

      if (localBranches.contains(RELEASE_BRANCH)) {
        this.version = VERSION;
      } else {
        // Non-release builds get VERSION, "+", twelve digits of UTC year, month, day, hour and
        // minute, and a trailing "plus" if any describe line was dirty.
        this.version =
            VERSION + "+" + DateTimeFormatter.ofPattern("uuuuMMddHHmm").format(odt) + (dirty ? "plus" : "");
      }
    }

    // Produces a single year for 2019 and a "2019-<year>" range otherwise.
    if (year == 2019) {
      this.copyright = "Copyright (C) " + year + " GitHub, Inc.";
    } else {
      this.copyright = "Copyright (C) 2019-" + year + " GitHub, Inc.";
    }
  }

  public static CodeQLVersion currentVersion() {
    return CodeQLVersion.current;
  }

  private static String resourceAsString(String resourceName, String defaultValue) {
    try (InputStream is = CodeQLVersion.class.getResourceAsStream(resourceName)) {
      if (is == null) {
        return defaultValue;
      }

      try (InputStreamReader isr = new InputStreamReader(is);
          BufferedReader br = new BufferedReader(isr); ) {
        String line = br.readLine();
        // Only the first line is used, and an empty resource yields defaultValue.
        return line != null ? line : defaultValue;
      }
    } catch (IOException e) {
      throw new CatastrophicError("Could not read resource " + resourceName, e);
    }
  }
}
