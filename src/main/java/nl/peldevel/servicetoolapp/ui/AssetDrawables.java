/*
 * Loads a Drawable from an external asset file through the asset provider. It returns null when
 * the file name is null or no stream is available.
 */
package nl.peldevel.servicetoolapp.ui;

import android.app.Activity;
import android.graphics.drawable.Drawable;

import java.io.IOException;
import java.io.InputStream;

import nl.peldevel.servicetoolapp.util.assets.AssetProvider;

public class AssetDrawables {

    public static final String TAG = "AssetDrawables";
    private final AssetProvider m_assetProvider;

    public AssetDrawables(AssetProvider assetProvier) {
        m_assetProvider = assetProvier;
    }

    public Drawable drawableFromAsset(Activity m_processMonitor, String drawableFileName) {
        if (drawableFileName == null) {
            return null;
        }

        InputStream is = m_assetProvider.inputStreamFromExternalFile(drawableFileName);
        if (is == null) {
            return null;
        }

        try {
            // createFromStream gives null if the data cannot be decoded; the finally block closes
            // the stream either way and ignores a failed close.
            return Drawable.createFromStream(is, null);
        } finally {
            try {
                is.close();
            } catch (IOException ignored) {
            }
        }
    }
}
