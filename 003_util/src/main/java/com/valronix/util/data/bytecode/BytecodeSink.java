/*
 * Serialises values in order, in a binary or a textual dialect; a BytecodeSource reads them back.
 */
package com.valronix.util.data.bytecode;

public abstract class BytecodeSink extends BytecodeConstants {
  /** How values are written. */
  public static enum Dialect {
    /** A tag byte, then a 4-byte big-endian int, or a length and the UTF-8 bytes of a string. */
    BINARY,
    /** A tag character and the value on one line, with backslash and newline escaped. */
    TEXTUAL
  }

  public abstract void writeInt(int value);

  public abstract void writeString(String value);

  /** Pushes all that was written through to the underlying stream. */
  public abstract void flush();
}
