/*
 * Acts as both the monitor and its running task. Each start call and createChild return this same
 * instance, so nested use never allocates a new object, and step changes, reports and close do
 * nothing. The notNull helpers replace null with a fresh instance, so callers can report without
 * null checks.
 */
package com.valronix.util.progressmonitor.impl;

import com.valronix.util.progressmonitor.MonitoredIterable;
import com.valronix.util.progressmonitor.ProgressMonitor;
import com.valronix.util.progressmonitor.RunningProgressMonitor;

/**
 * A monitor that no-ops every task.
 *
 */
public class NullProgressMonitor implements RunningProgressMonitor, ProgressMonitor {
    public static RunningProgressMonitor notNull(RunningProgressMonitor monitor) {
        return monitor == null ? new NullProgressMonitor() : monitor;
    }

    public static ProgressMonitor notNull(ProgressMonitor monitor) {
        return monitor == null ? new NullProgressMonitor() : monitor;
    }

    @Override
    public <T> MonitoredIterable<T> wrap(Iterable<T> iterable) {
        // wrap still counts the iterable's elements through the shared helper, even though no
        // progress is shown.
        return AbstractProgressMonitor.wrap(this, iterable);
    }

    @Override
    public RunningProgressMonitor start(final int... stepsWeights) {
        return this;
    }

    @Override
    public RunningProgressMonitor start(final int numSteps) {
        return this;
    }

    @Override
    public void nextStep(String... nextStepName) { }

    @Override
    public void finish() { }

    @Override
    public void close() { }

    @Override
    public String getStepName() {
        // All three name getters return null here, unlike AbstractRunningProgressMonitor, whose
        // full names are never null.
        return null;
    }

    @Override
    public String getFullStepName() {
        return null;
    }

    @Override
    public String getSimplifiedFullStepName() {
        return null;
    }

    @Override
    public void setStepName(String... stepName) { }

    @Override
    public ProgressMonitor createChild() {
        return this;
    }

    @Override
    public boolean isCanceled() {
        return false;
    }

    @Override
    public void report(String text) {
    }

    @Override
    public void reportDetail(String text) {
    }

    @Override
    public void reportWarning(String text) {
    }

    @Override
    public void reportError(String text) {
    }

}
