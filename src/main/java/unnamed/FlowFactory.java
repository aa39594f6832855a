package unnamed;

import kotlinx.coroutines.flow.FlowKt;
import kotlinx.coroutines.flow.SharedFlow;
import kotlinx.coroutines.flow.SharingStarted;

// Makes the shared flow of a producer: its upstream is collected in its scope from the start.
public final class FlowFactory {
    private FlowFactory() {
    }

    public static <T> SharedFlow<T> create(ScopedProducer<T> producer) {
        return FlowKt.shareIn(producer.builder.upstream, producer.scope,
                SharingStarted.Companion.getEagerly(), producer.builder.replay);
    }
}
