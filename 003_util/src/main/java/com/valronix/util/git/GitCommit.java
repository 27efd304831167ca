/*
 * A commit, known by its sha.
 */
package com.valronix.util.git;

public class GitCommit {
  private final String sha;

  public GitCommit(String sha) {
    this.sha = sha;
  }

  public String getSha() {
    return sha;
  }

  @Override
  public String toString() {
    return sha;
  }
}
