package browser.empty;

import m3u.M3u8;

/**
 * A media resource found in a page, handed to CreateTaskActivity as a binder.
 */
interface Media {
    M3u8 getM3u();
    String getContentType();
    long length();
    String getUrl();
}
