/*
 * Holds one HTTP/2 connection: its stream map, the peer's settings and a Writer for SETTINGS,
 * RST_STREAM and GOAWAY frames. ReaderRunnable reads incoming frames, passes each non-ACK SETTINGS
 * to CallbackTask kind 22, and adds a stream for each new HEADERS stream id, queuing CallbackTask
 * kind 21 for it. close resets the streams, sends GOAWAY and shuts the queue down; the
 * connection's monitor guards streams and closed.
 */
package unnamed;

import java.io.Closeable;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.internal.concurrent.TaskQueue;
import okhttp3.internal.concurrent.TaskRunner;
import okio.Buffer;
import okio.BufferedSink;
import okio.BufferedSource;

// One HTTP/2 connection: the peer's settings, the open streams, and the frame writer.
public final class H2Connection {
    public final String connectionName;
    public final Writer writer;
    public final Listener listener;
    public final Map<Integer, H2Stream> streams = new LinkedHashMap<>();
    public final TaskQueue taskQueue;
    public H2Settings peerSettings = new H2Settings();
    private boolean closed;

    public H2Connection(String connectionName, BufferedSink sink, Listener listener,
            TaskRunner taskRunner) {
        this.connectionName = connectionName;
        this.writer = new Writer(sink);
        this.listener = listener;
        this.taskQueue = taskRunner.newQueue();
    }

    /** Resets every stream with streamCode and ends the connection with a GOAWAY. */
    public void close(H2ErrorCode connectionCode, H2ErrorCode streamCode, IOException cause) {
        H2Stream[] open;
        // The closed flag makes close run only once, and copying the streams under the lock lets
        // the resets and writes run without holding the monitor.
        synchronized (this) {
            if (closed) {
                return;
            }
            closed = true;
            open = streams.values().toArray(new H2Stream[0]);
        }
        for (H2Stream stream : open) {
            // A failed reset or GOAWAY is swallowed, so the later steps and the queue shutdown
            // still run.
            try {
                stream.close(streamCode, cause);
            } catch (IOException ignored) {
            }
        }
        try {
            writer.goAway(connectionCode);
        } catch (IOException ignored) {
        }
        try {
            writer.close();
        } catch (IOException ignored) {
        }
        taskQueue.shutdown();
    }

    public interface Listener {
        void onStream(H2Stream stream) throws IOException;

        void onSettings(H2Connection connection, H2Settings settings);
    }

    // Reads the peer's frames: SETTINGS are applied, HEADERS of a new stream id open a stream.
    public static final class ReaderRunnable implements Runnable {
        public final H2Connection connection;
        private final BufferedSource source;

        public ReaderRunnable(H2Connection connection, BufferedSource source) {
            this.connection = connection;
            this.source = source;
        }

        @Override
        public void run() {
            try {
                // request(9) waits for a full frame header and returns false at end of input,
                // which ends the loop without closing the connection.
                while (source.request(9)) {
                    // The 24-bit length is one byte shifted 16 left, plus an unsigned short: bytes
                    // 00 01 00 give 256.
                    int length = (source.readByte() & 0xff) << 16 | (source.readShort() & 0xffff);
                    int type = source.readByte();
                    int flags = source.readByte();
                    int streamId = source.readInt() & 0x7fffffff;
                    // Type 4 is SETTINGS; flag bit 1 marks an acknowledgement, which falls through
                    // and is skipped.
                    if (type == 4 && (flags & 1) == 0) {
                        H2Settings settings = new H2Settings();
                        // Each entry is a 2-byte id and a 4-byte value, hence the step of 6. Wire
                        // id 3 is stored at index 4 and wire id 4 at index 7, the reverse of the
                        // Writer's mapping.
                        for (int i = 0; i < length; i += 6) {
                            int id = source.readShort();
                            settings.set(id == 3 ? 4 : id == 4 ? 7 : id, source.readInt());
                        }
                        new CallbackTask(22, this, settings).invoke();
                        continue;
                    }
                    // Every other payload, HEADERS included, is discarded; only the stream id of a
                    // HEADERS frame is used.
                    source.skip(length);
                    if (type == 1) {
                        headers(streamId);
                    }
                }
            } catch (IOException e) {
                // Any read failure, a cut-off frame included, ends the connection with
                // PROTOCOL_ERROR for it and for every stream.
                connection.close(H2ErrorCode.PROTOCOL_ERROR, H2ErrorCode.PROTOCOL_ERROR, e);
            }
        }

        @SuppressWarnings("unchecked")
        private void headers(int streamId) {
            H2Stream stream;
            synchronized (connection) {
                // A repeated HEADERS frame on a known stream id queues no second onStream task.
                if (connection.streams.containsKey(streamId)) {
                    return;
                }
                stream = new H2Stream(streamId, connection);
                connection.streams.put(streamId, stream);
            }
            // The task is named after the connection and the stream id, as in name[5] onStream.
            connection.taskQueue.execute(connection.connectionName + "[" + streamId + "] onStream", 0L,
                    true, new CallbackTask(21, connection, stream));
        }
    }

    // Writes frames to the peer.
    public static final class Writer implements Closeable {
        private final BufferedSink sink;

        Writer(BufferedSink sink) {
            this.sink = sink;
        }

        /** A SETTINGS frame with each id set, by its wire id. */
        public synchronized void settings(H2Settings settings) throws IOException {
            Buffer payload = new Buffer();
            // flags is a bitmask of set indexes: with flags 0b10000, only index 4 is written, as
            // wire id 3.
            for (int id = 0; id < 10; id++) {
                if (((1 << id) & settings.flags) != 0) {
                    payload.writeShort(id == 4 ? 3 : id == 7 ? 4 : id);
                    payload.writeInt(settings.values[id]);
                }
            }
            frame(4, 0, payload);
        }

        synchronized void rstStream(int streamId, H2ErrorCode errorCode) throws IOException {
            frame(3, streamId, new Buffer().writeInt(errorCode.httpCode));
        }

        synchronized void goAway(H2ErrorCode errorCode) throws IOException {
            frame(7, 0, new Buffer().writeInt(0).writeInt(errorCode.httpCode));
        }

        private void frame(int type, int streamId, Buffer payload) throws IOException {
            int length = (int) payload.size();
            // The header matches what the reader expects: 3-byte length, type, flags always 0,
            // then the stream id.
            sink.writeByte(length >>> 16).writeShort(length).writeByte(type).writeByte(0);
            sink.writeInt(streamId).write(payload, length);
            sink.flush();
        }

        @Override
        public synchronized void close() throws IOException {
            sink.close();
        }
    }
}
