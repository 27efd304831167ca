/*
 * Opens, creates, finds and clones Git repositories.
 */
package com.valronix.util.git;

import java.io.File;
import java.io.IOException;
import java.util.Optional;

public interface GitClient {
  GitRepository open(File directory) throws IOException;

  GitRepository init(File directory) throws GitException;

  /** The repository enclosing {@code searchFrom}, looking upwards; empty when there is none. */
  Optional<GitRepository> discoverEnclosingRepository(File searchFrom) throws IOException;

  GitCloneCommand cloneRepositoryBuilder();
}
