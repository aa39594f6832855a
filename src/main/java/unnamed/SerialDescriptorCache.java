package unnamed;

import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor;

// A descriptor whose elements are added one by one (kotlinx-serialization's generated descriptor).
public class SerialDescriptorCache extends PluginGeneratedSerialDescriptor {
    public SerialDescriptorCache(String serialName, int elementsCount) {
        super(serialName, null, elementsCount);
    }
}
