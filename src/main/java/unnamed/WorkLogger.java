package unnamed;

import androidx.work.Logger;

// WorkManager's logger (androidx.work.Logger) for the constraint code.
public final class WorkLogger {
    private static final WorkLogger INSTANCE = new WorkLogger();

    public static WorkLogger get() {
        return INSTANCE;
    }

    public void log(String tag, String message) {
        Logger.get().debug(tag, message);
    }
}
