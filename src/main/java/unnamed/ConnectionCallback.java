package unnamed;

// Told when the shared network callback sees the network come or go.
public interface ConnectionCallback {
    void onConnectionChanged(boolean connected);
}
