/*
 * Small string helpers.
 */
package com.valronix.util.data;

import java.util.Locale;

public class StringUtil {
  /** Lower-cases {@code s} independently of the default locale. */
  public static String lc(String s) {
    return s.toLowerCase(Locale.ROOT);
  }

  /** Joins the string forms of {@code parts} with {@code separator} between them. */
  public static String glue(String separator, Iterable<?> parts) {
    StringBuilder sb = new StringBuilder();
    for (Object part : parts) {
      if (sb.length() > 0) sb.append(separator);
      sb.append(part);
    }
    return sb.toString();
  }

  /** Joins the string forms of {@code parts} with {@code separator} between them. */
  public static String glue(String separator, Object... parts) {
    return glue(separator, java.util.Arrays.asList(parts));
  }
}
