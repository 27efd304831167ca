/*
 * Default RunningProgressMonitor that tracks only a current step name and puts a fixed list of
 * parent names in front of it when building full names. nextStep only renames the step, finish
 * clears the name, and close calls finish. The detail, warning and error reports all funnel into
 * report, which does nothing, so a subclass can override report alone or each level separately.
 * createChild returns a no-op monitor, and the task never reports itself as canceled.
 */
package com.valronix.util.progressmonitor.impl;

import com.valronix.util.progressmonitor.ProgressMonitor;
import com.valronix.util.progressmonitor.RunningProgressMonitor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public abstract class AbstractRunningProgressMonitor implements RunningProgressMonitor {
    protected String currentStepName;
    /**
     * Names of the enclosing tasks, kept as given and always placed before the current step name.
     */
    private final List<String> parentMonitorNames;

    public AbstractRunningProgressMonitor(List<String> parentMonitorNames) {
        this.parentMonitorNames = parentMonitorNames;
    }

    @Override
    public void nextStep(String... name) {
        setStepName(name);
    }

    @Override
    public void finish() {
        currentStepName = null;
    }

    @Override
    public void close() {
        finish();
    }

    @Override
    public String getFullStepName() {
        // The full name keeps empty parent names as "<no name>", while the simplified name drops
        // them. Parents ["", "Load"] with step "row 3" give "<no name> - Load - row 3" versus
        // "Load - row 3".
        return merge(getFullStepNames(), true);
    }

    @Override
    public String getSimplifiedFullStepName() {
        return merge(getFullStepNames(), false);
    }

    protected List<String> getFullStepNames() {
        List<String> result = new ArrayList<>();

        result.addAll(parentMonitorNames);
        // After finish, currentStepName is null, so only the parent names appear.
        if (currentStepName != null)
            result.add(currentStepName);
        return result;
    }

    private static String merge(List<String> names, boolean includeEmpty) {
        StringBuilder result = new StringBuilder();

        for (String name : names) {
            if (isEmpty(name)) {
                if (!includeEmpty)
                    continue;
                name = fixName(name);
            }
            if (result.length() > 0)
                result.append(" - ");
            result.append(name);
        }
        return result.toString();
    }

    @Override
    public String getStepName() {
        return currentStepName;
    }

    @Override
    public void setStepName(String... name) {
        currentStepName = formatName(name);
    }

    @Override
    public ProgressMonitor createChild() {
        return new NullProgressMonitor();
    }

    @Override
    public boolean isCanceled() {
        return false;
    }

    @Override
    public void report(String text) { }

    @Override
    public void reportDetail(String text) {
        report(text);
    }

    @Override
    public void reportWarning(String text) {
        report(text);
    }

    @Override
    public void reportError(String text) {
        report(text);
    }

    private static String fixName(String name) {
        return isEmpty(name) ? "<no name>" : name;
    }

    private static boolean isEmpty(String str) {
        return str == null || str.isEmpty();
    }

    /** Formats a step name, using {@code name[0]} as a format string when further arguments are given. */
    private static String formatName(String... name) {
        // No arguments gives null, which then reads as having no current step. A single element is
        // used verbatim, so a '%' in a lone name is not treated as a format. Extra arguments are
        // Strings, so ["%s of %s", "3", "10"] gives "3 of 10", but a numeric conversion such as %d
        // throws IllegalFormatConversionException.
        if (name.length < 1)
            return null;
        else if (name.length == 1)
            return name[0];
        else
            return String.format(name[0], Arrays.copyOfRange(name, 1, name.length));
    }
}
