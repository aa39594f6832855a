package unnamed;

import java.util.Map;

// A JSON format instance: its settings and the names its decoder accepts.
public final class JsonContext {
    public final JsonSettings settings;

    public JsonContext(JsonSettings settings) {
        this.settings = settings;
    }

    /** Each alternative name of reader's elements to the element's index (CallbackTask kind 24). */
    @SuppressWarnings("unchecked")
    public Map<String, Integer> alternativeNames(JsonElementReader reader) {
        return (Map<String, Integer>) new CallbackTask(24, reader, this).invoke();
    }
}
