package unnamed;

// A flow builder paired with the scope it is to be shared in.
public final class ScopedProducer<T> {
    final FlowSource.Builder<T> builder;
    final FlowScope scope;

    public ScopedProducer(FlowSource.Builder<T> builder, FlowScope scope) {
        this.builder = builder;
        this.scope = scope;
    }
}
