package unnamed;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlinx.coroutines.flow.Flow;
import kotlinx.coroutines.flow.SharedFlow;

// A cold flow made hot: shared in a scope.
public final class FlowSource {
    private FlowSource() {
    }

    // The cold upstream and how many values the shared flow replays to new collectors.
    public static final class Builder<T> {
        final Flow<T> upstream;
        final int replay;

        public Builder(Flow<T> upstream, int replay) {
            this.upstream = upstream;
            this.replay = replay;
        }

        /** The shared flow, started in scope when first asked for (CallbackTask kind 18). */
        @SuppressWarnings("unchecked")
        public Lazy<SharedFlow<T>> shareIn(FlowScope scope) {
            return LazyKt.lazy(new CallbackTask(18, this, scope));
        }
    }
}
