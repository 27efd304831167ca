/*
 * Gives ProgressMonitor implementations a shared wrap and an equal-weight start(int), and leaves
 * the weighted start(int...) to subclasses. start(n) builds an array of n ones and hands it to the
 * weighted start. The static wrap starts a task sized by the iterable's element count as soon as
 * the wrapper is built. Its single-use iterator advances one step for each element after the
 * first, then finishes the task the first time hasNext returns false.
 */
package com.valronix.util.progressmonitor.impl;

import com.valronix.util.progressmonitor.MonitoredIterable;
import com.valronix.util.progressmonitor.ProgressMonitor;
import com.valronix.util.progressmonitor.RunningProgressMonitor;

import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

public abstract class AbstractProgressMonitor implements ProgressMonitor {
    @Override
    public <T> MonitoredIterable<T> wrap(Iterable<T> iterable) {
        return wrap(this, iterable);
    }

    @Override
    public RunningProgressMonitor start(int numSteps) {
        // A negative numSteps makes this allocation throw NegativeArraySizeException, while zero
        // passes an empty weight array on unchanged.
        final int[] steps = new int[numSteps];
        Arrays.fill(steps, 1);
        return start(steps);
    }

    /**
     * Wraps {@code iterable} so that iterating over it (only once) reports progress
     * to a task started on {@code monitor}, one step per element.
     */
    public static <T> MonitoredIterable<T> wrap(final ProgressMonitor monitor, final Iterable<T> iterable) {
        return new MonitoredIterable<T>() {
            // The task is started when the wrapper is constructed, before iterator() is ever
            // called.
            private final RunningProgressMonitor startedMonitor = monitor.start(sizeAdjusted(iterable));
            private boolean started = false;
            private boolean finished = false;

            @Override
            public Iterator<T> iterator() {
                if (started)
                    throw new IllegalStateException("Can only use once");
                started = true;
                final Iterator<T> it = iterable.iterator();
                return new Iterator<T>() {
                    private boolean first = true;

                    @Override
                    public boolean hasNext() {
                        boolean result = it.hasNext();
                        // The finished flag keeps repeated hasNext calls at the end from finishing
                        // the task more than once.
                        if (!result && !finished) {
                                startedMonitor.finish();
                                finished = true;
                        }
                        return result;
                    }
                    
                    @Override
                    public T next() {
                        // Skipping the first element means n elements produce n-1 nextStep calls,
                        // and finish() in hasNext completes the last step. For example, 3 elements
                        // give 2 nextStep calls, then finish.
                        if (!first)
                            startedMonitor.nextStep();
                        first = false;
                        return it.next();
                    }

                    @Override
                    public void remove() {
                        it.remove();
                    }
                };
            }

            @Override
            public RunningProgressMonitor monitor() {
                return startedMonitor;
            }
        };
    }

    private static int sizeAdjusted(Iterable<?> items) {
        final int size = sizeBase(items);
        // An empty iterable counts as one step, so start is never called with zero steps.
        return size == 0 ? 1 : size;
    }

    private static int sizeBase(Iterable<?> items) {
        if (items instanceof Collection)
            return ((Collection<?>)items).size();
        if (items instanceof Map)
            return ((Map<?,?>)items).size();
        int result = 0;
        // Other iterables are counted by iterating them once up front, so the source is traversed
        // twice: once here and once in iterator().
        for (Iterator<?> it = items.iterator(); it.hasNext(); it.next())
            result++;
        return result;
    }
}
