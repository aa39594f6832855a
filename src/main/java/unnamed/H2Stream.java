package unnamed;

import java.io.IOException;

// One stream of an H2Connection; writeWindow is the number of bytes it may still send.
public final class H2Stream {
    public final int id;
    private final H2Connection connection;
    public long writeWindow;
    public H2ErrorCode errorCode;

    H2Stream(int id, H2Connection connection) {
        this.id = id;
        this.connection = connection;
        this.writeWindow = connection.peerSettings.size();
    }

    /** Resets the stream with errorCode (RST_STREAM to the peer); a closed stream stays as it is. */
    public void close(H2ErrorCode errorCode, IOException cause) throws IOException {
        synchronized (this) {
            if (this.errorCode != null) {
                return;
            }
            this.errorCode = errorCode;
        }
        synchronized (connection) {
            connection.streams.remove(id);
        }
        connection.writer.rstStream(id, errorCode);
    }
}
