package unnamed;

import androidx.work.Logger;

// The log tag of the shared network constraint code, with WorkManager's prefix.
public final class LogTag {
    public static final String TAG = Logger.tagWithPrefix("NetworkRequestConstraintController");

    private LogTag() {
    }
}
