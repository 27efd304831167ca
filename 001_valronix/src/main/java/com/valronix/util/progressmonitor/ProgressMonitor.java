package com.valronix.util.progressmonitor;

/**
 * Interface that monitors progress of a task.
 *
 */
public interface ProgressMonitor {
    /**
     * Wraps the given iterable in a {@link MonitoredIterable} that automatically reports on the progress.
     *
     * @param <T> Type of the returned iterator.
     * @param iterable
     * @return <code>iterable</code> wrapped in a {@link MonitoredIterable}
     */
    public <T> MonitoredIterable<T> wrap(Iterable<T> iterable);

    /**
     * Starts a task that is then independently monitored.
     *
     * @param numSteps The number of steps in the sub-task. Once this many {@link RunningProgressMonitor#nextStep nextStep()} have been called, the task
     *                 will be complete.
     * @return A RunningProgressMonitor that can be used to monitor the progress of that task.
     */
    RunningProgressMonitor start(int numSteps);

    /**
     * Starts a task that is then independently monitored.
     *
     * @param stepsWeights The relative weight of each step in the sub-task.
     * @return A RunningProgressMonitor that can be used to monitor the progress of that task.
     */
    RunningProgressMonitor start(int... stepsWeights);
}
