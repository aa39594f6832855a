package unnamed;

import okio.FileSystem;
import okio.Path;

// Opens the source of an image request's data.
public final class ImageSources {
    private ImageSources() {
    }

    public static FileSource open(Path file, FileSystem fileSystem) {
        return new FileSource(file, fileSystem);
    }
}
