package unnamed;

import java.io.Closeable;

import kotlin.io.CloseableKt;

// Closes a resource after use as Kotlin's use {} does: a failure while closing is added to cause.
public class ResourceCloser {
    ResourceCloser() {
    }

    public static void closeFinally(Closeable resource, Throwable cause) {
        CloseableKt.closeFinally(resource, cause);
    }
}
