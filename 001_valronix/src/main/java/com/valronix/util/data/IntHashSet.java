/*
 * Stores ints by linear probing in a table whose length is a power of two, kept at most half full
 * so every probe reaches a free slot.
 */
package com.valronix.util.data;

import java.util.Arrays;

/**
 * A set of ints, kept in an open-addressed hash table without boxing.
 */
public class IntHashSet {
  /**
   * Marks empty slots, so this value itself is tracked by hasFree and not in the table.
   */
  private static final int FREE = Integer.MIN_VALUE;

  private int[] table = new int[16];
  private int size;
  private boolean hasFree;

  public IntHashSet(int... values) {
    Arrays.fill(table, FREE);
    for (int v : values) {
      add(v);
    }
  }

  /** Adds {@code value}; returns whether it was new. */
  public boolean add(int value) {
    if (value == FREE) {
      boolean added = !hasFree;
      hasFree = true;
      return added;
    }
    // With 16 slots, the ninth distinct value gives (8+1)*2 = 18 > 16, so the table doubles to 32
    // before that value is placed.
    if ((size + 1) * 2 > table.length) {
      int[] old = table;
      table = new int[old.length * 2];
      Arrays.fill(table, FREE);
      size = 0;
      for (int v : old) {
        if (v != FREE) add(v);
      }
    }
    int i = slot(value);
    if (table[i] == value) return false;
    table[i] = value;
    size++;
    return true;
  }

  public boolean contains(int value) {
    return value == FREE ? hasFree : table[slot(value)] == value;
  }

  private int slot(int value) {
    int mask = table.length - 1;
    int i = (value * 0x9E3779B9) >>> 7 & mask;
    while (table[i] != FREE && table[i] != value) {
      i = (i + 1) & mask;
    }
    return i;
  }
}
