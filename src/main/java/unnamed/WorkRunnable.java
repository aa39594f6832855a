package unnamed;

import androidx.work.WorkManager;

import java.util.UUID;

// A task for WorkManager's task thread. Kind 29, the only one: cancel the work with the given id.
public final class WorkRunnable implements Runnable {
    private final Object owner;
    private final Object argument;

    public WorkRunnable(int kind, Object owner, Object argument) {
        this.owner = owner;
        this.argument = argument;
    }

    @Override
    public void run() {
        WorkManager.getInstance(((WorkUpdater) owner).context).cancelWorkById((UUID) argument);
    }
}
