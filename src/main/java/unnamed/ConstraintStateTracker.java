/*
 * Reports to its listeners whether the device is plugged in, using the battery broadcast.
 * addListener registers the receiver only when the set goes from empty to one listener, onReceive
 * passes each broadcast to a copy of the set, and stopTracking unregisters it; lock guards the
 * set.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

// Tracks whether the device is charging while it has listeners: the first one starts tracking.
public final class ConstraintStateTracker extends BroadcastReceiver {
    final Object lock = new Object();
    final Set<ConstraintStateListener> listeners = new LinkedHashSet<>();
    private final Context context;

    public ConstraintStateTracker(Context context) {
        this.context = context.getApplicationContext();
    }

    void addListener(ConstraintStateListener listener) {
        synchronized (lock) {
            // The set ignores duplicates, and later listeners join the receiver that is already
            // registered.
            if (listeners.add(listener) && listeners.size() == 1) {
                context.registerReceiver(this, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            }
        }
    }

    void stopTracking() {
        context.unregisterReceiver(this);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // EXTRA_PLUGGED is nonzero for any power source; 0 means on battery and is also the
        // fallback when the extra is missing.
        boolean charging = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0;
        List<ConstraintStateListener> targets;
        synchronized (lock) {
            targets = new ArrayList<>(listeners);
        }
        for (ConstraintStateListener listener : targets) {
            listener.onConstraintChanged(charging);
        }
    }
}
