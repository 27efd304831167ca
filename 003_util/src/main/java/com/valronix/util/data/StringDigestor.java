/*
 * Digests of strings.
 */
package com.valronix.util.data;

import com.valronix.util.exception.CatastrophicError;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class StringDigestor {
  /** The sha1 that git gives {@code text}, as UTF-8, stored as a blob. */
  public static String gitBlobSha(String text) {
    byte[] body = text.getBytes(StandardCharsets.UTF_8);
    try {
      MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
      sha1.update(("blob " + body.length + "\0").getBytes(StandardCharsets.UTF_8));
      StringBuilder sb = new StringBuilder();
      for (byte b : sha1.digest(body)) {
        sb.append(String.format("%02x", b));
      }
      return sb.toString();
    } catch (NoSuchAlgorithmException e) {
      throw new CatastrophicError(e);
    }
  }
}
