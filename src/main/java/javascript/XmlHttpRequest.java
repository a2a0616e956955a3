/*
 * Runs one blocking OkHttp call on its own thread and stores the status code and body text in
 * volatile fields, which page JavaScript reads after onload. The method, body and header source
 * are fixed at construction. The header string is parsed as JSON when it starts with a brace;
 * otherwise it is sent whole as a Cookie header.
 */
package javascript;

import android.webkit.JavascriptInterface;

import java.io.IOException;
import java.util.Iterator;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

import utils.OkHttp;

/**
 * One HTTP request on its own thread, started with start(). The fourth constructor argument is
 * either a JSON object of request headers (moe.xhr) or a cookie string (moe.cors). Any answer
 * calls onload, a network error calls onerror; both run on this thread. The page reads the
 * answer through getStatus and getResponseText.
 */
public class XmlHttpRequest extends Thread {
    private final String url;
    private final String method;
    private final String data;
    private final String header;
    private final Callback callback;
    private volatile int status;
    private volatile String responseText;

    public XmlHttpRequest(String url, String method, String data, String header, Callback callback) {
        this.url = url;
        // A null method means GET; any other method is upper-cased, so "post" becomes POST.
        this.method = method == null ? "GET" : method.toUpperCase();
        this.data = data;
        this.header = header;
        this.callback = callback;
    }

    @Override
    public void run() {
        try {
            Request.Builder rb = new Request.Builder().url(url);
            String contentType = null;
            // Leading whitespace is ignored when telling JSON from a cookie string, so " {...}" is
            // parsed as headers.
            if (header != null && header.trim().startsWith("{")) {
                JSONObject headers = new JSONObject(header);
                Iterator<String> keys = headers.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    rb.header(key, headers.getString(key));
                    if (key.equalsIgnoreCase("Content-Type")) {
                        contentType = headers.getString(key);
                    }
                }
            } else if (header != null) {
                // Any string that does not start with a brace becomes the Cookie header exactly as
                // given.
                rb.header("Cookie", header);
            }
            RequestBody body = null;
            // GET and HEAD carry no body; every other method gets one, empty when data is null,
            // because OkHttp requires a body for POST and PUT.
            if (!method.equals("GET") && !method.equals("HEAD")) {
                body = RequestBody.create(data == null ? "" : data, contentType == null ? null : MediaType.parse(contentType));
            }
            rb.method(method, body);
            // try-with-resources closes the response before onload runs. status is set before the
            // body is read, so a failed body read leaves status set but ends in onerror.
            try (Response response = OkHttp.execute(rb.build())) {
                status = response.code();
                responseText = response.body().string();
            }
            callback.onload(this);
        } catch (IOException | JSONException | IllegalArgumentException e) {
            // Bad JSON headers, an invalid URL and network errors all reach onerror along with
            // their exception.
            callback.onerror(this, e);
        }
    }

    @JavascriptInterface
    public int getStatus() {
        return status;
    }

    @JavascriptInterface
    public String getResponseText() {
        // null until the body has been read.
        return responseText;
    }

    public interface Callback {
        void onload(XmlHttpRequest xhr);

        void onerror(XmlHttpRequest xhr, Exception e);
    }
}
