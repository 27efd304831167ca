/*
 * Reads back, in order, the values that a BytecodeSink wrote.
 */
package com.valronix.util.data.bytecode;

import com.valronix.util.exception.ResourceError;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Reads values in the order they were written. Each read first checks the tag byte, so reading a
 * string where an int was written fails with a ResourceError.
 */
public class BytecodeSource extends BytecodeConstants {
  private final DataInputStream in;
  private final BytecodeSink.Dialect dialect;

  /** Reads binary values from {@code bytes}. */
  public BytecodeSource(byte[] bytes) {
    this(new ByteArrayInputStream(bytes), BytecodeSink.Dialect.BINARY);
  }

  /**
   * The dialect stays fixed for the life of the source; subclasses choose it.
   */
  protected BytecodeSource(InputStream in, BytecodeSink.Dialect dialect) {
    this.in = new DataInputStream(in);
    this.dialect = dialect;
  }

  /** Whether all values have been read. */
  public boolean atEnd() {
    try {
      // mark and reset peek one byte without consuming it, which needs a wrapped stream that
      // supports mark, as ByteArrayInputStream and BufferedInputStream do.
      in.mark(1);
      boolean end = in.read() < 0;
      in.reset();
      return end;
    } catch (IOException e) {
      throw new ResourceError("Could not read: " + e, e);
    }
  }

  public int readInt() {
    try {
      expect(INT);
      // A textual int is a decimal line; a binary int is four big-endian bytes.
      return dialect == BytecodeSink.Dialect.TEXTUAL ? Integer.parseInt(readLine()) : in.readInt();
    } catch (IOException | NumberFormatException e) {
      throw new ResourceError("Could not read an int: " + e, e);
    }
  }

  public String readString() {
    try {
      expect(STRING);
      if (dialect == BytecodeSink.Dialect.TEXTUAL) {
        StringBuilder sb = new StringBuilder();
        String line = readLine();
        for (int i = 0; i < line.length(); i++) {
          char c = line.charAt(i);
          // Undoes the sink's escaping: backslash-n becomes a newline, and a backslash before any
          // other character yields that character, so a doubled backslash gives one. A lone
          // backslash at the end of a line is kept.
          if (c == '\\' && i + 1 < line.length()) {
            c = line.charAt(++i) == 'n' ? '\n' : line.charAt(i);
          }
          sb.append(c);
        }
        return sb.toString();
      }
      // A binary string is a 4-byte byte count followed by UTF-8 bytes; readFully throws when
      // fewer bytes remain.
      byte[] bytes = new byte[in.readInt()];
      in.readFully(bytes);
      return new String(bytes, StandardCharsets.UTF_8);
    } catch (IOException e) {
      throw new ResourceError("Could not read a string: " + e, e);
    }
  }

  private void expect(byte tag) throws IOException {
    // read returns -1 at end of stream, which is reported as "the end".
    int got = in.read();
    if (got != tag) {
      throw new ResourceError(
          "Expected " + describeByte(tag) + " but found " + (got < 0 ? "the end" : describeByte(got)) + ".");
    }
  }

  private String readLine() throws IOException {
    ByteArrayOutputStream line = new ByteArrayOutputStream();
    int b;
    // Stops at a newline, which is consumed but not returned, or at end of stream. Bytes are
    // collected first and then decoded, so multi-byte UTF-8 characters stay whole.
    while ((b = in.read()) >= 0 && b != '\n') {
      line.write(b);
    }
    return new String(line.toByteArray(), StandardCharsets.UTF_8);
  }
}
