package unnamed;

// JSON decoding settings: whether enum values are matched ignoring case.
public final class JsonSettings {
    public final boolean decodeEnumsCaseInsensitive;

    public JsonSettings(boolean decodeEnumsCaseInsensitive) {
        this.decodeEnumsCaseInsensitive = decodeEnumsCaseInsensitive;
    }
}
