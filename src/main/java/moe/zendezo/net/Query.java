/*
 * Probes a URL and reports what it serves: status, size, content type, file name, Content-MD5 and,
 * for M3U playlists, the parsed M3u8. run sends one request and handles a redirect or a 403 itself
 * by building a follow-up Query. That Query starts at once and takes over the same callback
 * Message, so the whole chain posts at most one Result or Exception. cancel passes down the chain
 * through followUp.
 */
package moe.zendezo.net;

import android.net.Uri;
import android.os.Message;
import android.text.TextUtils;
import android.webkit.URLUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

import m3u.M3u8;

import utils.BytesUtil;
import moe.zendezo.util.SslSocketUtils;

/**
 * Probes a URL on its own thread, started by the constructor, and posts a NetQuery.Result, or the
 * Exception that stopped it, through the Message.
 */
public class Query extends NetQuery {

    // "#EXTM3U"
    private static final byte[] M3UHEADER = new byte[]{ 0x23, 0x45, 0x58, 0x54, 0x4D, 0x33, 0x55 };


    /**
     * Extra request headers. Entries with an empty key or value are not sent, and the same map
     * goes to each follow-up and to M3u8.parse.
     */
    private Map<String, String> header;

    private String url;

    /**
     * Null when given empty, so no Referer header is sent; on a redirect hop it holds the URL that
     * redirected.
     */
    private String referer;

    /**
     * Carries the Result or the Exception as obj. It is set to null when this hop ends, so this
     * hop can send it at most once.
     */
    private Message callback;

    /**
     * When true, the response is parsed as a playlist whatever its content type.
     */
    private boolean m3u8;

    public Query(String url, boolean m3u8, Map<String, String> header, String referer, Message callback) {
        super();
        this.url = url;
        this.header = header;
        this.callback = callback;
        this.m3u8 = m3u8;

        this.referer = TextUtils.isEmpty(referer) ? null : referer;
        // The probe begins as soon as the object is built, so every field it reads must be set
        // above.
        start();
    }

    /**
     * Set when this hop hands over to a redirect or a 403 retry; that Query then does the posting.
     */
    private Query followUp;

    @Override
    public void cancel() {
        super.cancel();
        // Passes the cancel to the redirect hop or the 403 retry as well.
        if (this.followUp != null) this.followUp.cancel();
    }

