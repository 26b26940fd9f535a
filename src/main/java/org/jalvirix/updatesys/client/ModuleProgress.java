/*
 * Tracks progress through weighted steps and passes each change up a chain of parent progresses,
 * so nested tasks drive one overall value. All state is guarded by this object's monitor, and the
 * parent is updated only after that lock is released.
 */
package org.jalvirix.updatesys.client;

/**
 * Progress as a row of steps: each step has a volume (its share of the whole) and a value from 0
 * to 1. fillStep ends the current step. A child progress sets its parent's step value to its own
 * value.
 */
public class ModuleProgress {
    private final ModuleProgress parent;
    private double               done;
    private double               stepVolume = 1.0d;
    private double               stepValue;
    private UpdateClient.Module  stepID;
    private boolean              indeterminated;

    public ModuleProgress() {
        this(null);
    }

    public ModuleProgress(final ModuleProgress parent) {
        this.parent = parent;
    }

    public synchronized double getValue() {
        // done is the sum of the volumes of the finished steps; for example, done 0.5 with volume
        // 0.25 and value 0.4 gives 0.6, and the result is capped at 1.
        return Math.min(1.0d, done + stepVolume * stepValue);
    }

    public synchronized double getStepValue() {
        return stepValue;
    }

    public synchronized UpdateClient.Module getStepID() {
        return stepID;
    }

    public synchronized boolean isIndeterminated() {
        return indeterminated;
    }

    public synchronized void setStepID(final UpdateClient.Module stepID) {
        this.stepID = stepID;
    }

    public synchronized void setIndeterminated(final boolean indeterminated) {
        this.indeterminated = indeterminated;
    }

    public void setStepVolume(final double volume) {
        synchronized (this) {
            stepVolume = volume;
        }
        // This runs outside the synchronized block, so this lock is not held while the parent's
        // lock is taken.
        updateParent();
    }

    public void setStepValue(final double value) {
        synchronized (this) {
            // The value is clamped to the range 0 to 1, so out-of-range input cannot push the
            // total past this step's share.
            stepValue = Math.max(0.0d, Math.min(1.0d, value));
        }
        updateParent();
    }

    public void setStepValue(final long value, final long total) {
        // A zero or negative total yields 0 instead of dividing by zero; for example, 30 of 120
        // gives 0.25.
        setStepValue(total > 0 ? (double) value / total : 0.0d);
    }

    public void fillStep() {
        synchronized (this) {
            // stepVolume is left unchanged, so the next step reuses it unless setStepVolume is
            // called again.
            done = Math.min(1.0d, done + stepVolume);
            stepValue = 0.0d;
            indeterminated = false;
        }
        updateParent();
    }

    private void updateParent() {
        if (parent != null) {
            // The parent sees this whole progress as the value of its current step.
            parent.setStepValue(getValue());
        }
    }
}
