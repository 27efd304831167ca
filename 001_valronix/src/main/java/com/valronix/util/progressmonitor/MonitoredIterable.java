package com.valronix.util.progressmonitor;

/**
 * An {@link Iterable} that reports each step to its monitor as it is walked.
 */
public interface MonitoredIterable<T> extends Iterable<T> {
    /**
     * @return the monitor of the task that walking this iterable advances
     */
    RunningProgressMonitor monitor();
}
