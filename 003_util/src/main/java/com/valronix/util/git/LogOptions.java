/*
 * What a log lists: at most a count of commits (negative for all), and only those touching a
 * path.
 */
package com.valronix.util.git;

import java.nio.file.Path;
import java.util.Optional;

public class LogOptions {
  private final int maxCount;
  private final Path path;

  public LogOptions(int maxCount, Path path) {
    this.maxCount = maxCount;
    this.path = path;
  }

  public int getMaxCount() {
    return maxCount;
  }

  public Optional<Path> getPath() {
    return Optional.ofNullable(path);
  }
}
