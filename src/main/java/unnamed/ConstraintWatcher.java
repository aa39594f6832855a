package unnamed;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

// Watches one constraint through its tracker.
public final class ConstraintWatcher {
    public final ConstraintStateTracker tracker;

    public ConstraintWatcher(ConstraintStateTracker tracker) {
        this.tracker = tracker;
    }

    /** Adds listener to the tracker; returns the action that removes it (CallbackTask kind 16). */
    @SuppressWarnings("unchecked")
    public Function0<Unit> watch(ConstraintStateListener listener) {
        tracker.addListener(listener);
        return new CallbackTask(16, this, listener);
    }
}
