package unnamed;

import kotlin.Lazy;
import kotlin.LazyKt;

// An enum's constants and its descriptor: the one given, or one built from the constants.
public final class EnumValuesSerializer {
    public final Enum[] values;
    // The descriptor given to use instead of a built one, or null.
    public final SerialDescriptorCache descriptor;
    private final Lazy<SerialDescriptorCache> resolved;

    @SuppressWarnings("unchecked")
    public EnumValuesSerializer(String serialName, Enum[] values, SerialDescriptorCache descriptor) {
        this.values = values;
        this.descriptor = descriptor;
        this.resolved = LazyKt.lazy(new CallbackTask(20, this, serialName));
    }

    /** Built on first use (CallbackTask kind 20). */
    public SerialDescriptorCache getDescriptor() {
        return resolved.getValue();
    }
}
