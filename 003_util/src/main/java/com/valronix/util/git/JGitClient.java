/*
 * Implements GitClient on top of JGit. Opening, initialising or discovering a repository wraps a
 * Git handle in JGitRepository, which answers HEAD, branch, remote and log queries and releases
 * the handle on close. Cloning goes through a builder that forwards each setting to a JGit
 * CloneCommand and translates JGit failures into this package's exception types. A static
 * initialiser switches file store attribute detection to the background unless BAZEL_TEST is set
 * to a non-empty value.
 */
package com.valronix.util.git;

import com.valronix.util.process.Env;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.eclipse.jgit.api.CloneCommand;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.LogCommand;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.api.errors.InvalidRemoteException;
import org.eclipse.jgit.api.errors.NoHeadException;
import org.eclipse.jgit.api.errors.TransportException;
import org.eclipse.jgit.lib.AnyObjectId;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.storage.file.FileRepositoryBuilder;
import org.eclipse.jgit.transport.UsernamePasswordCredentialsProvider;
import org.eclipse.jgit.util.FS;

public final class JGitClient implements GitClient {
  static {
    // Detect file store attributes in the background, except under Bazel tests.
    String bazelTest = Env.systemEnv().get("BAZEL_TEST");
    // An empty BAZEL_TEST counts as unset.
    boolean bazel = bazelTest != null && !bazelTest.isEmpty();
    if (!bazel) {
      FS.FileStoreAttributes.setBackground(true);
    }
  }

  @Override
  public GitRepository open(File directory) throws IOException {
    Git git = Git.open(directory);
    // The returned repository owns the Git handle, and callers must close it to release the
    // handle.
    return new JGitRepository(git);
  }

  @Override
  public GitRepository init(File directory) throws GitException {
    try {
      Git git = Git.init().setDirectory(directory).call();
      return new JGitRepository(git);
    } catch (GitAPIException e) {
      throw new GitException("Failed to initialise Git repository at " + directory, e);
    }
  }

  @Override
  public Optional<GitRepository> discoverEnclosingRepository(File searchFrom) throws IOException {
    // Scan upwards from searchFrom for the first Git directory.
    FileRepositoryBuilder builder =
        new FileRepositoryBuilder().readEnvironment().findGitDir(searchFrom);
    // findGitDir leaves the git directory null when nothing is found while scanning upwards, so
    // discovery returns empty instead of building. With setMustExist(true), a found directory that
    // is not a real repository makes build throw an IOException.
    if (builder.getGitDir() == null) return Optional.empty();
    // Require the repository to actually exist.
    Repository repo = builder.setMustExist(true).setup().build();
    // A Git handle made from a repository leaves it open on close, so this one closes it too.
    return Optional.of(new JGitRepository(new Git(repo) {
      @Override
      public void close() {
        super.close();
        repo.close();
      }
    }));
  }

  @Override
  public GitCloneCommand cloneRepositoryBuilder() {
    return new JGitCloneCommand();
  }

  private static final class JGitCloneCommand implements GitCloneCommand {
    /**
     * Each builder holds its own CloneCommand, and every setter mutates it and returns this for
     * chaining.
     */
    private final CloneCommand cmd = Git.cloneRepository();

    /**
     * Kept only so that failure messages can name the URI.
     */
    private String uri;

    @Override
    public GitCloneCommand setURI(String uri) {
      this.uri = uri;
      cmd.setURI(uri);
      return this;
    }

    @Override
    public GitCloneCommand setDirectory(File directory) {
      cmd.setDirectory(directory);
      return this;
    }

    @Override
    public GitCloneCommand setBranch(String branch) {
      cmd.setBranch(branch);
      return this;
    }

    @Override
    public GitCloneCommand setCredentials(String username, String password) {
      cmd.setCredentialsProvider(new UsernamePasswordCredentialsProvider(username, password));
      return this;
    }

