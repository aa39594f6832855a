package unnamed;

/**
 * HTTP/2 settings by okhttp's ids 0-9 (4: max concurrent streams, 7: initial window size; the
 * others as on the wire). flags has bit id set for each id set.
 */
public final class H2Settings {
    public int flags;
    public final int[] values = new int[10];

    public H2Settings set(int id, int value) {
        if (id >= 0 && id < values.length) {
            flags |= 1 << id;
            values[id] = value;
        }
        return this;
    }

    /** The initial window size: 65535 unless set. */
    public int size() {
        return (flags & (1 << 7)) != 0 ? values[7] : 65535;
    }
}