    @Override
    public void run() {
        HttpURLConnection conn = null;
        try {

            final URL requestUrl = new URL(url);
            conn = (HttpURLConnection) requestUrl.openConnection();
            if (conn instanceof HttpsURLConnection) {
                ((HttpsURLConnection) conn).setSSLSocketFactory(SslSocketUtils.getSSLSocketFactory());
            }

            conn.setConnectTimeout(15 * 1000);
            // Redirects are followed by hand, so each hop sends the previous URL as its Referer
            // and can be reached by cancel.
            conn.setInstanceFollowRedirects(false);
            if (header != null) {
                for (Map.Entry<String, String> e : header.entrySet()) {
                    if (TextUtils.isEmpty(e.getKey()) || TextUtils.isEmpty(e.getValue())) continue;
                    conn.setRequestProperty(e.getKey(), e.getValue());
                }
            }

            if (referer != null) conn.setRequestProperty("Referer", referer);
            conn.setRequestProperty("Connection", "Close");
            conn.setRequestProperty("Accept-Encoding", "identity");
            conn.setRequestProperty("Accept", "*/*");
            // An open range lets servers that support ranges answer 206 with a Content-Range
            // carrying the total size.
            conn.setRequestProperty("Range", "bytes=0-");
            conn.setUseCaches(false);
            int code = conn.getResponseCode();
            // A cancelled probe stops here without posting anything.
            if (isInterrupted()) return;

            String type = conn.getContentType();
            switch (code) {
                case HttpURLConnection.HTTP_OK:
                case HttpURLConnection.HTTP_PARTIAL: {
                    // Drops parameters, e.g. "video/mp4; charset=utf-8" becomes "video/mp4".
                    if (type != null) type = type.split(";")[0];
                    long length = -1;
                    if (code == HttpURLConnection.HTTP_OK) {
                        length = conn.getContentLengthLong();
                    }

                    final String contentRange = conn.getHeaderField("Content-Range");
                    // The total after the slash wins, e.g. "bytes 0-1023/52428800" gives 52428800;
                    // a 206 without this header keeps -1.
                    if (contentRange != null) length = Long.parseLong(contentRange.substring(contentRange.indexOf("/") + 1));


                    final Result result = new Result();
                    // A playlist is recognised by the m3u8 flag, by a playlist MIME type, or, when
                    // the length is unknown or longer than the header, by sniffing the first bytes
                    // of the body.
                    if (m3u8 || (type != null && type.matches(
                            "(?i).*?(application/octet-stream-m3u8|application/vnd\\.apple\\.mpegURL|audio/x-mpegurl|application/x-mpegURL).*?"))) {
                        InputStream ins = conn.getInputStream();
                        if ("gzip".equalsIgnoreCase(conn.getContentEncoding()))ins = new GZIPInputStream(ins);
                        result.m3u = M3u8.parse(conn.getURL().toString(), ins, this.header, false);
                        result.contenttype = "application/x-mpegURL";
                    } else if (length == -1 || length > M3UHEADER.length) {
                        // sniff the first bytes for a playlist header
                        InputStream ins = conn.getInputStream();
                        if ("gzip".equalsIgnoreCase(conn.getContentEncoding()))ins = new GZIPInputStream(ins);
                        if (Arrays.equals(BytesUtil.readBytesFromInputStream(ins, M3UHEADER.length), M3UHEADER)) {
                            // Parsing goes on from the stream after the header bytes already read
                            // by the sniff.
                            result.m3u = M3u8.parse(conn.getURL().toString(), ins, this.header, true);
                            result.contenttype = "application/x-mpegURL";
                        }
                    }

                    conn.disconnect();

                    String fileName = null;
                    // The filename= parameter wins, decoded and unquoted, e.g. 'attachment;
                    // filename="a%20b.mp4"' gives "a b.mp4".
                    final String contentDisposition = conn.getHeaderField("Content-Disposition");
                    if (contentDisposition != null) {
                        String[] params = contentDisposition.split(";");
                        for (int i = 0; i < params.length; i++) {
                            final String param = params[i];
                            int j = param.indexOf("filename=");
                            if (j == -1)continue;
                            fileName = Uri.decode(param.substring(j + 9)).replaceAll("\"", "");
                            if (!Charset.forName("gbk").newEncoder().canEncode(fileName))fileName=new String(fileName.getBytes(),"gbk");
                            break;
                        }
                    }
                    // Otherwise the last path segment is used, cut down to its first name.ext run
                    // with a 1 to 5 character extension, or dropped if it has none. For example,
                    // "/v/clip%20(1).mp4" gives "clip (1).mp4".
                    if (TextUtils.isEmpty(fileName)) {
                        final String path = conn.getURL().getPath();
                        if (path != null) {
                            fileName = Uri.decode(path);
                            int i = fileName.lastIndexOf("/");
                            if (i != -1)fileName = fileName.substring(i + 1);
                            if (fileName != null) {
                                final Matcher m = Pattern.compile("(?i)([\u4e00-\u9fa5a0-9a-zA-Z\\-_\\s\\.\\(\\)]*\\.[0-9a-zA-Z]{1,5})").matcher(fileName);
                                if (m.find()) {
                                    fileName = m.group(1);
                                }else fileName = null;
                            }
                        }
                    }

                    // URLUtil.guessFileName is the last resort.
                    if (TextUtils.isEmpty(fileName)) fileName = URLUtil.guessFileName(conn.getURL().toString(), contentDisposition, type);
                    // This is the URL of the hop that answered, so after redirects it is the last
                    // one requested.
                    result.url = conn.getURL().toString();
                    result.fileName = fileName;
                    result.length = length;
                    result.code = code;
                    result.md5 = conn.getHeaderField("Content-MD5");
                    result.contenttype = type;
                    result.referer = referer;
                    if (callback != null) {
                        callback.obj = result;
                        callback.sendToTarget();
                    }
                    break;
                }
                case HttpURLConnection.HTTP_MOVED_PERM:
                case HttpURLConnection.HTTP_MOVED_TEMP:
                case 307:
                case 308: {
                    final String location = conn.getHeaderField("Location");
                    String nextUrl = location;
                    // Location is resolved against this request: "//cdn/x" keeps the scheme, and
                    // "/x" keeps the scheme and authority. A bare "y.m3u8" from path "/a/b.m3u8"
                    // becomes "/a/y.m3u8" on the same host.
                    if (location.startsWith("//")) {
                        nextUrl = requestUrl.getProtocol() + ":" + location;
                    } else if (location.startsWith("/")) {
                        nextUrl = requestUrl.getProtocol() + "://" + requestUrl.getAuthority() + location;
                    } else if (!location.matches("http(s|)://.*")) {
                        final String dir = requestUrl.getPath().substring(0, requestUrl.getPath().lastIndexOf("/") + 1);
                        nextUrl = requestUrl.getProtocol() + "://" + requestUrl.getAuthority() + (dir.isEmpty() ? "/" : dir) + location;
                    }
                    // The current URL becomes the next hop's Referer, and the headers, the m3u8
                    // flag and the callback carry over.
                    this.followUp = new Query(nextUrl, m3u8, this.header, this.url, this.callback);
                    break;
                }
                case HttpURLConnection.HTTP_FORBIDDEN: {
                    // retry once without the referer, otherwise report the error
                    if (referer != null) {
                        // The retry has a null referer, so a second 403 reaches the default
                        // branch.
                        this.followUp= new Query(this.url, this.m3u8, this.header, null, this.callback);
                        break;
                    }
                }

                // Also reached by a 403 when there is no referer. The status code becomes the
                // exception message, e.g. "404".
                default: {
                    throw new IOException(code + "");
                }
            }

        } catch (Exception e) {
            // Every failure, including an unhandled status, is posted as the Exception itself in
            // obj.
            if (callback != null) {
                callback.obj = e;
                callback.sendToTarget();
            }
        } finally {
            if (conn != null) conn.disconnect();
            // A follow-up built above already holds its own reference, so clearing this field
            // stops only this hop from posting.
            this.callback = null;
        }
    }
}
