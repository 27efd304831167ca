/*
 * A BytecodeSink that writes to an output stream.
 */
package com.valronix.util.data.bytecode;

import com.valronix.util.exception.ResourceError;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public class BytecodeStreamSink extends BytecodeSink {
  private final DataOutputStream out;
  private final Dialect dialect;

  public BytecodeStreamSink(OutputStream out, Dialect dialect) {
    this.out = new DataOutputStream(out);
    this.dialect = dialect;
  }

  @Override
  public void writeInt(int value) {
    try {
      if (dialect == Dialect.TEXTUAL) {
        // The textual form is the tag character, the decimal digits, then a newline; 42 becomes
        // "I42" on its own line.
        out.write(((char) INT + Integer.toString(value) + "\n").getBytes(StandardCharsets.UTF_8));
      } else {
        out.writeByte(INT);
        out.writeInt(value);
      }
    } catch (IOException e) {
      throw new ResourceError("Could not write an int: " + e, e);
    }
  }

  @Override
  public void writeString(String value) {
    try {
      if (dialect == Dialect.TEXTUAL) {
        // Backslashes are doubled before newlines are escaped; in the other order, the backslash
        // of each new escape would be doubled too.
        String escaped = value.replace("\\", "\\\\").replace("\n", "\\n");
        out.write(((char) STRING + escaped + "\n").getBytes(StandardCharsets.UTF_8));
      } else {
        // The length written is the UTF-8 byte count, not the char count, because BytecodeSource
        // reads that many bytes.
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        out.writeByte(STRING);
        out.writeInt(bytes.length);
        out.write(bytes);
      }
    } catch (IOException e) {
      throw new ResourceError("Could not write a string: " + e, e);
    }
  }

  @Override
  public void flush() {
    try {
      // Nothing reaches the underlying stream for certain until this runs.
      out.flush();
    } catch (IOException e) {
      throw new ResourceError("Could not flush: " + e, e);
    }
  }
}
