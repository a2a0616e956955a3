package browser.webkit;

import android.net.Uri;
import android.webkit.CookieManager;
import android.webkit.MimeTypeMap;
import android.webkit.WebResourceRequest;

import browser.empty.MediaEmpty;
import browser.utils.MimeTypes;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

import moe.app.Promise;
import moe.zendezo.util.SslSocketUtils;

/**
 * Turns an intercepted WebView request into zero, one or several MediaEmpty callbacks, worked out
 * off the caller's thread through Promise.async.
 */
public class MediaParse {
    public interface Callback {
        void onLoadMedia(MediaEmpty me);
    }


    private static Pattern MEDIA_TYPE = Pattern.compile("((audio|video)/[a-zA-Z0-9\\-]{1,})");

    private static void load(Callback callback, String _url, String referer, String userAgent, String type, String title, String origin) {
        final MediaEmpty empty = new MediaEmpty();
        empty.url = _url;
        empty.referer = referer;
        empty.origin = origin;

        // If the cookie lookup throws, cookie stays null and LengthTask sends no Cookie header.
        try {
            empty.cookie = CookieManager.getInstance().getCookie(empty.url);
        } catch (Exception e) {
        }
        empty.userAgent = userAgent;

        // Unknown MIME types default to video/mp4, so the name always gets an extension lookup.
        if (type == null) type = "video/mp4";
        empty.type = type;

        final String e = MimeTypeMap.getSingleton().getExtensionFromMimeType(empty.type);
        // With no title the extension stands in, and MoeWebView.onLoadMedia puts the page title before it.
        empty.title = title != null ? title : e;
        empty.name = title + "." + ("m3u".equals(e) ? "mp4" : e);

        // LengthTask writes length into the same object handed to the callback.
        if (!empty.name.endsWith(".m3u")) Promise.async(new LengthTask(_url, userAgent, referer, origin, empty));
        callback.onLoadMedia(empty);
    }

    private static String[] checkUrl(String url) {
        final List<String> list = new ArrayList<>();
        final int h = url.indexOf("?");
        if (h != -1) {
            final String[] ls = url.substring(h + 1).split("&");
            for (int i = 0; i < ls.length; i++) {
                final String str = ls[i];
                final int j = str.indexOf("=");
                if (j == -1)continue;
                try {
                    final String u = URLDecoder.decode(str.substring(j + 1));
                    if (u.startsWith("http"))list.add(u);
                }catch (Exception e) {}
            }
        }
        return list.toArray(new String[list.size()]);
    }


    static class LengthTask implements Runnable {

        @Override
        public void run() {
            HttpURLConnection conn = null;
            try {
                conn = (HttpURLConnection) new URL(url).openConnection();
                if (conn instanceof HttpsURLConnection) {
                    ((HttpsURLConnection) conn).setSSLSocketFactory(SslSocketUtils.getSSLSocketFactory());
                }

                if (useragent != null) conn.setRequestProperty("User-Agent", useragent);
                if (referer != null) conn.setRequestProperty("Referer", referer);
                if (origin != null) conn.setRequestProperty("Origin", origin);
                if (me.cookie != null) conn.setRequestProperty("Cookie", me.cookie);
                conn.setConnectTimeout(30 * 1000);
                // The length comes from the response headers only; on any failure, length is left
                // unchanged.
                conn.setDoInput(false);
                conn.setDoOutput(false);
                me.length = conn.getContentLengthLong();
            } catch (Exception e) {
            } finally {
                if (conn != null) conn.disconnect();
            }
        }

        private final String url;
        private final String useragent;
        private final String referer;
        private final String origin;
        private final MediaEmpty me;

        LengthTask(String url, String useragent, String referer, String origin, MediaEmpty me) {
            this.url = url;
            this.useragent = useragent;
            this.referer = referer;
            this.origin = origin;
            this.me = me;
        }
    }

    static class ParseTask implements Runnable {
        @Override
        public void run() {
            // Only the decoded form is used for matching; the raw URL is loaded, and checkUrl gets it
            // so encoded '&' and '=' inside values don't split parameters.
            final String url = Uri.decode(req.getUrl().toString());
            final Map<String, String> headers = req.getRequestHeaders();
            final String userAgent = headers.get("User-Agent");
            final String referer = headers.get("Referer");
            String title = headers.get("title");
            final String origin = headers.get("Origin");
            // Prefixes the page title unless it is already present, e.g. "Page" and "ep1" give
            // "Page-ep1".
            if (fromTitle != null && title != null && !title.contains(fromTitle)) title = fromTitle + "-" + title;

            final String Accept = headers.get("Accept");
            if (Accept != null) {
                Matcher m = MEDIA_TYPE.matcher(Accept);
                // An explicit audio/ or video/ Accept type wins over every other check.
                if (m.find()) {
                    load(call, req.getUrl().toString(), referer, userAgent, m.group(1), title, origin);
                    return;
                }

                if (Accept.startsWith("image") || Accept.startsWith("application") || Accept.startsWith("text"))return;
            }

            final String Range = headers.get("Range");
            if (Range == null) {
                boolean d = false;
                final String[] arr = checkUrl(req.getUrl().toString());
                for (int i = 0; i < arr.length; i++) {
                    final String _url = arr[i];
                    final int r = _url.indexOf("/",10);
                    String suffix = MimeTypes.isMedia(_url.substring(r == -1 ? 0 : r));
                    if (suffix == null)continue;
                    d = true;
                    load(call, _url, referer, userAgent, MimeTypeMap.getSingleton().getMimeTypeFromExtension(suffix), title, origin);
                }

                // The request URL itself is used only when no embedded URL looked like media.
                if (!d) {
                    final int r = url.indexOf("/", 10);
                    String suffix = MimeTypes.isMedia(url.substring(r == -1 ? 0 : r));
                    if (suffix == null)return;
                    load(call, req.getUrl().toString(), referer, userAgent, MimeTypeMap.getSingleton().getMimeTypeFromExtension(suffix), title, origin);
                }
                return;
            }

            // A Range request is treated as media even without a known extension; a null type
            // becomes video/mp4 in load.
            String ext = MimeTypeMap.getFileExtensionFromUrl(url);
            final String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);

            load(call, req.getUrl().toString(), referer, userAgent, type, title, origin);
        }

        private final WebResourceRequest req;
        private final String fromTitle;
        private final Callback call;

        ParseTask(WebResourceRequest req, String fromTitle, Callback call) {
            this.req = req;
            this.fromTitle = fromTitle;
            this.call = call;
        }
    }

    public static void parse(String fromTitle, Callback callback, WebResourceRequest req) {
        Promise.async(new ParseTask(req, fromTitle, callback));
    }
}