    @Override
    public void call() throws GitException {
      try {
        // The Git handle for the new clone is closed at once; only the files on disk remain.
        cmd.call().close();
      } catch (InvalidRemoteException e) {
        // The more specific JGit exceptions are caught before their GitAPIException superclass, so
        // each maps to its own GitException subtype.
        throw new GitInvalidRemoteException(cloneFailedMessage(), e);
      } catch (TransportException e) {
        throw new GitTransportException(cloneFailedMessage(), e);
      } catch (GitAPIException e) {
        throw new GitException(cloneFailedMessage(), e);
      }
    }

    private String cloneFailedMessage() {
      return "Git clone failed for "
          + uri
          + ". If the remote is a SHA-256 repository, "
          + "ensure the 'git' executable is available on your PATH.";
    }
  }

  static Repository unwrap(GitRepository repo) {
    // Works only for repositories created by this client; any other GitRepository implementation
    // causes a ClassCastException.
    return ((JGitRepository) repo).repository;
  }

  static final class JGitRepository implements GitRepository {
    private final Git git;
    private final Repository repository;

    JGitRepository(Git git) {
      this.git = git;
      this.repository = git.getRepository();
    }

    @Override
    public File getWorkTree() {
      return repository.getWorkTree();
    }

    @Override
    public Optional<String> getHeadSha() throws IOException {
      // try resolving the HEAD ref to a SHA, if HEAD exists then this should also succeed
      ObjectId id = repository.resolve("HEAD");
      return Optional.ofNullable(id).map(AnyObjectId::getName);
    }

    @Override
    public Optional<String> getCurrentBranch() throws IOException {
      // try resolving the HEAD ref to a branch ref, if HEAD is a detached commit then this will
      // return null.
      return Optional.ofNullable(repository.exactRef("HEAD")).map(ref ->
      {
        if (ref.isSymbolic()) {
          return Repository.shortenRefName(ref.getTarget().getName());
        } else {
          return null;
        }
      });
    }

    @Override
    public Optional<String> getHeadRef() throws IOException {
      // Unlike getCurrentBranch, this keeps the full ref name, for example refs/heads/main, and is
      // empty when HEAD is detached.
      return Optional.ofNullable(repository.exactRef("HEAD")).map(ref ->
      {
        if (ref.isSymbolic()) {
          return ref.getTarget().getName();
        } else {
          return null;
        }
      });
    }

    @Override
    public Set<String> getRemoteNames() {
      return repository.getRemoteNames();
    }

    @Override
    public Optional<String> getRemoteUrl(String remoteName) {
      return Optional.ofNullable(repository.getConfig().getString("remote", remoteName, "url"));
    }

    @Override
    public List<GitCommit> log(LogOptions options) throws GitException {
      LogCommand cmd = git.log();
      // A negative maximum count leaves the limit unset, so all matching commits are returned.
      if (options.getMaxCount() >= 0) {
        cmd.setMaxCount(options.getMaxCount());
      }
      options
          .getPath()
          .ifPresent(
              path -> {
                // make the path normalized and relative to the work tree
                Path repoBase = repository.getWorkTree().toPath().toAbsolutePath().normalize();
                // With a work tree at /r, the relative path "src/../a.txt" resolves to /r/a.txt
                // and becomes "a.txt" after relativize.
                Path absolutePath =
                    path.isAbsolute()
                        ? path.toAbsolutePath().normalize()
                        : repoBase.resolve(path).normalize();
                Path inRepoPath = repoBase.relativize(absolutePath);

                // JGit requires forward slash even on Windows, where default separator is '\'
                cmd.addPath(inRepoPath.toString().replace(File.separatorChar, '/'));
              });
      try {
        List<GitCommit> commits = new ArrayList<>();
        for (RevCommit c : cmd.call()) {
          // Only each commit's sha is kept, in the order JGit's log yields them.
          commits.add(new GitCommit(c.getName()));
        }
        return commits;
      } catch (NoHeadException e) {
        // A repository without a HEAD commit is reported as its own exception type so that callers
        // can tell it apart from other log failures.
        throw new GitNoHeadException("git log failed", e);
      } catch (GitAPIException e) {
        throw new GitException("git log failed", e);
      }
    }

    @Override
    public void close() {
      git.close();
    }
  }
}
