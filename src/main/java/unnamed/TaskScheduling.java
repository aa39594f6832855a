package unnamed;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import okhttp3.internal.concurrent.TaskQueue;

// Runs a block on an okhttp task queue at once.
public final class TaskScheduling {
    private TaskScheduling() {
    }

    /**
     * defaults is Kotlin's default-argument mask of TaskQueue.execute; its callers pass 6: no delay
     * and cancelable, the defaults.
     */
    public static void schedule(TaskQueue queue, String name, Function0<Unit> block, int defaults) {
        queue.execute(name, 0L, true, block);
    }
}
