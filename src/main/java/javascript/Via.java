/*
 * Turns one add-on description sent from page JavaScript into a SimpleEmpty and passes it to the
 * Callback given at construction. Malformed input is logged and dropped, and the Callback is not
 * called for it.
 */
package javascript;

import android.util.Base64;
import android.webkit.JavascriptInterface;

import browser.empty.SimpleEmpty;

import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

import utils.MLog;

/**
 * The "via" object of Via-style add-on pages. addon(json) takes one add-on, {id, name, url,
 * code} with the code in base64, and hands it to the Callback as a SimpleEmpty: text1 the name,
 * text2 the URL pattern it runs on, text3 the script, obj the add-on id.
 */
public class Via {
    private final Callback mCallback;

    public Via(Callback callback) {
        mCallback = callback;
    }

    @JavascriptInterface
    public void addon(String json) {
        try {
            JSONObject jo = new JSONObject(json);
            SimpleEmpty se = new SimpleEmpty();
            se.text1 = jo.getString("name");
            se.text2 = jo.getString("url");
            // A code value that is not valid Base64 makes decode throw IllegalArgumentException,
            // which is caught below along with the JSON errors.
            se.text3 = new String(Base64.decode(jo.getString("code"), Base64.DEFAULT), StandardCharsets.UTF_8);
            // get keeps the id's JSON type, so obj may be a number or a string.
            se.obj = jo.get("id");
            // The callback runs directly on the thread that called addon; nothing is posted to
            // another thread.
            mCallback.addon(se);
        } catch (JSONException | IllegalArgumentException e) {
            MLog.log(e);
        }
    }

    public interface Callback {
        void addon(SimpleEmpty se);
    }
}
