/*
 * A build tool that runs in a working folder and builds into a build folder.
 */
package com.valronix.util.build;

import java.io.File;

public interface BuildTool {
  /** The build folder, or null when none was given. */
  File getBuildDir();
}
