/*
 * Decides whether an intercepted WebView request carries audio or video and reports each media URL
 * it finds to a Callback. parse queues a ParseTask, which reads the request's Accept, Range, title
 * and other headers and its query string, picks a MIME type, and calls load once per media URL.
 * load fills a MediaEmpty with the URL, headers, cookie, type, title and file name and hands it to
 * the callback. It also queues a LengthTask that writes the content length into that same object
 * afterwards.
 */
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

    private static void load(Callback callback, String url, String referer, String userAgent, String type, String title, String origin) {
        final MediaEmpty empty = new MediaEmpty();
        empty.url = url;
        empty.referer = referer;
        empty.origin = origin;

        try {
            // A failure here leaves cookie null, and LengthTask then sends no Cookie header.
            empty.cookie = CookieManager.getInstance().getCookie(empty.url);
        } catch (Exception e) {
        }
        empty.userAgent = userAgent;

        // A request whose type could not be worked out is treated as MP4.
        if (type == null) type = "video/mp4";
        empty.type = type;

        final String ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(empty.type);
        // With no title the extension stands in, and MoeWebView.onLoadMedia puts the page title before it.
        empty.title = title != null ? title : ext;
        // An m3u extension becomes mp4 in the file name only; the type, and a title taken from
        // ext, keep m3u.
        empty.name = title + "." + ("m3u".equals(ext) ? "mp4" : ext);

        // The length is fetched on another thread into this same object, so the callback may see
        // it before length is set.
        if (!empty.name.endsWith(".m3u")) Promise.async(new LengthTask(url, userAgent, referer, origin, empty));
        callback.onLoadMedia(empty);
    }

    private static String[] urlsInQuery(String url) {
        final List<String> list = new ArrayList<>();
        final int queryStart = url.indexOf("?");
        if (queryStart != -1) {
            final String[] params = url.substring(queryStart + 1).split("&");
            for (int i = 0; i < params.length; i++) {
                final String param = params[i];
                final int eq = param.indexOf("=");
                if (eq == -1)continue;
                try {
                    final String value = URLDecoder.decode(param.substring(eq + 1));
                    if (value.startsWith("http"))list.add(value);
                }catch (Exception e) {}
            }
        }
        return list.toArray(new String[list.size()]);
    }


    static class LengthTask implements Runnable {

        /**
         * Asks the server for the media's size with the same User-Agent, Referer, Origin and
         * Cookie the page used, with a 30 second connect timeout; any failure leaves me.length as
         * it was.
         */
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
                conn.setDoInput(false);
                conn.setDoOutput(false);
                // Reading the length is what sends the request; -1 is stored when the server gives
                // no Content-Length.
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
            // Only the decoded form is used for matching; the raw URL is loaded, and urlsInQuery gets it
            // so encoded '&' and '=' inside values don't split parameters.
            final String url = Uri.decode(req.getUrl().toString());
            final Map<String, String> headers = req.getRequestHeaders();
            final String userAgent = headers.get("User-Agent");
            final String referer = headers.get("Referer");
            String title = headers.get("title");
            final String origin = headers.get("Origin");
            // Puts the page title in front unless the header title already contains it, e.g.
            // fromTitle "Show" and title "ep1" give "Show-ep1"; a missing header title stays null.
            if (fromTitle != null && title != null && !title.contains(fromTitle)) title = fromTitle + "-" + title;

            final String accept = headers.get("Accept");
            if (accept != null) {
                Matcher m = MEDIA_TYPE.matcher(accept);
                // An explicit audio or video type in Accept wins and ends the search with one
                // report.
                if (m.find()) {
                    load(call, req.getUrl().toString(), referer, userAgent, m.group(1), title, origin);
                    return;
                }

                // These declared kinds are taken as non-media, so nothing is reported; any other
                // Accept value falls through to the URL checks.
                if (accept.startsWith("image") || accept.startsWith("application") || accept.startsWith("text"))return;
            }

            final String range = headers.get("Range");
            // Without a Range header the URL is judged by its file suffix. The http URLs embedded
            // in its query are checked first and each match is reported on its own; only if none
            // matched is the request URL itself checked.
            if (range == null) {
                boolean foundMedia = false;
                final String[] embeddedUrls = urlsInQuery(req.getUrl().toString());
                for (int i = 0; i < embeddedUrls.length; i++) {
                    final String embeddedUrl = embeddedUrls[i];
                    final int pathStart = embeddedUrl.indexOf("/",10);
                    String suffix = MimeTypes.getMediaSuffix(embeddedUrl.substring(pathStart == -1 ? 0 : pathStart));
                    if (suffix == null)continue;
                    foundMedia = true;
                    load(call, embeddedUrl, referer, userAgent, MimeTypeMap.getSingleton().getMimeTypeFromExtension(suffix), title, origin);
                }

                if (!foundMedia) {
                    final int pathStart = url.indexOf("/", 10);
                    String suffix = MimeTypes.getMediaSuffix(url.substring(pathStart == -1 ? 0 : pathStart));
                    if (suffix == null)return;
                    load(call, req.getUrl().toString(), referer, userAgent, MimeTypeMap.getSingleton().getMimeTypeFromExtension(suffix), title, origin);
                }
                return;
            }

            // A Range request is always reported. An unknown extension gives a null type, which
            // load turns into video/mp4.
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

    /**
     * Returns once the task is queued; the callback is then called from that task once per media
     * URL found, possibly never.
     */
    public static void parse(String fromTitle, Callback callback, WebResourceRequest req) {
        Promise.async(new ParseTask(req, fromTitle, callback));
    }
}
