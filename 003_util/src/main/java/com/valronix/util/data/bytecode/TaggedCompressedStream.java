/*
 * Writes and reads a framed stream. A header of one length byte, one compression byte and a tag
 * string is followed by a payload that a BytecodeSink serialises, optionally compressed. The write
 * overloads fill in the default compression and the dialect and then emit the header. They pick an
 * output wrapper, let the callback write through a BytecodeStreamSink, and close everything.
 * readHeader reverses this: it reads the header, rejects tags the caller does not accept, and
 * wraps the remaining stream in a decompressing BytecodeSource.
 */
package com.valronix.util.data.bytecode;

import com.valronix.util.exception.CatastrophicError;
import com.valronix.util.exception.ResourceError;

import io.airlift.compress.snappy.SnappyFramedInputStream;
import io.airlift.compress.snappy.SnappyFramedOutputStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

public class TaggedCompressedStream extends BytecodeConstants {
  /** The supported compression schemes. */
  public static enum Compression {
    /**
     * DEFLATE and DEFLATE_FASTER share 'd', and NONE and TEXT share '!'. The reader therefore sees
     * only the tag byte, and one inflater handles both deflate levels.
     */
    DEFLATE('d'),
    DEFLATE_FASTER('d'),
    SNAPPY('s'),
    NONE('!'),
    TEXT('!');

    public final byte tag;

    private Compression(char tag) {
      this.tag = (byte) tag;
    }
  }

  /** The compression scheme used for our cache files. */
  public static final Compression CACHE_COMPRESSION = Compression.DEFLATE;

  /** The compression scheme used for qlx files. */
  public static final Compression QLX_COMPRESSION = Compression.DEFLATE;

  /** The compression scheme used for qlo files. */
  public static final Compression QLO_COMPRESSION = Compression.SNAPPY;

  /** The default compression scheme. */
  public static final Compression defaultCompression = Compression.DEFLATE_FASTER;

  /** The default dialect used for serialization. */
  public static final BytecodeSink.Dialect defaultDialect = BytecodeSink.Dialect.BINARY;

  /** Serializes into {@code dest}, tagged with the given string {@code tag}. */
  public static void write(String tag, OutputStream dest, Consumer<BytecodeSink> callback) {
    write(tag, dest, defaultCompression, callback);
  }

  /** Serializes into {@code dest}, tagged with the given string {@code tag}. */
  public static void write(
      String tag, OutputStream dest, Compression compression, Consumer<BytecodeSink> callback) {
    // Only TEXT selects the textual dialect; every other scheme serialises in binary.
    write(
        tag,
        dest,
        compression,
        compression == Compression.TEXT ? BytecodeSink.Dialect.TEXTUAL : BytecodeSink.Dialect.BINARY,
        callback);
  }

  /** Serializes into {@code dest}, tagged with the given string {@code tag}. */
  public static void write(
      String tag,
      OutputStream dest,
      Compression compression,
      BytecodeSink.Dialect dialect,
      Consumer<BytecodeSink> callback) {
    OutputStream os = null;
    try {
      // Write the header.
      try {
        byte[] tagbytes = tag.getBytes(StandardCharsets.UTF_8);

        // The length counts the compression byte plus the tag bytes but not the length byte
        // itself; tag "qlo" gives 4.
        int headerlen = tagbytes.length + 1;

        // Pad the header of uncompressed textual files, ending it with a newline.
        if (compression.tag == Compression.NONE.tag && dialect == BytecodeSink.Dialect.TEXTUAL) {
          // For tag "abc", max(33, 5) = 33. The loop below writes spaces at positions 4 to 31 and
          // a newline at 32, so the header reads as a padded text line.
          headerlen = Math.max(33, headerlen + 1);
        }

        // The length is written as a single byte, so anything above 255 could not be stored.
        if (headerlen > 255) {
          throw new CatastrophicError("Tag string '" + tag + "' is too long.");
        }
        // Don't flush.
        dest.write(headerlen);
        dest.write(compression.tag);
        dest.write(tagbytes);
        // Pads from just after the tag up to headerlen - 1. The last padding byte is the newline,
        // and the rest are spaces.
        for (int i = tagbytes.length + 1; i < headerlen; i++) {
          dest.write(i == headerlen - 1 ? '\n' : ' ');
        }
      } catch (IOException e) {
        throw new ResourceError("Could not write " + tag + " header: " + e, e);
      }

      // Write the contents.
      switch (compression) {
        case NONE:
        case TEXT:
          // Uncompressed schemes write the payload directly to dest.
          os = dest;
          break;
        case DEFLATE:
          // The sync-flush flag makes flush() also flush the compressor, so sink.flush() pushes
          // all serialised data through.
          os = new DeflaterOutputStream(dest, new Deflater(Deflater.BEST_COMPRESSION), true);
          break;
        case DEFLATE_FASTER:
          // Level 3 trades compression ratio for speed compared with BEST_COMPRESSION.
          os = new DeflaterOutputStream(dest, new Deflater(3), true);
          break;
        case SNAPPY:
          try {
            os = new SnappyFramedOutputStream(dest);
          } catch (IOException e) {
            throw new ResourceError("Could not initialize snappy compression for " + tag, e);
          }
          break;
        default:
          throw new CatastrophicError("Unsupported output compression: " + compression);
      }
      BytecodeStreamSink sink = new BytecodeStreamSink(os, dialect);
      callback.accept(sink);
      sink.flush();
    } finally {
      // Runs even if the callback throws. The wrapper is closed first so it can finish its
      // compressed data, and then dest is closed.
      try {
        if (os != null) os.close();
        dest.close();
      } catch (IOException e) {
        throw new ResourceError("Could not finish " + tag, e);
      }
    }
  }

