package unnamed;

import android.content.Context;

import java.util.UUID;

/**
 * Starts a worker's work afresh. workTag is the worker's class name, which WorkManager puts on
 * each of its requests.
 */
public final class WorkUpdater {
    public final Context context;
    public final WorkTaskExecutor taskExecutor;
    public final String workTag;

    public WorkUpdater(Context context, String workTag) {
        this.context = context;
        this.taskExecutor = new WorkTaskExecutor(context);
        this.workTag = workTag;
    }

    /** Cancels the request id, then schedules a new one (CallbackTask kind 17). */
    public void restart(UUID id) {
        new CallbackTask(17, this, id).invoke();
    }
}
