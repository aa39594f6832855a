package unnamed;

// ResourceCloser.closeFinally for buffered image sources.
public final class SourceCloser extends ResourceCloser {
    private SourceCloser() {
    }
}
