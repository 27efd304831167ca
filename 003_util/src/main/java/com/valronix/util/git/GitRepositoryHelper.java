/*
 * Static queries on a JGit Repository for the HEAD commit sha, the URL of the only remote, and the
 * current branch name. A null repository, and any missing answer, give an empty Optional rather
 * than an exception.
 */
package com.valronix.util.git;

import java.io.IOException;
import java.util.Optional;

import org.eclipse.jgit.lib.AnyObjectId;
import org.eclipse.jgit.lib.Repository;

public class GitRepositoryHelper {

  /**
   * Returns the SHA1 for the current HEAD commit in the given repository. Returns an empty value if
   * the repository does not exist or if no commits have been made.
   */
  public static Optional<String> getHeadSha(Repository gitRepository) throws IOException {
    // Handles a null repository here; the next step resolves HEAD, and a repository without
    // commits resolves to null, which also becomes empty.
    if (gitRepository == null) {
      return Optional.empty();
    }
    // try resolving the HEAD ref to a SHA, if HEAD exists then this should also succeed
    return Optional.ofNullable(gitRepository.resolve("HEAD")).map(AnyObjectId::getName);
  }

  /**
   * Returns the url for the remote if only one exists in the given repository. Otherwise returns an
   * empty value.
   */
  public static Optional<String> getOnlyRemoteURL(Repository gitRepository) {
    // Exactly one remote is required; zero or several give empty.
    if (gitRepository == null || gitRepository.getRemoteNames().size() != 1) {
      return Optional.empty();
    }
    String remoteName = gitRepository.getRemoteNames().stream().findAny().get();
    // Reads the remote.<name>.url config entry; a remote without a url also gives empty.
    return Optional.ofNullable(gitRepository.getConfig().getString("remote", remoteName, "url"));
  }

  /**
   * Returns the current branch name for the given repository. If a commit is checked out, then
   * returns an empty value. If the repository is empty or does not exist, then returns an empty
   * value.
   */
  public static Optional<String> getCurrentBranch(Repository gitRepository) throws IOException {
    if (gitRepository == null) {
      return Optional.empty();
    }
    // try resolving the HEAD ref to a branch ref, if HEAD is a detached commit then this will
    // return null.
    return Optional.ofNullable(gitRepository.exactRef("HEAD")).map(ref ->
    {
      // A symbolic HEAD such as refs/heads/main is shortened to "main". A detached HEAD maps to
      // null, which Optional.map turns into empty.
      if (ref.isSymbolic()) {
        return Repository.shortenRefName(ref.getTarget().getName());
      } else {
        return null;
      }
    });
  }
}
