package unnamed;

import java.io.Closeable;
import java.io.IOException;
import java.nio.ByteBuffer;

import okio.BufferedSource;

// An image file read through okio; request() loads bytes into the buffer that getBuffer() drains.
public final class BufferedImageSource implements Closeable {
    private final BufferedSource source;
    private final Bytes buffer = new Bytes();

    BufferedImageSource(BufferedSource source) {
        this.source = source;
    }

    public boolean request(long byteCount) throws IOException {
        boolean loaded = source.request(byteCount);
        buffer.size = source.getBuffer().size();
        return loaded;
    }

    public Bytes getBuffer() {
        return buffer;
    }

    @Override
    public void close() throws IOException {
        source.close();
    }

    // The loaded bytes; size counts those not yet read.
    public final class Bytes {
        public long size;

        public boolean exhausted() {
            return source.getBuffer().exhausted();
        }

        public int read(ByteBuffer sink) throws IOException {
            int count = source.getBuffer().read(sink);
            size -= count;
            return count;
        }
    }
}
