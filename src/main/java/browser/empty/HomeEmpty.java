/*
 * Holds a home tile's row values in public fields and decodes the icon bytes into a Bitmap lazily.
 * The Bitmap is cached after the first getIcon, so a later change to icon_blob does not show.
 */
package browser.empty;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * A home tile: a row of DataStore.Home.
 */
public class HomeEmpty {
    public long _id;
    public String title, url;
    /**
     * The stored icon (WEBP bytes), or null.
     */
    public byte[] icon_blob;
    private Bitmap icon;

    /**
     * The icon decoded from icon_blob, once; null without one.
     */
    public Bitmap getIcon() {
        if (icon == null && icon_blob != null) {
            icon = BitmapFactory.decodeByteArray(icon_blob, 0, icon_blob.length);
        }
        return icon;
    }
}
