package unnamed;

import android.content.Context;

import androidx.work.ListenableWorker;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

// Schedules a worker's work on the task thread.
public final class WorkSchedulerHelper {
    private WorkSchedulerHelper() {
    }

    /** Enqueues a new request for the worker whose class name is workTag. */
    public static void scheduleWork(Context context, WorkTaskExecutor taskExecutor, String workTag) {
        taskExecutor.execute(() -> {
            try {
                Class<? extends ListenableWorker> worker =
                        Class.forName(workTag).asSubclass(ListenableWorker.class);
                WorkManager.getInstance(context).enqueue(new OneTimeWorkRequest.Builder(worker).build());
            } catch (ClassNotFoundException e) {
                throw new IllegalArgumentException("No worker class " + workTag, e);
            }
        });
    }
}
