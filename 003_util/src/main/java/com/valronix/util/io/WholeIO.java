/*
 * Reads whole files at once.
 */
package com.valronix.util.io;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

public class WholeIO {
  /** The bytes of {@code file}. */
  public byte[] readBinary(Path file) throws IOException {
    return Files.readAllBytes(file);
  }
}
