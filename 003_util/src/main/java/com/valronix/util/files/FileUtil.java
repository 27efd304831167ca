/*
 * File helpers: closing quietly, finding and deleting trees, and reading text.
 */
package com.valronix.util.files;

import com.valronix.util.exception.Exceptions;
import com.valronix.util.exception.ResourceError;

import java.io.Closeable;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FileUtil {
  /** Closes {@code c} if it is not null, ignoring any failure. */
  public static void close(Closeable c) {
    if (c == null) return;
    try {
      c.close();
    } catch (IOException e) {
      Exceptions.ignore(e, "Closing quietly");
    }
  }

  /**
   * The files below {@code root} that {@code filter} accepts, in name order; folders are searched
   * but not returned.
   */
  public static List<File> recursiveFind(File root, FileFilter filter) {
    List<File> result = new ArrayList<>();
    File[] children = root.listFiles();
    if (children == null) return result;
    Arrays.sort(children);
    for (File child : children) {
      if (child.isDirectory()) {
        result.addAll(recursiveFind(child, filter));
      } else if (filter.accept(child)) {
        result.add(child);
      }
    }
    return result;
  }

  /**
   * Accepts files whose name ends in one of {@code extensions}, ignoring case when
   * {@code caseSensitive} is false.
   */
  public static FileFilter extensionFilter(boolean caseSensitive, String... extensions) {
    return file -> {
      String name = caseSensitive ? file.getName() : file.getName().toLowerCase();
      for (String extension : extensions) {
        if (name.endsWith(caseSensitive ? extension : extension.toLowerCase())) {
          return true;
        }
      }
      return false;
    };
  }

  /** Deletes {@code file} and, for a folder, all that it holds. */
  public static void recursiveDelete(File file) {
    File[] children = Files.isSymbolicLink(file.toPath()) ? null : file.listFiles();
    if (children != null) {
      for (File child : children) {
        recursiveDelete(child);
      }
    }
    if (file.exists() && !file.delete()) {
      throw new ResourceError("Could not delete " + file);
    }
  }

  /** The contents of {@code file} as UTF-8 text. */
  public static String readText(File file) throws IOException {
    return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
  }
}
