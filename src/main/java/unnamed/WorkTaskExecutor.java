package unnamed;

import android.content.Context;

import androidx.work.impl.WorkManagerImpl;

// Runs tasks one after another on WorkManager's own task thread.
public final class WorkTaskExecutor {
    private final Context context;

    public WorkTaskExecutor(Context context) {
        this.context = context;
    }

    public void execute(Runnable task) {
        WorkManagerImpl.getInstance(context).getWorkTaskExecutor().executeOnTaskThread(task);
    }
}
