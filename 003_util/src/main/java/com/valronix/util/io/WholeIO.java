/*
 * Reads whole files at once.
 */
package com.valronix.util.io;

import com.valronix.util.exception.ResourceError;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

public class WholeIO {
  /** The bytes of {@code file}; a ResourceError when it cannot be read. */
  public byte[] readBinary(Path file) {
    try {
      return Files.readAllBytes(file);
    } catch (IOException e) {
      throw new ResourceError("Could not read " + file, e);
    }
  }
}
