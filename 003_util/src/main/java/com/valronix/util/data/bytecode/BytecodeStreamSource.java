/*
 * A BytecodeSource over an input stream. Given the stream's header, it reads the textual dialect
 * when the header ends in a newline, as a padded textual header does, and binary otherwise.
 */
package com.valronix.util.data.bytecode;

import java.io.BufferedInputStream;
import java.io.InputStream;

public class BytecodeStreamSource extends BytecodeSource {
  public BytecodeStreamSource(InputStream in) {
    super(new BufferedInputStream(in), BytecodeSink.Dialect.BINARY);
  }

  public BytecodeStreamSource(byte[] header, InputStream in) {
    super(
        new BufferedInputStream(in),
        header.length > 0 && header[header.length - 1] == '\n'
            ? BytecodeSink.Dialect.TEXTUAL
            : BytecodeSink.Dialect.BINARY);
  }
}
