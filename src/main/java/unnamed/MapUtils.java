package unnamed;

import java.util.Map;

import kotlin.collections.MapsKt;

// Kotlin's map helpers for Java callers.
public final class MapUtils {
    private MapUtils() {
    }

    // The value for key; a missing key throws NoSuchElementException.
    public static <K, V> V getValue(K key, Map<K, ? extends V> map) {
        return MapsKt.getValue(map, key);
    }

    // The shared empty read-only map.
    public static <K, V> Map<K, V> emptyMap() {
        return MapsKt.emptyMap();
    }
}
