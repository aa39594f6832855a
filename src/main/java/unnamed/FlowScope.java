package unnamed;

import kotlin.coroutines.CoroutineContext;
import kotlinx.coroutines.CoroutineScope;

// The coroutine scope a shared flow runs in.
public final class FlowScope implements CoroutineScope {
    private final CoroutineContext context;

    public FlowScope(CoroutineContext context) {
        this.context = context;
    }

    @Override
    public CoroutineContext getCoroutineContext() {
        return context;
    }
}
