package com.valronix.util.odasa;

import com.valronix.util.exception.UserError;
import com.valronix.util.process.Env;

import java.io.File;

/**
 * The folders of an installation, from the settings VALRONIX_DIST (the distribution) and
 * VALRONIX_TOOLS (its tools, by default the distribution's tools folder).
 */
public class OdasaSetup {
  private final Env env;

  private OdasaSetup(Env env) {
    this.env = env;
  }

  public static OdasaSetup fromSystemEnv() {
    return new OdasaSetup(Env.systemEnv());
  }

  public File valronixDist() {
    String dist = env.getNonEmpty(Env.Var.VALRONIX_DIST);
    if (dist == null) {
      throw new UserError("The setting " + Env.Var.VALRONIX_DIST + " must name the distribution folder.");
    }
    return new File(dist);
  }

  public File tools() {
    String tools = env.getNonEmpty(Env.Var.VALRONIX_TOOLS);
    return tools != null ? new File(tools) : new File(valronixDist(), "tools");
  }
}
