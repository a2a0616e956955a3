/*
 * Picks a download's file name out of a Content-Disposition header value.
 */
package moe.zendezo.util;

import android.net.Uri;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FileNameUtil {
    private static final Pattern EXTENDED = Pattern.compile("filename\\*\\s*=\\s*([^']*)'[^']*'([^;\\s]+)", Pattern.CASE_INSENSITIVE);
    private static final Pattern PLAIN = Pattern.compile("filename\\s*=\\s*(\"([^\"]*)\"|[^;]+)", Pattern.CASE_INSENSITIVE);

    /**
     * The file name a Content-Disposition header gives, or null. An RFC 5987 name
     * (filename*=UTF-8''%E4%B8%AD.mp4) wins over a plain one (filename="a.mp4"), which is
     * percent-decoded too.
     */
    public static String parseContentDisposition(String contentDisposition) {
        Matcher m = EXTENDED.matcher(contentDisposition);
        if (m.find()) {
            try {
                // A '+' becomes %2B first so that URLDecoder keeps it rather than turning it into
                // a space; an empty charset means UTF-8, and a bad charset or escape falls through
                // to the plain form.
                return URLDecoder.decode(m.group(2).replace("+", "%2B"), m.group(1).isEmpty() ? "UTF-8" : m.group(1));
            } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            }
        }
        m = PLAIN.matcher(contentDisposition);
        if (m.find()) {
            // A quoted name is taken without its quotes, and an unquoted one runs to the next ';'
            // and is trimmed: "filename=a b.mp4 ; x" gives "a b.mp4".
            String name = m.group(2) != null ? m.group(2) : m.group(1).trim();
            return Uri.decode(name);
        }
        return null;
    }
}
