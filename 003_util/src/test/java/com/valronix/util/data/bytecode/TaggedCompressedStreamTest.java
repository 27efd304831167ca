/*
 * Writes a fixed payload (an int, a string and a negative int) through
 * TaggedCompressedStream.write and reads it back through readHeader. It checks the round trip
 * under every Compression value, the header bytes, and how bad headers are handled: null for a
 * wrong tag or too few bytes, ResourceError for an unknown compression letter.
 */
package com.valronix.util.data.bytecode;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valronix.util.data.bytecode.TaggedCompressedStream.Compression;
import com.valronix.util.exception.ResourceError;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.jupiter.api.Test;

public class TaggedCompressedStreamTest {
  private static byte[] write(String tag, Compression compression) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    TaggedCompressedStream.write(tag, out, compression, sink -> {
      sink.writeInt(42);
      sink.writeString("hello world");
      sink.writeInt(-7);
    });
    return out.toByteArray();
  }

  @Test
  public void roundTripsUnderEachCompression() {
    // Looping over values() brings any added Compression constant into the round trip without
    // changing the test.
    for (Compression compression : Compression.values()) {
      BytecodeSource source =
          TaggedCompressedStream.readHeader(new ByteArrayInputStream(write("qlo", compression)), "qlo");
      assertEquals(42, source.readInt(), compression.name());
      assertEquals("hello world", source.readString(), compression.name());
      assertEquals(-7, source.readInt(), compression.name());
      assertTrue(source.atEnd(), compression.name());
    }
  }

  @Test
  public void headerLayout() {
    byte[] binary = write("qlo", Compression.SNAPPY);
    // The 4 here matches the count of header bytes after it: the compression letter at index 1 and
    // the tag at indices 2 to 4. In the same way, 33 below matches indices 1 to 33, which end in
    // the newline.
    assertEquals(4, binary[0]);
    assertEquals('s', binary[1]);
    assertEquals("qlo", new String(binary, 2, 3));

    // An uncompressed textual header is padded to a 33-byte line.
    byte[] text = write("abc", Compression.TEXT);
    assertEquals(33, text[0]);
    assertEquals('\n', text[33]);
    // The space just before the newline is padding, which fills the short header out to the fixed
    // line length.
    assertEquals(' ', text[32]);
  }

  @Test
  public void rejectsWrongTagShortHeaderAndUnknownCompression() {
    assertNull(TaggedCompressedStream.readHeader(new ByteArrayInputStream(write("qlo", Compression.DEFLATE)), "qlx"));
    // The first byte claims 5 header bytes but only 2 follow, so readHeader returns null for a
    // short header.
    assertNull(TaggedCompressedStream.readHeader(new ByteArrayInputStream(new byte[] {5, 'd', 'q'}), "qlo"));
    assertNull(TaggedCompressedStream.readHeader(new ByteArrayInputStream(new byte[0]), "qlo"));

    byte[] unknown = write("qlo", Compression.NONE);
    // Index 1 holds the compression letter, so overwriting it keeps the length and tag valid and
    // makes only the letter unknown. Unlike the cases above, this throws instead of returning
    // null.
    unknown[1] = 'z';
    assertThrows(ResourceError.class,
        () -> TaggedCompressedStream.readHeader(new ByteArrayInputStream(unknown), "qlo"));
  }
}
