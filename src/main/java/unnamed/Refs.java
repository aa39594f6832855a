package unnamed;

// Mutable holders shared between a callback and its caller, like kotlin.jvm.internal.Ref.
public final class Refs {
    private Refs() {
    }

    // Holds one object (Ref.ObjectRef); element starts with the given value.
    public static final class ObjectHolder<T> {
        public T element;

        public ObjectHolder(T element) {
            this.element = element;
        }
    }

    // Holds one flag (Ref.BooleanRef), e.g. whether an image was decoded at a reduced size.
    public static final class Holder {
        public boolean element;
    }
}
