package unnamed;

import android.graphics.ImageDecoder;
import android.util.Size;

import okio.FileSystem;

// The decoder source that reads an image straight from its file, where there is one.
public final class ImageSourceFactory {
    private ImageSourceFactory() {
    }

    /**
     * A file of the system file system is decoded from the file; otherwise null, and the caller
     * decodes a buffered copy. The size is applied by the decoder's listener.
     */
    public static ImageDecoder.Source create(FileSource source, Size options, boolean direct) {
        if (source.fileSystem == FileSystem.SYSTEM) {
            return ImageDecoder.createSource(source.file.toFile());
        }
        return null;
    }
}
