/*
 * The tags that mark each value a BytecodeSink writes, and a readable name for a byte.
 */
package com.valronix.util.data.bytecode;

public class BytecodeConstants {
  /** Marks an int value. */
  public static final byte INT = 'I';

  /** Marks a string value. */
  public static final byte STRING = 'S';

  /** Names {@code b} for a message: the character where it is printable, and its code. */
  public static String describeByte(int b) {
    int unsigned = b & 0xff;
    if (unsigned >= 0x20 && unsigned < 0x7f) {
      return "'" + (char) unsigned + "' (" + unsigned + ")";
    }
    return "byte " + unsigned;
  }
}
