package com.valronix.util.progressmonitor.comparator;

import com.valronix.util.progressmonitor.ProgressMonitor;
import com.valronix.util.progressmonitor.RunningProgressMonitor;
import com.valronix.util.progressmonitor.impl.NullProgressMonitor;

import java.util.Collection;
import java.util.Comparator;

/**
 * Thin wrapper around a comparator that updates a progress monitor.
 */
public class ProgressComparator<T> implements Comparator<T> {
    /** The number of comparisons between progress messages. */
    private static final int REPORT_EVERY = 10;

    private final Comparator<T> next;
    private final RunningProgressMonitor monitor;
    private int expectedComparisonsRemaining;

    /**
     * One way to approximate the number of comparisons needed to sort a collection.
     *
     * {@code n * log2(n)}, where {@code col.size() = n}.
     */
    public static int expectedComparisonsForSorting(Collection<?> col) {
        final int size = col.size();
        // Example: 8 elements give 8 * 3 = 24. For 0 elements, log is negative infinity and the
        // product is NaN, which Math.round turns into 0; 1 element gives 0.
        return (int) Math.round(size * Math.log(size) / Math.log(2));
    }

    /**
     * Creates a new ProgressComparator that wraps another comparator.
     *
     * @param next The comparator to wrap to.
     * @param expectedComparisons The expected number of comparisons (accurate or approximate).
     * @param monitor A progress monitor to report to.
     */
    public ProgressComparator(Comparator<T> next, int expectedComparisons, ProgressMonitor monitor) {
        if (next == null)
            throw new IllegalArgumentException("next == null");
        this.next = next;
        this.expectedComparisonsRemaining = expectedComparisons;
        // One monitor step per REPORT_EVERY comparisons, at least 1: 24 expected comparisons give
        // 2 steps, 5 give 1.
        this.monitor = NullProgressMonitor.notNull(monitor)
               .start(Math.max(expectedComparisonsRemaining / REPORT_EVERY, 1));
    }

    /** Indicates that comparisons are now finished, completing the task in the progress monitor. */
    public void finish() {
        // Completes the task even if fewer comparisons ran than expected.
        monitor.finish();
    }

    @Override
    public int compare(T o1, T o2) {
        // The counter never drops below 1, so comparisons beyond the estimate report nothing more.
        // With 24 expected, steps fire when 20 and 10 remain, matching the 2 steps started.
        if (expectedComparisonsRemaining > 1) {
            expectedComparisonsRemaining--;
            if (expectedComparisonsRemaining % REPORT_EVERY == 0)
                monitor.nextStep();
        }
        return next.compare(o1, o2);
    }

}
