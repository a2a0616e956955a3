/*
 * Holds what is known about one media resource and answers the Media getters straight from its
 * public fields. isM3u treats a resource as HLS when a playlist is attached or when its MIME type,
 * in any letter case, is one of four HLS types.
 */
package browser.empty;

import java.util.Map;

import m3u.M3u8;

/**
 * A media resource found in a page. Its binder carries it to CreateTaskActivity; m3u is the parsed
 * playlist when there is one.
 */
public class MediaEmpty extends Media.Stub {
    public String url;
    public String type;
    public String title;
    public String name;
    public String referer;
    public String origin;
    public String userAgent;
    public String cookie;
    public Map<String, String> request;
    /**
     * -1 means the length is unknown, and length() returns it unchanged.
     */
    public long length = -1;
    public long duration;
    public boolean noWaterMark;
    public M3u8 m3u;

    public MediaEmpty() {
    }

    public MediaEmpty(String url) {
        this.url = url;
    }

    /**
     * A parsed playlist, or an HLS MIME type.
     */
    public boolean isM3u() {
        return m3u != null || (type != null && type.matches("(?i)(application/vnd\\.apple\\.mpegurl|application/x-mpegurl|audio/x-mpegurl|audio/mpegurl)"));
    }

    @Override
    public M3u8 getM3u() {
        return m3u;
    }

    @Override
    public String getContentType() {
        return type;
    }

    @Override
    public long length() {
        return length;
    }

    @Override
    public String getUrl() {
        return url;
    }
}
