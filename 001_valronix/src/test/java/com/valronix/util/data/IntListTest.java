/*
 * Checks that IntList.filter keeps only values in the set, in order and with duplicates: 9, 3 and
 * 7 are dropped, and 8, never present, adds nothing.
 */
package com.valronix.util.data;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import org.junit.jupiter.api.Test;

public class IntListTest {
  @Test
  public void filterKeepsExactlyTheListedValues() {
    IntList list = IntList.wrapArray(new int[] {5, 1, 9, 5, 3, 7, 1});
    IntHashSet keep = new IntHashSet();
    keep.add(5);
    keep.add(1);
    keep.add(8);
    list.filter(keep);
    assertArrayEquals(new int[] {5, 1, 5, 1}, list.toArray());
  }
}
