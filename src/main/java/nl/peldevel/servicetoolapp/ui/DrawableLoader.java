/*
 * Loads an image from storage as a Drawable, refusing with an IOException any image wider or
 * taller than 2048 pixels.
 */
package nl.peldevel.servicetoolapp.ui;

import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;

import java.io.IOException;
import java.io.InputStream;

import nl.peldevel.servicetoolapp.util.storage.StorageAccess;

public class DrawableLoader {

    private final StorageAccess loader;
    private final int maxSize = 2048;

    public DrawableLoader(StorageAccess loader) {
        this.loader = loader;
    }

    /**
     * Returns null for a null path or when storage gives no stream; otherwise the path is opened
     * twice, once to measure the image and once to build the Drawable.
     */
    public Drawable loadDrawable(String iconPath) throws IOException {
        if (iconPath == null) {
            return null;
        } else {
            InputStream stream = loader.openPath(iconPath);

            if (stream == null) {
                return null;
            } else {
                // Only the bounds are needed here; the image is decoded again from a fresh stream below
                final BitmapFactory.Options options = new BitmapFactory.Options();
                try {
                    BitmapFactory.decodeStream(stream, null, options);
                } finally {
                    // Closed in finally so the measuring stream is released even if decoding
                    // throws.
                    stream.close();
                }

                // The comparison is strict: 2048x2048 passes, while 3000x1000 fails on its width.
                if (options.outHeight > this.maxSize || options.outWidth > this.maxSize) {
                    throw new IOException(String.format("Image does not match %dx%d size, instead it is %dx%d", this.maxSize, this.maxSize, options.outWidth, options.outHeight));
                } else {
                    try (InputStream imageStream = loader.openPath(iconPath)) {
                        return Drawable.createFromStream(imageStream, null);
                    }
                }
            }
        }
    }
}
