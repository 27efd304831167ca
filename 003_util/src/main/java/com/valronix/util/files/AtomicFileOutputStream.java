/*
 * An output stream that writes to a temporary file beside the target and, on close, moves it over
 * the target, so that readers see either the old file or the whole new one.
 */
package com.valronix.util.files;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

public class AtomicFileOutputStream extends FilterOutputStream {
  private final Path target;
  private final Path temp;
  private boolean closed;

  public AtomicFileOutputStream(Path target) throws IOException {
    this(target, Files.createTempFile(target.toAbsolutePath().getParent(), target.getFileName() + ".", ".tmp"));
  }

  private AtomicFileOutputStream(Path target, Path temp) throws IOException {
    super(Files.newOutputStream(temp));
    this.target = target;
    this.temp = temp;
  }

  @Override
  public void write(byte[] b, int off, int len) throws IOException {
    out.write(b, off, len);
  }

  @Override
  public void close() throws IOException {
    if (closed) return;
    closed = true;
    try {
      super.close();
      Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    } finally {
      Files.deleteIfExists(temp);
    }
  }
}
