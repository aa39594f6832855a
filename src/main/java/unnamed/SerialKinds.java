package unnamed;

import kotlinx.serialization.descriptors.SerialKind;

// kotlinx-serialization's serial kinds that the JSON code compares against.
public final class SerialKinds {
    private SerialKinds() {
    }

    public static final class ENUM {
        public static final SerialKind.ENUM INSTANCE = SerialKind.ENUM.INSTANCE;

        private ENUM() {
        }
    }
}
