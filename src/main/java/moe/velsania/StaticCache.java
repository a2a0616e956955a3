/*
 * Answers scripts, style sheets, images and fonts from disk when a fresh entry exists, and
 * otherwise fetches them with OkHttp. interceptRequest checks the request type and looks for both
 * files named by the MD5 of the URL. A hit goes out through response. On a miss, the Content-Type
 * file is written and the body stream is handed, with the body file and expected length, to a
 * CacheInputStream.
 */
package moe.velsania;

import adblock.AdBlockManager;
import adblock.webkit.MoeWebRequest;

import android.content.Context;
import android.webkit.CookieManager;
import android.webkit.WebResourceResponse;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.Map;

import moe.io.LazyFileInputStream;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import utils.Md5Utils;
import utils.MLog;
import utils.OkHttp;
import utils.StringUtils;

/**
 * The "static_cache" setting: scripts, style sheets, images and fonts are kept in a disk cache
 * (external cache dir, "static") and served from it. An entry is used for a week, or for ever
 * when "cache_infinite" is on. Each entry is the body, named by the MD5 of its URL, and a
 * ".type" file beside it with its Content-Type.
 */
public class StaticCache {
    /**
     * Seven days in milliseconds: 7 × 24 × 60 × 60 × 1000 = 604,800,000.
     */
    private static final long MAX_AGE = 7 * 24 * 60 * 60 * 1000L;
    private static StaticCache sStaticCache;
    private final File dir;

    private StaticCache(Context context) {
        dir = new File(context.getExternalCacheDir(), "static");
        // mkdirs does nothing when the directory already exists, so a restart keeps earlier
        // entries.
        dir.mkdirs();
    }

    public static synchronized StaticCache getDefault(Context context) {
        if (sStaticCache == null) {
            sStaticCache = new StaticCache(context.getApplicationContext());
        }
        return sStaticCache;
    }

    /**
     * The cached answer, or a fresh one that is cached while the WebView reads it; null for other
     * kinds of requests, for answers other than 200, and on errors, so the WebView loads it
     * itself.
     */
    public WebResourceResponse interceptRequest(MoeWebRequest request) {
        // Any other request type returns null here, before the URL is hashed, and is never stored.
        switch (request.getType()) {
            case SCRIPT:
            case STYLESHEET:
            case IMAGE:
            case FONT:
                break;
            default:
                return null;
        }
        String url = request.getStringUrl();
        String name = Md5Utils.md5(url);
        File file = new File(dir, name);
        File typeFile = new File(dir, name + ".type");
        try {
            // Age is measured from the body file's last-modified time, so an entry written eight
            // days ago is fetched again unless cache_infinite is on. Both files must exist for a
            // hit.
            if (file.isFile() && typeFile.isFile()
                    && (Settings.getBoolean("cache_infinite") || System.currentTimeMillis() - file.lastModified() < MAX_AGE)) {
                return response(StringUtils.getString(new FileInputStream(typeFile)), new LazyFileInputStream(file));
            }
            Request.Builder rb = new Request.Builder().url(url);
            for (Map.Entry<String, String> header : request.getRequestHeaders().entrySet()) {
                rb.header(header.getKey(), header.getValue());
            }
            // OkHttp unzips the body only when it asked for compression itself.
            rb.removeHeader("Accept-Encoding");
            String cookie = CookieManager.getInstance().getCookie(url);
            if (cookie != null) {
                rb.header("Cookie", cookie);
            }
            Response response = OkHttp.execute(rb.build());
            // Only a full 200 is stored; a 206 partial body or a 304 with no body would leave an
            // incomplete or empty entry.
            if (response.code() != HttpURLConnection.HTTP_OK) {
                response.close();
                return null;
            }
            // When the server sends no Content-Type, the type the request expects is stored
            // instead.
            String contentType = response.header("Content-Type", request.getContentType());
            // The type file is written first; the entry counts as a hit only once the body file
            // exists beside it.
            FileOutputStream fos = new FileOutputStream(typeFile);
            fos.write(contentType.getBytes());
            fos.close();
            ResponseBody body = response.body();
            // The expected length, -1 when the server sent none, goes along with the target file.
            return response(contentType, new CacheInputStream(body.byteStream(), file, body.contentLength()));
        } catch (IOException | IllegalArgumentException e) {
            MLog.log(e);
            return null;
        }
    }

    /**
     * Every answer says 200 "OK" with the shared headers, from disk or network alike.
     * "text/javascript; charset=utf-8" becomes MIME "text/javascript" with charset "UTF-8". A type
     * MediaType cannot parse is passed on whole as the MIME.
     */
    private static WebResourceResponse response(String contentType, InputStream data) {
        MediaType mediaType = MediaType.parse(contentType);
        String mime = mediaType == null ? contentType : mediaType.type() + "/" + mediaType.subtype();
        String charset = mediaType == null || mediaType.charset() == null ? null : mediaType.charset().name();
        return new WebResourceResponse(mime, charset, HttpURLConnection.HTTP_OK, "OK", AdBlockManager.HEADERS, data);
    }
}
