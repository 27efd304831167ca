package com.valronix.util.process;

import com.valronix.util.exception.ResourceError;
import com.valronix.util.exception.UserError;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Parses a command line of flags, each followed by its values. A flag with arity n takes exactly n
 * values; arity -1 takes one or more, up to the next known flag. Tolerated flags are accepted and
 * their values dropped. Anything else is a {@link UserError}.
 */
public class ArgsParser {
  /** What {@link #getFile} requires of the file a flag names. */
  public enum FileMode {
    /** A folder, created if it does not exist yet. */
    DIRECTORY_MUST_BE_ABLE_TO_CREATE
  }

  private final String[] args;
  private final Map<String, Integer> arities = new LinkedHashMap<>();
  private final Map<String, String> descriptions = new LinkedHashMap<>();
  private final Map<String, Integer> tolerated = new LinkedHashMap<>();
  private final Map<String, List<String>> values = new LinkedHashMap<>();

  public ArgsParser(String[] args) {
    this.args = args;
  }

  public void addFlag(String name, int arity, String description) {
    arities.put(name, arity);
    descriptions.put(name, description);
  }

  public void addToleratedFlag(String name, int arity) {
    tolerated.put(name, arity);
  }

  private boolean isFlag(String arg) {
    return arities.containsKey(arg) || tolerated.containsKey(arg);
  }

  public void parse() {
    int i = 0;
    while (i < args.length) {
      String flag = args[i++];
      if (!isFlag(flag)) {
        throw new UserError("Unknown argument '" + flag + "'. Known flags: " + String.join(", ", arities.keySet()));
      }
      Integer arity = arities.containsKey(flag) ? arities.get(flag) : tolerated.get(flag);
      List<String> got = new ArrayList<>();
      if (arity < 0) {
        while (i < args.length && !isFlag(args[i])) got.add(args[i++]);
        if (got.isEmpty()) throw new UserError("Flag " + flag + " needs at least one value.");
      } else {
        for (int k = 0; k < arity; k++) {
          if (i >= args.length || isFlag(args[i])) {
            throw new UserError("Flag " + flag + " needs " + arity + " value(s).");
          }
          got.add(args[i++]);
        }
      }
      if (arities.containsKey(flag)) {
        values.computeIfAbsent(flag, f -> new ArrayList<>()).addAll(got);
      }
    }
  }

  public boolean has(String flag) {
    return values.containsKey(flag);
  }

  public List<String> getOneOrMore(String flag) {
    List<String> got = values.get(flag);
    if (got == null || got.isEmpty()) {
      throw new UserError("Flag " + flag + " (" + descriptions.get(flag) + ") is required.");
    }
    return got;
  }

  public String getString(String flag) {
    return getOneOrMore(flag).get(0);
  }

  /** The value of {@code flag} as a number, or {@code defaultValue} when the flag is absent. */
  public int getInt(String flag, int defaultValue) {
    if (!has(flag)) {
      return defaultValue;
    }
    try {
      return Integer.parseInt(getString(flag));
    } catch (NumberFormatException e) {
      throw new UserError("Flag " + flag + " needs a number, not '" + getString(flag) + "'.");
    }
  }

  public File getFile(String flag, FileMode mode) {
    File file = new File(getString(flag));
    if (mode == FileMode.DIRECTORY_MUST_BE_ABLE_TO_CREATE && !file.isDirectory() && !file.mkdirs()) {
      throw new UserError("Flag " + flag + " names '" + file + "', which is not a folder and cannot be created.");
    }
    return file;
  }

  /** {@code args} with each {@code @@@path} replaced by the non-empty lines of that file. */
  public static String[] expand(String[] args) {
    List<String> result = new ArrayList<>();
    for (String arg : args) {
      if (arg != null && arg.startsWith("@@@")) {
        String path = arg.substring(3);
        try {
          for (String line : Files.readAllLines(Paths.get(path))) {
            if (!line.isEmpty()) result.add(line);
          }
        } catch (IOException e) {
          throw new ResourceError("Could not read argument file " + path, e);
        }
      } else {
        result.add(arg);
      }
    }
    return result.toArray(new String[0]);
  }
}
