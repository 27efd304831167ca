/*
 * Marks a class file with its source ID by appending a class attribute. The public method reads
 * the file object's bytes, runs the byte-array method on them and writes the result back. The
 * byte-array method records the text of each UTF-8 constant by index, skips fields and methods,
 * then copies the file with two UTF-8 constants appended to the pool. It drops any class attribute
 * already named ATTRIBUTE and adds the new one last.
 */
package com.valronix.extractor.java;

import com.valronix.util.exception.ResourceError;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import javax.tools.JavaFileObject;

/**
 * Marks a class file with the source it was compiled from: a class attribute named
 * {@value #ATTRIBUTE} whose value is the index of a constant holding the source ID. An attribute
 * of that name from an earlier run is replaced.
 */
public class AddSourceIDAttribute {
  public static final String ATTRIBUTE = "ValronixSourceID";

  public static void instrument(JavaFileObject classFile, String sourceId) throws IOException {
    byte[] bytes;
    try (InputStream in = classFile.openInputStream()) {
      bytes = in.readAllBytes();
    }
    byte[] result = instrument(bytes, sourceId);
    try (OutputStream out = classFile.openOutputStream()) {
      out.write(result);
    }
  }

  static byte[] instrument(byte[] bytes, String sourceId) throws IOException {
    ByteBuffer in = ByteBuffer.wrap(bytes);
    if (in.getInt() != 0xCAFEBABE) {
      throw new ResourceError("Not a class file.");
    }
    in.getInt(); // minor and major version
    int countPos = in.position();
    int count = in.getShort() & 0xFFFF;
    Map<Integer, String> utf8 = new HashMap<>();
    for (int i = 1; i < count; i++) {
      int tag = in.get();
      switch (tag) {
        case 1: {
          byte[] text = new byte[in.getShort() & 0xFFFF];
          in.get(text);
          utf8.put(i, new String(text, StandardCharsets.UTF_8));
          break;
        }
        // Long and double constants take two pool indices, so i is advanced past the unused second
        // slot.
        case 5: case 6: in.position(in.position() + 8); i++; break;
        case 3: case 4: case 9: case 10: case 11: case 12: case 17: case 18: in.position(in.position() + 4); break;
        case 15: in.position(in.position() + 3); break;
        case 7: case 8: case 16: case 19: case 20: in.position(in.position() + 2); break;
        default: throw new ResourceError("Unknown constant pool tag " + tag + ".");
      }
    }
    int poolEnd = in.position();
    // Only positions matter from here on, so these values are skipped.
    in.position(in.position() + 6); // access flags, this class, super class
    int interfaces = in.getShort() & 0xFFFF;
    in.position(in.position() + 2 * interfaces);
    // Each field or method has a 6-byte header (flags, name and descriptor indices) followed by
    // its attributes.
    for (int members = 0; members < 2; members++) { // fields, then methods
      int n = in.getShort() & 0xFFFF;
      for (int i = 0; i < n; i++) {
        in.position(in.position() + 6);
        skipAttributes(in);
      }
    }
    int attributesPos = in.position();
    int attributes = in.getShort() & 0xFFFF;

    ByteArrayOutputStream buffer = new ByteArrayOutputStream(bytes.length + 64);
    DataOutputStream out = new DataOutputStream(buffer);
    out.write(bytes, 0, countPos);
    // The pool's count is one more than its last index, so the new entries get indices count and
    // count + 1. For example, a count of 20 yields entries 20 and 21 and a new count of 22.
    out.writeShort(count + 2);
    out.write(bytes, countPos + 2, poolEnd - countPos - 2);
    out.writeByte(1);
    // writeUTF's 2-byte length prefix matches the layout of a UTF-8 constant.
    out.writeUTF(ATTRIBUTE);
    out.writeByte(1);
    out.writeUTF(sourceId);
    out.write(bytes, poolEnd, attributesPos - poolEnd);
    ByteArrayOutputStream kept = new ByteArrayOutputStream();
    int keptCount = 0;
    for (int i = 0; i < attributes; i++) {
      int start = in.position();
      int name = in.getShort() & 0xFFFF;
      int length = in.getInt();
      in.position(in.position() + length);
      // Names are resolved against the original pool, so an earlier run's attribute is dropped
      // rather than kept.
      if (!ATTRIBUTE.equals(utf8.get(name))) {
        kept.write(bytes, start, in.position() - start);
        keptCount++;
      }
    }
    out.writeShort(keptCount + 1);
    kept.writeTo(out);
    // The new attribute: name index count, length 2, and a value naming the source ID constant at
    // count + 1.
    out.writeShort(count);
    out.writeInt(2);
    out.writeShort(count + 1);
    out.flush();
    return buffer.toByteArray();
  }

  private static void skipAttributes(ByteBuffer in) {
    int n = in.getShort() & 0xFFFF;
    for (int i = 0; i < n; i++) {
      in.getShort();
      int length = in.getInt();
      in.position(in.position() + length);
    }
  }
}
