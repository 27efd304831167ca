/*
 * An open Git repository; close it to release it.
 */
package com.valronix.util.git;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Optional;
import java.util.Set;

public interface GitRepository extends AutoCloseable {
  File getWorkTree();

  Optional<String> getHeadSha() throws IOException;

  Optional<String> getCurrentBranch() throws IOException;

  Optional<String> getHeadRef() throws IOException;

  Set<String> getRemoteNames();

  Optional<String> getRemoteUrl(String remoteName);

  /** The commits from HEAD, newest first. */
  List<GitCommit> log(LogOptions options) throws GitException;

  @Override
  void close();
}