  /**
   * Reads the header of the given tagged stream, verifying that it matches the expected tag. Leaves
   * the stream open and ready to provide the contents of the file (with all header information
   * consumed). Returns {@code null} if the tag does not match or there is not enough data before
   * EOF.
   */
  public static BytecodeSource readHeader(InputStream stream, String expectedTag) {
    return readHeader(stream, expectedTag::equals);
  }

  /**
   * Reads the header of the given tagged stream, verifying that the tag matches the given
   * predicate. Leaves the stream open and ready to provide the contents of the file (with all
   * header information consumed). Returns {@code null} if the tag did not match or there was not
   * enough data before EOF.
   */
  public static BytecodeSource readHeader(InputStream stream, Predicate<String> acceptTag) {
    // Read the length prefix.
    int length;
    int got;
    byte[] header;
    String tag;
    try {
      // read() returns -1 at end of stream, and a zero length would leave no room for a
      // compression byte, so both yield null.
      length = stream.read();
      if (length < 1) {
        return null;
      }

      // Index 0 holds the length byte and index 1 the compression byte, and the tag starts at 2,
      // matching the writer's layout.
      header = new byte[length + 1];
      header[0] = (byte) length;

      // Read the rest of the header.
      for (int i = 1; i < header.length; i += got) {
        // Loops because read may return fewer bytes than requested; reaching end of stream
        // mid-header yields null.
        got = stream.read(header, i, header.length - i);
        if (got <= 0) {
          return null;
        }
      }

      // Extract the tag, trimming any padding.
      tag = new String(header, 2, header.length - 2, StandardCharsets.UTF_8).trim();
      // The tag was decoded from byte 2 onward and trimmed. Trimming removes the space-and-newline
      // padding of textual headers, so they compare equal to the bare tag.
      if (!acceptTag.test(tag)) {
        return null;
      }
    } catch (IOException e) {
      throw new ResourceError("Cannot read header for tagged stream: " + e, e);
    }

    // Read the compression scheme.
    byte compression = header[1];
    InputStream is;
    if (compression == Compression.SNAPPY.tag) {
      try {
        is = new SnappyFramedInputStream(stream, true);
      } catch (IOException e) {
        throw new ResourceError("Could not intialize Snappy decompression for " + tag, e);
      }
    } else if (compression == Compression.DEFLATE.tag) {
      is = new InflaterInputStream(stream);
    } else if (compression == Compression.NONE.tag) {
      // Covers both NONE and TEXT, since they share the tag byte. The raw stream is returned
      // together with the header bytes.
      return new BytecodeStreamSource(header, stream);
    } else if (compression == '#') {
      // Empty contents.
      return new BytecodeSource(new byte[0]);
    } else {
      // Any tag byte other than 's', 'd', '!' or '#' is rejected as corrupt or unsupported.
      throw new ResourceError(
          "Unknown compression type " + describeByte(compression) + " for " + tag + " stream.");
    }
    return new BytecodeStreamSource(is);
  }
}
