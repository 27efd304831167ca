/*
 * Builds and runs a clone.
 */
package com.valronix.util.git;

import java.io.File;

/**
 * Each setter returns the command so that calls chain; call() then runs the clone and reports
 * failure as a GitException.
 */
public interface GitCloneCommand {
  GitCloneCommand setURI(String uri);

  GitCloneCommand setDirectory(File directory);

  GitCloneCommand setBranch(String branch);

  GitCloneCommand setCredentials(String username, String password);

  void call() throws GitException;
}
