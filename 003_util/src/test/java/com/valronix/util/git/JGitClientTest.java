/*
 * Exercises JGitClient and GitRepositoryHelper on throwaway repositories in a JUnit temp folder,
 * with commits made directly through JGit's Git API. The main test follows one repository through
 * init, commits, log queries, discovery from a nested folder and a local clone. It reads the
 * clone's head, branch and remote both through GitRepository and through the helper on the
 * unwrapped JGit Repository. The other tests check that closing a discovered repository leaves no
 * file under tmp open, that a clone from a missing path fails, and that the helper answers empty.
 */
package com.valronix.util.git;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.storage.file.FileRepositoryBuilder;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class JGitClientTest {
  /**
   * Writes the content, stages only that path, and commits with a fixed author and committer and
   * with signing off. The result therefore does not depend on the user's git identity or signing
   * settings. Returns the new commit's SHA.
   */
  private static String commit(File workTree, String file, String content) throws Exception {
    Files.writeString(workTree.toPath().resolve(file), content);
    try (Git git = Git.open(workTree)) {
      git.add().addFilepattern(file).call();
      return git.commit().setMessage("change " + file).setAuthor("a", "a@example.com")
          .setCommitter("a", "a@example.com").setSign(false).call().getName();
    }
  }

  private static List<String> shas(List<GitCommit> commits) {
    return commits.stream().map(GitCommit::getSha).toList();
  }

  @Test
  public void initCommitCloneAndLog(@TempDir Path tmp) throws Exception {
    GitClient client = new JGitClient();
    File origin = tmp.resolve("origin").toFile();
    try (GitRepository repo = client.init(origin)) {
      // A freshly initialised repository has no commit yet, so log has no HEAD to start from and
      // throws.
      assertThrows(GitNoHeadException.class, () -> repo.log(new LogOptions(-1, null)));
    }
    String first = commit(origin, "a.txt", "one");
    String second = commit(origin, "b.txt", "two");

    try (GitRepository repo = client.open(origin)) {
      // A limit of -1 returns every commit, newest first; a limit of 1 keeps only the newest.
      assertEquals(List.of(second, first), shas(repo.log(new LogOptions(-1, null))));
      assertEquals(List.of(second), shas(repo.log(new LogOptions(1, null))));
      // The path filter is written as sub/../a.txt and still matches only the first commit, the
      // one that touched a.txt.
      assertEquals(List.of(first), shas(repo.log(new LogOptions(-1, Path.of("sub/../a.txt")))));
      assertEquals(Optional.of(second), repo.getHeadSha());
    }

    Files.createDirectories(origin.toPath().resolve("sub/deeper"));
    try (GitRepository found = client.discoverEnclosingRepository(origin.toPath().resolve("sub/deeper").toFile()).get()) {
      // Discovery starts in sub/deeper and walks up to origin. Canonical files are compared so
      // that two spellings of the same folder still match.
      assertEquals(origin.getCanonicalFile(), found.getWorkTree().getCanonicalFile());
    }
    assertFalse(client.discoverEnclosingRepository(tmp.toFile()).isPresent());

    File clone = tmp.resolve("clone").toFile();
    client.cloneRepositoryBuilder().setURI(origin.getAbsolutePath()).setDirectory(clone).call();
    try (GitRepository repo = client.open(clone)) {
      // The branch name is read from the clone rather than fixed, so the test holds whatever
      // default branch name init chose.
      String branch = repo.getCurrentBranch().get();
      assertEquals(Optional.of("refs/heads/" + branch), repo.getHeadRef());
      assertEquals(Optional.of(second), repo.getHeadSha());
      assertEquals(Set.of("origin"), repo.getRemoteNames());
      assertEquals(Optional.of(origin.getAbsolutePath()), repo.getRemoteUrl("origin"));

      // unwrap exposes the JGit Repository, so the helper's answers can be checked against the
      // same head, branch and remote seen above.
      Repository jgit = JGitClient.unwrap(repo);
      assertEquals(Optional.of(second), GitRepositoryHelper.getHeadSha(jgit));
      assertEquals(Optional.of(branch), GitRepositoryHelper.getCurrentBranch(jgit));
      assertEquals(Optional.of(origin.getAbsolutePath()), GitRepositoryHelper.getOnlyRemoteURL(jgit));
    }
  }

  @Test
  public void closingADiscoveredRepositoryReleasesItsPackFile(@TempDir Path tmp) throws Exception {
    File dir = tmp.toFile();
    new JGitClient().init(dir).close();
    commit(dir, "a.txt", "one");
    try (Repository packed = new FileRepositoryBuilder().setWorkTree(dir).build(); Git git = new Git(packed)) {
      // Garbage collection moves the loose objects into a pack file, which the later log has to
      // open.
      git.gc().call();
    }
    try (GitRepository repo = new JGitClient().discoverEnclosingRepository(dir).get()) {
      assertEquals(1, repo.log(new LogOptions(-1, null)).size());
    }
    // Lists this process's open descriptors through /proc/self/fd. Any descriptor whose link
    // target lies under tmp would be a file the closed repository still holds.
    try (Stream<Path> fds = Files.list(Path.of("/proc/self/fd"))) {
      assertFalse(fds.anyMatch(fd -> {
        try {
          return Files.readSymbolicLink(fd).startsWith(tmp);
        } catch (IOException e) {
          // A descriptor that cannot be read, such as one closed after the listing, counts as not
          // pointing into tmp.
          return false;
        }
      }));
    }
  }

  @Test
  public void cloneFromMissingRemoteFails(@TempDir Path tmp) {
    GitCloneCommand clone = new JGitClient().cloneRepositoryBuilder()
        .setURI(tmp.resolve("missing").toString()).setDirectory(tmp.resolve("clone").toFile());
    GitException e = assertThrows(GitException.class, clone::call);
    // Only the message prefix is checked, since the rest of the message carries the given paths.
    assertTrue(e.getMessage().startsWith("Git clone failed for "));
  }

  @Test
  public void helperAnswersEmptyForDetachedHeadAndNoRepository(@TempDir Path tmp) throws Exception {
    assertEquals(Optional.empty(), GitRepositoryHelper.getHeadSha(null));
    File dir = tmp.toFile();
    new JGitClient().init(dir).close();
    String sha = commit(dir, "a.txt", "one");
    try (Git git = Git.open(dir)) {
      // Checking out a SHA rather than a branch name detaches HEAD, so there is no current branch
      // to report.
      git.checkout().setName(sha).call();
      assertEquals(Optional.empty(), GitRepositoryHelper.getCurrentBranch(git.getRepository()));
      // This repository was only initialised here, so it has no remote to report.
      assertEquals(Optional.empty(), GitRepositoryHelper.getOnlyRemoteURL(git.getRepository()));
    }
  }
}
