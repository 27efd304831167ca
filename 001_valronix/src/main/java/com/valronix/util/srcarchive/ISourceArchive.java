package com.valronix.util.srcarchive;

import java.io.File;

/**
 * A store of copies of the source files that were extracted.
 */
public interface ISourceArchive {
  /** Copies {@code file} into the archive. */
  void add(File file);
}
