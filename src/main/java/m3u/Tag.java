/*
 * Common type for playlist entries; getUrl gives the resolved address.
 */
package m3u;

import android.os.Parcelable;

public interface Tag extends Parcelable {
    String getUrl();
}
