/*
 * Adapts a flat, fixed-scale progress monitor to nested tasks. Each started task holds its step
 * weights and a current step index. When a step starts or is renamed, the task computes its
 * overall fraction and either sends it, scaled to 0..1000, to the FlatProgressMonitor, or, if it
 * belongs to a child monitor, passes it up as the fraction of the parent's current step. Children
 * are created through createChild, which links the new monitor to the running task and gives it
 * that task's full step names. Cancellation checks and messages go straight to the flat monitor.
 */
package com.valronix.util.progressmonitor.impl;

import com.valronix.util.progressmonitor.FlatProgressMonitor;
import com.valronix.util.progressmonitor.ProgressMonitor;
import com.valronix.util.progressmonitor.RunningProgressMonitor;

import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@link ProgressMonitor} that reports to a {@link FlatProgressMonitor},
 * translating hierarchical progress into stepped progress.
 *
 */
public class FlatToHierarchicalProgressMonitor extends AbstractProgressMonitor {
    private static final Logger logger = LoggerFactory.getLogger(FlatToHierarchicalProgressMonitor.class);
    /**
     * Fixed scale sent to setStep, so progress values lie in 0..STEPS.
     */
    private static final int STEPS = 1000;
    /**
     * Null for a top-level monitor, and only a top-level monitor writes progress to the flat
     * monitor directly.
     */
    private final FlatToHierarchicalProgressMonitor.Started parent;
    private final FlatProgressMonitor monitor;
    private final List<String> parentMonitorNames;

    public FlatToHierarchicalProgressMonitor(final FlatProgressMonitor monitor) {
        this(monitor, "");
    }

    public FlatToHierarchicalProgressMonitor(final FlatProgressMonitor monitor, final String monitorName) {
        this(null, monitor, Collections.singletonList(monitorName));
    }

    private FlatToHierarchicalProgressMonitor(Started parent, final FlatProgressMonitor monitor, List<String> parentMonitorNames) {
        this.parentMonitorNames = parentMonitorNames;
        this.parent = parent;
        this.monitor = monitor;
    }

    @Override
    public RunningProgressMonitor start(int... stepsWeights) {
        final AbstractRunningProgressMonitor running = new Started(stepsWeights);
        // Only a top-level start resets the flat monitor to 0. A child start leaves the displayed
        // progress alone until its first step update.
        if (this.parent == null)
            monitor.setStep(0, STEPS, running.getSimplifiedFullStepName());
        return running;
    }

    private class Started extends AbstractRunningProgressMonitor {
        private int current = 0;
        private final int[] steps;
        /**
         * Kept so that renaming this task's step keeps the fraction its child reported last.
         */
        private double currentChildPercentage;

        Started(int[] steps) {
            super(parentMonitorNames);
            this.steps = steps;
        }

        private void updateStepped(double childPercentage, String childStepName) {
            this.currentChildPercentage = childPercentage;
            double actual = 0;
            // current may equal steps.length after the last nextStep, which means the whole task
            // is done; only going past that throws.
            if (current > steps.length)
                throw new IllegalStateException("Trying to start step " + (current + 1) + " out of " + steps.length);
            for (int i = 0; i < current; i++)
                actual += steps[i];
            if (current < steps.length)
                actual += steps[current] * childPercentage;
            double total = 0;
            for (int i : steps)
                total += i;
            final double percentage = actual / total;
            if (parent == null)
                monitor.setStep(Math.min((int)Math.round(percentage * STEPS), STEPS - 1), STEPS, childStepName);
            else
                parent.updateStepped(percentage, childStepName);
        }

        @Override
        public void finish() {
            // finish counts as one more step. start(4) followed by three nextStep calls and finish
            // ends at 4 with no debug log, while four nextStep calls and finish end at 5 and log.
            current++;

            if (current != steps.length)
                logger.debug("Did " + current + " out of " + steps.length + " steps");
            // A child's finish pushes nothing to its parent; the parent's progress moves only when
            // its own step changes or a child reports a step.
            if (parent == null)
                monitor.setStep(STEPS, STEPS, getSimplifiedFullStepName());
            super.finish();
        }

        @Override
        public void setStepName(String... name) {
            super.setStepName(name);
            updateStepped(currentChildPercentage, getSimplifiedFullStepName());
        }

        @Override
        public void nextStep(String... name) {
            // Calls the superclass setter so this class's setStepName does not push progress a
            // second time, and progress is updated once with the child fraction reset to 0 for the
            // new step.
            super.setStepName(name);
            current++;
            updateStepped(0, getSimplifiedFullStepName());
        }

        @Override
        public ProgressMonitor createChild() {
            // The child shares the flat monitor and gets this task's full name list, so its step
            // names are shown after the parent names.
            return new FlatToHierarchicalProgressMonitor(this, monitor, getFullStepNames());
        }

        @Override
        public boolean isCanceled() {
            return monitor.isCanceled();
        }

        @Override
        public void report(String text) {
            monitor.report(text);
        }

        @Override
        public void reportDetail(String text) {
            monitor.reportDetail(text);
        }

        @Override
        public void reportWarning(String text) {
            monitor.reportWarning(text);
        }

        @Override
        public void reportError(String text) {
            monitor.reportError(text);
        }
    }
}
