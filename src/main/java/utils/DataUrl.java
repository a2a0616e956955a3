/*
 * Splits a data URL into media type and payload and Base64-decodes the payload, computing each
 * piece on first request and caching it. For "data:image/png;base64,..." type() skips the
 * five-character prefix to return "image/png", and data() returns everything after the first
 * comma.
 */
package utils;

import android.util.Base64;

/**
 * 这是一个dataurl解析工具
 **/

public class DataUrl {
    private String url;
    private String type;
    private String data;
    private byte[] buffer;
    private String decodeString;

    private DataUrl(String url) {
        this.url = url;
    }

    public static DataUrl parse(String url) {
        return new DataUrl(url);
    }

    public String type() {
        if (type == null) {
            type = url.substring(5, url.indexOf(";"));
        }
        return type;
    }

    public String data() {
        if (data == null) {
            return data = url.substring(url.indexOf(",") + 1);
        }
        return data;
    }

    public String decodeData() {
        if (decodeString == null) {
            return decodeString = new String(decode());
        }
        return decodeString;
    }

    public byte[] decode() {
        if (buffer == null) {
            buffer = Base64.decode(data(), Base64.DEFAULT);
        }
        return buffer;
    }


}
