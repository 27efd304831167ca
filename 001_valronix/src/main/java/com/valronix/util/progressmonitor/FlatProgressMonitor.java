package com.valronix.util.progressmonitor;

/**
 * A progress monitor with a single level: the current step out of a number of steps, and messages.
 */
public interface FlatProgressMonitor {
    /**
     * Sets the current step.
     *
     * @param step the number of the step, from 0 to {@code steps}
     * @param steps the number of steps
     * @param name the name of the step
     */
    void setStep(int step, int steps, String name);

    /**
     * @return whether the user asked for the work to stop
     */
    boolean isCanceled();

    void report(String text);

    void reportDetail(String text);

    void reportWarning(String text);

    void reportError(String text);
}
