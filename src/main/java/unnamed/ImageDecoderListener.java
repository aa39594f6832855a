/*
 * The decoder calls onHeaderDecoded with the image's size; when the request has a bound that
 * shrinks the image, the listener sets the target size and marks the shared flag.
 */
package unnamed;

import android.graphics.ImageDecoder;
import android.util.Size;

import kotlin.jvm.internal.Ref;

// Scales an image down to fit the request's size, keeping its aspect, and notes that it did.
public final class ImageDecoderListener implements ImageDecoder.OnHeaderDecodedListener {
    private final ImageLoadRequest request;
    private final Ref.BooleanRef sampled;

    public ImageDecoderListener(ImageLoadRequest request, Ref.BooleanRef sampled) {
        this.request = request;
        this.sampled = sampled;
    }

    @Override
    public void onHeaderDecoded(ImageDecoder decoder, ImageDecoder.ImageInfo info,
            ImageDecoder.Source source) {
        Size size = info.getSize();
        Size max = request.options;
        // With no bound the image decodes at full size.
        if (max == null) {
            return;
        }
        // The smaller ratio makes both sides fit: 4000x3000 into 1000x1000 gives 0.25, so the
        // target is 1000x750.
        double scale = Math.min((double) max.getWidth() / size.getWidth(),
                (double) max.getHeight() / size.getHeight());
        // A scale of 1 or more never enlarges.
        if (scale < 1) {
            // Each side stays at least one pixel after rounding.
            decoder.setTargetSize((int) Math.max(1, Math.round(size.getWidth() * scale)),
                    (int) Math.max(1, Math.round(size.getHeight() * scale)));
            sampled.element = true;
        }
    }
}
