package unnamed;

import kotlinx.serialization.descriptors.SerialKind;

// The descriptor of an enum: one element per constant.
public final class EnumSerialDescriptor extends SerialDescriptorCache {
    public EnumSerialDescriptor(String serialName, int elementsCount) {
        super(serialName, elementsCount);
    }

    @Override
    public SerialKind getKind() {
        return SerialKind.ENUM.INSTANCE;
    }
}
