/*
 * Builds an OkHttp request from the JSON the page passes to send and runs it asynchronously. The
 * result is written back into that same JSON object, and readyState moves through its states.
 * Every completion, success or failure, is posted to the Callback on the given Handler, where app
 * code can read getData or call setState. The page polls readyState and reads response(). Calling
 * setState(4) before send turns send into an immediate failure report.
 */
package javascript;

import android.os.Handler;
import android.webkit.JavascriptInterface;

import java.io.IOException;
import java.util.Iterator;

import okhttp3.Call;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

import utils.MLog;
import utils.OkHttp;

/**
 * An HTTP request made for a page script (GM_xmlhttpRequest, fetch). The page sends one JSON
 * object: id (the name of its window callback object), url, method, headers and data. The end
 * of the request is reported to the Callback on the handler's thread. States: 0 new, 1 sent,
 * 3 loaded, 4 failed or denied. Once loaded, the JSON data also holds status, statusText,
 * responseHeaders, responseText and finalUrl; response() gives it to the page.
 */
public class XHR {
    private final Handler handler;
    private final Callback callback;
    /**
     * Replaced wholesale by each send; until then, response gives "{}".
     */
    private volatile JSONObject data = new JSONObject();
    private volatile int state = 0;

    public XHR(Handler handler, Callback callback) {
        this.handler = handler;
        this.callback = callback;
    }

    public JSONObject getData() {
        return data;
    }

    @JavascriptInterface
    public int readyState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    @JavascriptInterface
    public String response() {
        return data.toString();
    }

    /**
     * A request denied beforehand (state 4) only reports its failure.
     */
    @JavascriptInterface
    public void send(String json) throws JSONException {
        // The page's JSON is stored first, so a denied request still hands its id to the callback.
        data = new JSONObject(json);
        if (state == 4) {
            notifyState();
            return;
        }
        // The method defaults to GET and is upper-cased, so "post" becomes POST.
        String method = data.optString("method", "GET").toUpperCase();
        // A missing url throws JSONException, and an invalid URL makes the builder throw; either
        // way the exception leaves send with state still 0 and no callback.
        Request.Builder rb = new Request.Builder().url(data.getString("url"));
        JSONObject headers = data.optJSONObject("headers");
        String contentType = null;
        if (headers != null) {
            Iterator<String> keys = headers.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // header replaces any earlier value of the same name; the Content-Type value is
                // also kept for the body's media type.
                rb.header(key, headers.getString(key));
                if (key.equalsIgnoreCase("Content-Type")) {
                    contentType = headers.getString(key);
                }
            }
        }
        RequestBody body = null;
        // OkHttp rejects a body for GET and HEAD and requires one for methods such as POST and
        // PUT, so every other method gets a body, empty when data is absent.
        if (!method.equals("GET") && !method.equals("HEAD")) {
            // Without a Content-Type header, the body has no media type.
            body = RequestBody.create(data.optString("data", ""), contentType == null ? null : MediaType.parse(contentType));
        }
        rb.method(method, body);
        state = 1;
        OkHttp.call(rb.build()).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                MLog.log(e);
                try {
                    // The error text goes into the same data object that the page reads through
                    // response().
                    data.put("error", e.toString());
                } catch (JSONException ignored) {
                }
                state = 4;
                notifyState();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    StringBuilder sb = new StringBuilder();
                    Headers h = response.headers();
                    for (int i = 0; i < h.size(); i++) {
                        // Headers are joined as "Name: value" lines, each ended by CRLF.
                        sb.append(h.name(i)).append(": ").append(h.value(i)).append("\r\n");
                    }
                    data.put("status", response.code());
                    data.put("statusText", response.message());
                    data.put("responseHeaders", sb.toString());
                    data.put("finalUrl", response.request().url().toString());
                    // string() reads the whole body into memory; if reading fails, the catch sets
                    // state 4.
                    data.put("responseText", response.body().string());
                    // State 3 is set only after every field has been put, so a page that waits for
                    // readyState 3 finds them all.
                    state = 3;
                } catch (JSONException | IOException e) {
                    MLog.log(e);
                    state = 4;
                } finally {
                    // The response is closed in every case, which frees its connection.
                    response.close();
                }
                // The notification comes after the finally block, so the Callback sees the final
                // state.
                notifyState();
            }
        });
    }

    private void notifyState() {
        // Posting moves the callback off OkHttp's thread and onto the Handler's thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onReadyStateChanged(XHR.this);
            }
        });
    }

    public interface Callback {
        void onReadyStateChanged(XHR xhr);
    }
}
