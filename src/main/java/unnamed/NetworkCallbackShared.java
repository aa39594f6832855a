package unnamed;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkRequest;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

// The one ConnectivityManager callback shared by every ConnectionCallback, and its state.
public final class NetworkCallbackShared extends ConnectivityManager.NetworkCallback {
    static final Object LOCK = new Object();
    static final Map<ConnectionCallback, NetworkRequest> CALLBACKS = new LinkedHashMap<>();
    static final NetworkCallbackShared networkCallback = new NetworkCallbackShared();
    // The callback while it is registered with the system, else null.
    static ConnectivityManager.NetworkCallback sharedCallback;
    // The network last reported available; a callback added later is told at once.
    static Network cachedNetwork;
    static boolean isRegistered;

    /**
     * Adds callback; the first one registers the shared callback with request. Returns the action
     * that removes callback again (CallbackTask kind 0).
     */
    @SuppressWarnings("unchecked")
    public static Function0<Unit> register(ConnectivityManager manager, NetworkRequest request,
            ConnectionCallback callback) {
        boolean connected;
        synchronized (LOCK) {
            CALLBACKS.put(callback, request);
            if (!isRegistered) {
                manager.registerNetworkCallback(request, networkCallback);
                sharedCallback = networkCallback;
                isRegistered = true;
            }
            connected = cachedNetwork != null;
        }
        if (connected) {
            callback.onConnectionChanged(true);
        }
        return new CallbackTask(0, callback, manager);
    }

    @Override
    public void onAvailable(Network network) {
        dispatch(network);
    }

    @Override
    public void onLost(Network network) {
        dispatch(null);
    }

    private static void dispatch(Network network) {
        List<ConnectionCallback> targets;
        synchronized (LOCK) {
            cachedNetwork = network;
            targets = new ArrayList<>(CALLBACKS.keySet());
        }
        for (ConnectionCallback callback : targets) {
            callback.onConnectionChanged(network != null);
        }
    }
}
