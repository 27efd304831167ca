package com.valronix.util.progressmonitor;

import java.io.Closeable;

/**
 * A progress monitor that is currently running a task.
 *
 */
public interface RunningProgressMonitor extends Closeable {
    /**
     * Progresses to the next step in the task.
     *
     * @param name The step name (possibly format string)
     */
    void nextStep(String... name);

    /**
     * Called to indicate a task is finished, it will be treated as though it had
     * {@linkplain RunningProgressMonitor#nextStep()} called enough times to complete
     * the task.
     * <p>
     *     It is possible that {@code monitor.start(4)} followed by
     *     {@code monitor.nextStep()} and {@code monitor.finish()} completes the task but
     *     {@code monitor.start(4)} followed by
     *     {@code monitor.nextStep(); monitor.nextStep(); monitor.nextStep(); monitor.nextStep();}
     *     does not.
     * </p>
     */
    void finish();

    /**
     * Narrows Closeable.close() to throw no IOException, so a running monitor can sit in
     * try-with-resources without a catch.
     */
    @Override
    void close();

    /**
     *
     * @return The name of the current step.
     */
    String getFullStepName();
    /**
     * In AbstractRunningProgressMonitor, empty or null names are left out here, while
     * getFullStepName shows them as "<no name>".
     */
    String getSimplifiedFullStepName();
    /**
     * Only the current step's own name, without parent names; AbstractRunningProgressMonitor
     * returns null before any named step and after finish().
     */
    String getStepName();

    /**
     * Updates the step name.
     * @param name The step name (possibly format string). {@code name[0]} should
     *             not depend on arguments 1 to n, to allow for interpretation without
     *             interpolation of arguments.
     */
    void setStepName(String... name);

    /**
     * Creates a subtask.
     *
     * Derived classes should override this where it is possible to display subtasks.
     *
     * @return A child RunningProgressMonitor that is monitoring a subtask.
     */
    ProgressMonitor createChild();

    /**
     * Indicates whether the task has been canceled.
     *
     * Tasks should check this periodically.
     *
     * @return Whether or not the task has been canceled.
     */
    boolean isCanceled();

    /**
     * Log information.
     *
     * @param text The message
     */
    void report(String text);
    /**
     * Log detailed information.
     *
     * @param text The message
     */
    void reportDetail(String text);

    /**
     * Log a warning.
     *
     * @param text The message
     */
    void reportWarning(String text);

    /**
     * Log an error.
     *
     * @param text The message
     */
    void reportError(String text);
}
