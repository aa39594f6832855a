/*
 * Opens a file of an okio file system as a BufferedImageSource and closes it again.
 */
package unnamed;

import java.io.Closeable;
import java.io.IOException;

import okio.FileSystem;
import okio.Okio;
import okio.Path;

// An image file in a file system; close() closes what buffered() opened.
public final class FileSource implements Closeable {
    public final Path file;
    public final FileSystem fileSystem;
    private BufferedImageSource opened;

    public FileSource(Path file, FileSystem fileSystem) {
        this.file = file;
        this.fileSystem = fileSystem;
    }

    public BufferedImageSource buffered() throws IOException {
        // Each call opens a new source and overwrites opened, so close reaches only the last one.
        opened = new BufferedImageSource(Okio.buffer(fileSystem.source(file)));
        return opened;
    }

    @Override
    public void close() throws IOException {
        // Calling close before buffered does nothing.
        if (opened != null) {
            opened.close();
        }
    }
}
