/*
 * Checks the on-disk LRU cache: values store and read back, the least recently used entries are
 * evicted once the size limit is passed, large values are refused, and a frozen marker stops new
 * stores but not reads. A fake clock moves forward 1000 on each call, so every access has a
 * distinct, increasing time.
 */
package com.valronix.util.files.lrucache;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class LruCacheOnDiskTest {
  private static byte[] value(int i) {
    byte[] bytes = new byte[1000];
    Arrays.fill(bytes, (byte) i);
    return bytes;
  }

  private static String key(int i) {
    // Keys are eight hex digits, distinct for each i used here.
    return String.format("%08x", i * 7919);
  }

  @Test
  public void storesRetrievesAndEvictsLeastRecentlyUsed(@TempDir Path dir) {
    // Each entry costs 1000 bytes plus 2 KiB overhead, so 13 fit under 40 KiB.
    LruCacheOnDisk cache = new LruCacheOnDisk(dir.resolve("cache"), 40 * 1024);
    long[] now = {1_000_000_000_000L};
    cache.setClock(() -> now[0] += 1000);

    for (int i = 0; i < 13; i++) {
      assertTrue(cache.store(key(i), value(i)));
    }
    // Reading key 0 makes it the most recently used, which is why it survives the eviction below.
    assertArrayEquals(value(0), cache.retrieve(key(0)));
    assertNull(cache.retrieve("never stored"));

    // The 14th entry ejects down to half the limit, keeping the six most recently used.
    assertTrue(cache.store(key(13), value(13)));
    // Eviction keeps 0, 12, 11, 10, 9 and 8, then adds 13; entries 1 through 7 are gone.
    assertNotNull(cache.retrieve(key(0)));
    for (int i = 8; i <= 13; i++) {
      assertArrayEquals(value(i), cache.retrieve(key(i)), "entry " + i);
    }
    for (int i = 1; i < 8; i++) {
      assertNull(cache.retrieve(key(i)), "entry " + i);
    }
    // Data files sit in subfolders named by the first two characters of the key.
    assertTrue(Files.isDirectory(dir.resolve("cache/data").resolve(key(13).substring(0, 2))));
  }

  @Test
  public void refusesValuesAboveAQuarterAndStoresNothingWhenFrozen(@TempDir Path dir) throws Exception {
    LruCacheOnDisk cache = new LruCacheOnDisk(dir, 16 * 1024);
    // A quarter of 16 KiB is 4 KiB; less the 2048-byte overhead, 2048 bytes is the largest value
    // accepted, and one byte more is refused.
    assertFalse(cache.store("big", new byte[4 * 1024 - 2048 + 1]));
    assertTrue(cache.store("ok", new byte[4 * 1024 - 2048]));

    Files.createFile(dir.resolve("frozen"));
    // A cache built over a folder holding a frozen file refuses new stores, while the entry stored
    // earlier stays readable.
    LruCacheOnDisk frozen = new LruCacheOnDisk(dir, 16 * 1024);
    assertFalse(frozen.store("new", new byte[1]));
    assertNotNull(frozen.retrieve("ok"));
  }
}
