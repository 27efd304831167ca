/*
 * Tests the hierarchical progress monitor by wrapping a flat Recorder that logs each step and name
 * it receives, then asserting the exact step numbers. Recorder checks that every report uses a
 * 1000-step scale. The tests cover a nested child inside a parent's step, iterables wrapped to
 * report one step per item, and a comparator that reports while a list sorts, with finish()
 * completing to 1000.
 */
package com.valronix.util.progressmonitor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valronix.util.progressmonitor.comparator.ProgressComparator;
import com.valronix.util.progressmonitor.impl.FlatToHierarchicalProgressMonitor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.junit.jupiter.api.Test;

public class ProgressMonitorTest {
  /** Records every step the hierarchical monitor reports. */
  private static class Recorder implements FlatProgressMonitor {
    final List<Integer> steps = new ArrayList<>();
    final List<String> names = new ArrayList<>();

    @Override
    public void setStep(int step, int steps, String name) {
      // Fails the test at once if any report uses a scale other than 1000 steps.
      assertEquals(1000, steps);
      this.steps.add(step);
      names.add(name);
    }

    @Override public boolean isCanceled() { return false; }
    @Override public void report(String text) { }
    @Override public void reportDetail(String text) { }
    @Override public void reportWarning(String text) { }
    @Override public void reportError(String text) { }
  }

  /**
   * A non-strict check: equal neighbouring steps pass, and only a fall fails.
   */
  private static void assertRising(List<Integer> steps) {
    for (int i = 1; i < steps.size(); i++) {
      assertTrue(steps.get(i - 1) <= steps.get(i), steps.toString());
    }
  }

  @Test
  public void nestedStepsAndWrappedIterablesReportRisingProgress() {
    Recorder flat = new Recorder();
    RunningProgressMonitor task = new FlatToHierarchicalProgressMonitor(flat, "build").start(1, 1, 2);
    task.nextStep("compile");
    RunningProgressMonitor child = task.createChild().start(2);
    child.nextStep("link");
    child.finish();
    task.nextStep("package");
    List<String> seen = new ArrayList<>();
    for (String item : task.createChild().wrap(Arrays.asList("a", "b", "c"))) {
      seen.add(item);
    }
    task.finish();

    assertEquals(Arrays.asList("a", "b", "c"), seen);
    // Traced expectation: 0 at start, compile at 250, and the two-step child's link at 375,
    // halfway across compile's 250-wide slice. Package follows at 500, then the three wrapped
    // items at 667, 833 and 1000, thirds of the remaining 500.
    assertEquals(Arrays.asList(0, 250, 375, 500, 667, 833, 1000), flat.steps);
    assertTrue(flat.names.get(1).contains("compile"), flat.names.toString());
    assertTrue(flat.names.get(2).contains("link"), flat.names.toString());
    assertTrue(flat.names.get(3).contains("package"), flat.names.toString());
  }

  @Test
  public void wrappedIterableReportsOneStepPerItem() {
    Recorder flat = new Recorder();
    for (String item : new FlatToHierarchicalProgressMonitor(flat).wrap(Arrays.asList("a", "b", "c"))) {
      assertTrue(item.length() == 1);
    }
    assertEquals(1000, (int) flat.steps.get(flat.steps.size() - 1));
    // Three items plus the starting point give four distinct steps, ending at 1000.
    assertEquals(4, flat.steps.stream().distinct().count(), flat.steps.toString());
  }

  @Test
  public void comparatorReportsWhileSorting() {
    Recorder flat = new Recorder();
    List<Integer> values = new ArrayList<>();
    for (int i = 0; i < 64; i++) {
      values.add((i * 37) % 64);
    }
    ProgressComparator<Integer> comparator = new ProgressComparator<>(Comparator.<Integer>naturalOrder(),
        ProgressComparator.expectedComparisonsForSorting(values), new FlatToHierarchicalProgressMonitor(flat));
    values.sort(comparator);
    int beforeFinish = flat.steps.size();
    comparator.finish();

    // 384 is 64 values times log2 64, which is 6.
    assertEquals(384, ProgressComparator.expectedComparisonsForSorting(values));
    assertTrue(beforeFinish > 2, flat.steps.toString());
    // Sorting alone stays below 1000; only finish() brings progress to the end.
    assertTrue(flat.steps.get(beforeFinish - 1) < 1000);
    assertEquals(1000, (int) flat.steps.get(flat.steps.size() - 1));
    assertRising(flat.steps);
    assertEquals(0, (int) values.get(0));
    assertEquals(63, (int) values.get(63));
  }
}
