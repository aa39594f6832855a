package unnamed;

import android.graphics.drawable.Drawable;
import android.util.Size;

import kotlin.jvm.internal.Ref;

import okio.FileSystem;
import okio.Path;

// An image file to decode, with the largest size wanted (options; null keeps the image's size).
public final class ImageLoadRequest {
    public final Path data;
    public final FileSystem fileSystem;
    public final Size options;
    // Set by decode(): whether the image was decoded smaller than it is.
    public boolean sampled;

    public ImageLoadRequest(Path data, FileSystem fileSystem, Size options) {
        this.data = data;
        this.fileSystem = fileSystem;
        this.options = options;
    }

    /** Decodes the file into a Drawable (CallbackTask kind 15). */
    public Drawable decode() {
        Ref.BooleanRef sampledHolder = new Ref.BooleanRef();
        Drawable drawable = (Drawable) new CallbackTask(15, this, sampledHolder).invoke();
        sampled = sampledHolder.element;
        return drawable;
    }
}
