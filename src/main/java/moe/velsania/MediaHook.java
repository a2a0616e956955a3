/*
 * Fetches a media request with OkHttp in place of the WebView, copying the page's request headers
 * and the WebView's cookies, so the answer can describe the media before the page gets it. hook
 * builds the request, reads the type and length from the response, and parses the body when the
 * MediaEmpty reports a playlist. It then calls Callback.onLoad on the calling thread and wraps the
 * same response as a WebResourceResponse.
 */
package moe.velsania;

import adblock.webkit.MoeWebRequest;

import android.webkit.CookieManager;
import android.webkit.WebResourceResponse;

import browser.empty.MediaEmpty;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

import m3u.M3u8;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import utils.MLog;
import utils.OkHttp;

/**
 * Loads a media request for the WebView itself, so that its answer fills in the MediaEmpty found
 * for it: the MIME type, the full length (from Content-Range for a range request) and, for an HLS
 * playlist, the parsed playlist. The filled MediaEmpty goes to Callback.onLoad and the answer is
 * passed on to the page unchanged. When the request fails or does not succeed (not 2xx), null
 * lets the WebView load it on its own.
 */
public class MediaHook {

    /**
     * Never throws. It returns null for an I/O failure and for an IllegalArgumentException, which
     * covers a malformed URL or header in the builder and a Content-Range total that
     * Long.parseLong rejects.
     */
    public static WebResourceResponse hook(MoeWebRequest request, MediaEmpty me, Callback callback) {
        String url = request.getStringUrl();
        Request.Builder rb = new Request.Builder().url(url);
        for (Map.Entry<String, String> header : request.getRequestHeaders().entrySet()) {
            rb.header(header.getKey(), header.getValue());
        }
        // OkHttp unzips the body only when it asked for compression itself.
        rb.removeHeader("Accept-Encoding");
        // The CookieManager's cookie for this URL replaces any Cookie header copied from the page;
        // when it has none, the copied header stays.
        String cookie = CookieManager.getInstance().getCookie(url);
        if (cookie != null) {
            rb.header("Cookie", cookie);
        }
        try {
            Response response = OkHttp.execute(rb.build());
            if (!response.isSuccessful()) {
                response.close();
                return null;
            }
            ResponseBody body = response.body();
            MediaType mediaType = body.contentType();
            if (mediaType != null) {
                me.type = mediaType.type() + "/" + mediaType.subtype();
            }
            String range = response.header("Content-Range");
            // Only a 206 with a known total gives the full length: "bytes 0-1023/52428800" yields
            // 52428800 from after the last '/'. A total of "*" is unknown, so the body's own
            // length is used instead, which OkHttp reports as -1 when the server sent none.
            if (response.code() == HttpURLConnection.HTTP_PARTIAL && range != null && range.lastIndexOf('/') != -1 && !range.endsWith("*")) {
                me.length = Long.parseLong(range.substring(range.lastIndexOf('/') + 1).trim());
            } else {
                me.length = body.contentLength();
            }
            InputStream data = body.byteStream();
            // A playlist must be read whole to be parsed, so its bytes are kept and given both to
            // the parser and to the WebView. The base is the final URL after redirects, so
            // relative entries resolve against it.
            if (me.isM3u()) {
                byte[] playlist = body.bytes();
                me.m3u = M3u8.parse(response.request().url().toString(), new ByteArrayInputStream(playlist), request.getRequestHeaders(), false);
                data = new ByteArrayInputStream(playlist);
            }
            // onLoad runs before anything is returned, so the MediaEmpty is complete, playlist
            // included, when the callback sees it.
            callback.onLoad(me);
            Map<String, String> headers = new HashMap<>();
            // A header sent several times is joined into one value with ", ", because the map
            // holds one value per name.
            for (String name : response.headers().names()) {
                headers.put(name, String.join(", ", response.headers(name)));
            }
            // Without a Content-Type, the MIME type and charset are null. An empty reason phrase,
            // as HTTP/2 answers have, becomes "OK", since WebResourceResponse rejects an empty
            // one.
            return new WebResourceResponse(
                    mediaType == null ? null : me.type,
                    mediaType == null || mediaType.charset() == null ? null : mediaType.charset().name(),
                    response.code(),
                    response.message().isEmpty() ? "OK" : response.message(),
                    headers, data);
        } catch (IOException | IllegalArgumentException e) {
            MLog.log(e);
            return null;
        }
    }

    public interface Callback {
        void onLoad(MediaEmpty me);
    }
}
