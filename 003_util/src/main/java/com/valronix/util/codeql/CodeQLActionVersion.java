package com.valronix.util.codeql;

import com.valronix.util.logging.LogbackUtils;
import com.valronix.util.process.Env;
import com.valronix.util.version.SemanticVersion;
import com.valronix.util.version.SemanticVersionFormatException;

public class CodeQLActionVersion {
  private static final String CODEQL_ACTION_VERSION = "CODEQL_ACTION_VERSION";
  private final SemanticVersion version;

  protected boolean isVeryOldAction() {
    return false;
  }

  public enum Trait {
    /** A placeholder trait. */
    NO_FEATURE(1, 0, 0);

    private final SemanticVersion retroactivelyTrueBefore;

    private Trait(int major, int minor, int patch) {
      this.retroactivelyTrueBefore = SemanticVersion.create(major, minor, patch);
    }
  }

  /**
   * Returns whether {@code trait} is enabled for this Action version.
   *
   * <p>For traits that are defined retroactively, this function will return true for all versions
   * after that trait is defined.
   */
  public boolean hasFeature(Trait trait) {
    String feature = getFeature(trait);
    // Any value other than empty, "false" in any letter case, or "0" counts as enabled; for
    // example "FALSE" gives false and "yes" gives true.
    return !feature.isEmpty() && !feature.equalsIgnoreCase("false") && !feature.equals("0");
  }

  /**
   * Obtains the value of an Action trait.
   *
   * <p>Returns the empty string if the version is not known.
   */
  public String getFeature(Trait trait) {
    if (version == null) {
      return "";
    }

    if (trait.retroactivelyTrueBefore.compareTo(version, 0) < 0) {
      return "true";
    }

    // The variable name is the enum constant's name exactly, for example NO_FEATURE.
    return Env.systemEnv().getPossiblyEmpty(trait.name());
  }

  public CodeQLActionVersion() {
    String verstring = Env.systemEnv().getNonEmpty(CODEQL_ACTION_VERSION);
    if (verstring != null) {
      SemanticVersion got;
      try {
        got = SemanticVersion.parseOrThrow(verstring, false);
      } catch (SemanticVersionFormatException e) {
        LogbackUtils.getLogger(CodeQLActionVersion.class)
            .warn(
                "CODEQL_ACTION_VERSION='{}' is not a semver. Assuming this is not the Action after all.",
                verstring,
                e);

        // An unparsable value is handled like an absent one, so every trait lookup returns "".
        got = null;
      }

      this.version = got;
    } else if (isVeryOldAction()) {
      // The earliest possible version.
      this.version = SemanticVersion.create(0, 0, 0);
    } else {
      // This is not the CodeQL Action.
      this.version = null;
    }
  }

  public SemanticVersion getVersion() {
    return this.version;
  }
}
