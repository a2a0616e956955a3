/*
 * Exposes browser, download, ad-block and userscript services to page JavaScript through its
 * @JavascriptInterface methods, and also listens for broadcasts from the notifications it posts.
 * Most methods run on the WebView's background bridge thread, so they forward work to the host
 * Callback through runAtUi and answer the page by evaluating JavaScript that calls a named
 * window[id] object. Userscript methods look up a ScriptSource by id in ScriptManager and check
 * its permissions before acting. requestTypes and downloadLogs are filled by page calls and read
 * by the host through getType and getDownloadLog.
 */
package javascript;

import adblock.AdBlockManager;
import adblock.ContentType;
import adblock.rule.Rule;
import adblock.webkit.MoeWebRequest;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.MimeTypeMap;
import android.webkit.WebView;
import android.widget.Toast;

import app.AppManager;

import browser.empty.ImageInfo;
import browser.empty.MediaEmpty;
import browser.utils.QrCodeUtils;
import browser.utils.Utils;
import browser.webkit.JavaScriptManager;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import moe.app.MoeServiceManager;
import moe.app.Promise;
import moe.browser.R;
import moe.velsania.Password;
import moe.velsania.Settings;
import moe.zendezo.content.DownloadProvider;
import moe.norrero.FileProvider;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import provider.DataStore;

import utils.DataUrl;
import utils.MLog;
import utils.StringUtils;

/**
 * Each instance registers itself in its constructor under a category equal to its own toString, so
 * a notification broadcast reaches only the instance that posted it.
 */
public class Moe extends BroadcastReceiver implements WebViewWindow.Callback, XHR.Callback {



    /**
     * Filled by ajax and ping before the page sends a request. Nothing in this class removes an
     * entry, so a URL keeps the last type reported for it.
     */
    private HashMap<String, ContentType.Type> requestTypes = new HashMap<>();
    /**
     * Holds one log string per URL. A second logDownload call for the same URL replaces the first.
     */
    private HashMap<String, String> downloadLogs = new HashMap<>();


    @JavascriptInterface
    public void viewImage(String json) {
        // The whole array must parse, and every entry needs src, width and height. Any missing key
        // throws and is only logged, so one bad entry drops the whole list rather than just that
        // entry.
        try {
            JSONArray ja = new JSONArray(json);
            List<ImageInfo> list = new ArrayList<>();
            for (int i = 0; i < ja.length(); i++) {
                JSONObject jo = ja.getJSONObject(i);
                // For example, [{"src":"a.png","width":10,"height":20}] gives one
                // ImageInfo("a.png", 10, 20).
                list.add(new ImageInfo(jo.getString("src"), jo.getInt("width"), jo.getInt("height")));
            }
            // hand the image list over to the shared handler service
            ((Handler) MoeServiceManager.getService("handler")).obtainMessage(10, list).sendToTarget();
        }
        catch (Exception e) {
            MLog.log(e);
        }
    }

    public String getDownloadLog(String url) {
        // Returns null when the page never logged anything for this URL.
        return downloadLogs.get(url);
    }

    @JavascriptInterface
    public void logDownload(String url, String log) {
        downloadLogs.put(url, log);
    }

    @JavascriptInterface
    public void shareFile(String info) throws FileNotFoundException, IOException {

        // Decodes the data URL, writes its bytes to a cache file, and shares that file through a
        // content URI with ACTION_SEND. IO errors are thrown back to the calling page.
        DataUrl du = DataUrl.parse(info);

        // The file name is fixed, so each share overwrites the file from the previous one. The
        // MIME type given to the receiver comes from the data URL, not from the file name.
        File tmp = new File(context.getExternalCacheDir(), "tmp.jpg");

        FileOutputStream fos = new FileOutputStream(tmp);
        fos.write(du.decode());
        fos.flush();
        fos.close();

        Uri uri = FileProvider.getUriForFile(context, FileProvider.AUTHORITY, tmp);


        Intent intent = new Intent(Intent.ACTION_SEND);

        // The data URL's MIME type tells the share targets what kind of content they receive.
        intent.setDataAndType(uri, du.type());
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        context.startActivity(intent);
    }

    @Override
    public void onReadyStateChanged(XHR xhr) {
        // Called for every state change of an XHR made by xhr or fetch. The request's data must
        // carry the "id" of the window object holding the page-side handlers.
        JSONObject data = xhr.getData();
        try {


            // The generated script calls each handler only if the page defined it, so a missing
            // handler is skipped without a JavaScript error. If "id" is absent, the JSONException
            // is only logged and no handler runs.
            mCallback.evaluateJavascript(String.format("(function(){let callback=window['%s'];callback.onreadystatechanged&&callback.onreadystatechanged(callback.xhr);})();", data.getString("id")));

            // State 3 is reported to the page as onload. State 4, which xhr() sets for a script
            // without the XHR permission, is reported as onerror.
            if (xhr.readyState() == 3) {
                mCallback.evaluateJavascript(String.format("(function(){let callback=window['%s'];callback.onload&&callback.onload(callback.xhr);})();", data.getString("id")));
            }
            else if (xhr.readyState() == 4) {
                mCallback.evaluateJavascript(String.format("(function(){let callback=window['%s'];callback.onerror&&callback.onerror(callback.xhr);})();", data.getString("id")));
            }
        }
        catch (JSONException e) {
            MLog.log(e);
        }
    }

    @JavascriptInterface
    public XHR xhr(String id) {
        // The XHR reports back to onReadyStateChanged on the Promise handler. An unknown id leaves
        // the request usable; only a known script without the XHR permission is put straight into
        // state 4.
        XHR xhr = new XHR(Promise.getHandler(), this);
        ScriptSource ss = ScriptManager.getInstance(context).getScript(id);
        if (ss != null && !ss.checkPermission(ScriptSource.Permission.XHR)) {
            xhr.setState(4);
        }
        return xhr;
    }


    @JavascriptInterface
    public XHR fetch(String json) throws JSONException {
        // Sends at once with no script permission check. A JSONException from the request JSON is
        // thrown back to the page.
        XHR xhr = new XHR(Promise.getHandler(), this);
        xhr.send(json);
        return xhr;
    }

    @JavascriptInterface
    public void onLoadMediaJson(String json) {


        try {
            // "url" is required; every other field is copied only when present and otherwise keeps
            // MediaEmpty's default. Malformed JSON is dropped silently, so the host never hears
            // about that media.
            JSONObject obj = new JSONObject(json);
            MediaEmpty me = new MediaEmpty(obj.getString("url"));


            if (obj.has("type")) {
                me.type = obj.getString("type");
            }

            if (obj.has("nwm")) {
                me.noWaterMark = obj.getBoolean("nwm");
            }

            if (obj.has("cookie")) {
                me.cookie = obj.getString("cookie");
            }

            if (obj.has("length")) {
                me.length = obj.getLong("length");
            }

            if (obj.has("duration")) {
                me.duration = obj.getLong("duration");
            }

            if (obj.has("title")) {
                me.title = obj.getString("title");
            }

            // The host's onLoadMedia is always called on the UI thread through runAtUi, never from
            // the bridge thread directly.
            mCallback.runAtUi(new Runnable() {
                @Override
                public void run() {
                    mCallback.onLoadMedia(me);
                }
            });
        }
        catch (JSONException e) {

        }
    }

    @JavascriptInterface
    public void insertDownloadtInfo(String name, String path) {
        // Records the file name with its parent folder, so "/sdcard/Download/a.mp4" is stored
        // under "/sdcard/Download". It then asks the media scanner to index the file so media apps
        // can see it.
        DownloadProvider.getInstance(context).insert(name, new File(path).getParent());

        MediaScannerConnection.scanFile(context,
                new String[]{path},
                null, null);
    }


    @JavascriptInterface
    public void onLoadMedia(String dataUrl) {


        MediaEmpty me = new MediaEmpty(dataUrl);
        // Takes the MIME type between the 5-character "data:" prefix and the first ';' after it.
        // For example, "data:video/mp4;base64,AAAA" gives "video/mp4". The URL must contain a ';'
        // after the type, or substring throws.
        me.type = dataUrl.substring(5, dataUrl.indexOf(";", 5));
        // The title becomes the file extension for that type, such as "mp4". It is null when
        // MimeTypeMap does not know the type.
        me.title = MimeTypeMap.getSingleton().getExtensionFromMimeType(me.type);
        // Unlike onLoadMediaJson, this one checks for a missing callback and then does nothing.
        if (mCallback != null) {
            mCallback.runAtUi(new Runnable() {
                @Override
                public void run() {
                    mCallback.onLoadMedia(me);
                }
            });
        }


    }

    @JavascriptInterface
    public void savePassword(String url, String account, String password) {
        Password.getInstance(mCallback.getContext()).savePassword(url, account, password);
    }

    @JavascriptInterface
    public void getPassword(String url, String callback) {

        // data[0] is the username and data[1] the password, as read below. A null result means
        // nothing was saved; no dialog is shown and the page callback is never called.
        String[] data = Password.getInstance(mCallback.getContext()).getPassword(url);
        if (data != null) {
            mCallback.runAtUi(
                    new Runnable() {
                        @Override
                        public void run() {
                            // only the page of the site the login was saved for gets it
                            String page = mCallback.getUrl();
                            if (page == null || !TextUtils.equals(Uri.parse(url).getHost(), Uri.parse(page).getHost()))
                                return;
                            // The dialog has only a confirm button, so the page gets the login
                            // only when the user allows it. Dismissing the dialog leaves the
                            // callback uncalled.
                            new AlertDialog.Builder(mCallback.getContext())
                                    .setTitle(Uri.parse(url).getHost())
                                    .setMessage("请求获取密码")
                                    .setPositiveButton("允许", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // JSONObject.quote turns each value into a JavaScript
                                            // string literal, so quotes survive. For example, user
                                            // bob with password p"w gives
                                            // window["cb"]({username:"bob",password:"p\"w"}).
                                            mCallback.evaluateJavascript(String.format("window[\"%s\"]({username:%s,password:%s});", callback, JSONObject.quote(data[0]), JSONObject.quote(data[1])));
                                        }
                                    }).show();
                        }
                    }


            );
        }
    }

    @JavascriptInterface
    public int getProgress() {
        // Returns 0 both when no callback is set and when the host throws, so the page cannot tell
        // these cases apart from real zero progress.
        try {
            if (mCallback != null) {
                return mCallback.getProgress();
            }
        }
        catch (Exception e) {
            MLog.log(e);
        }
        return 0;
    }

    @JavascriptInterface
    public String info(String url) {


        File file = new File(new File(context.getExternalFilesDir("app"), Uri.parse(url).getHost()), "info.json");


        if (!file.exists()) {
            // A missing file and a read failure both return an empty JSON object, so the page can
            // always parse the result.
            return "{}";
        }
        try {
            return StringUtils.getString(new FileInputStream(file));
        }
        catch (Exception e) {
            return "{}";
        }
    }

    @JavascriptInterface
    public void open(String url, String type) {
        // FLAG_ACTIVITY_NEW_TASK lets startActivity work even when the callback's context is not
        // an Activity.
        mCallback.getContext().startActivity(
                new Intent(Intent.ACTION_VIEW)
                        .setDataAndType(
                                Uri.parse(url),
                                type
                        ).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        );

    }

    @JavascriptInterface
    public void disableContextMenu() {
        mCallback.disableContextMenu();
    }

    @JavascriptInterface
    public boolean showContextMenu(String params) {
        return mCallback.showContextMenu(params);
    }

    /**
     * The userscript runtime reports each script's run here.
     */
    @JavascriptInterface
    public void log(String msg) {
        MLog.log(msg);
    }

    @JavascriptInterface
    public void toast(final String msg) {
        // A Toast has to be created on a thread with a Looper, so it is built inside runAtUi.
        mCallback.runAtUi(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(mCallback.getContext(), msg, Toast.LENGTH_SHORT).show();
            }
        });

    }

    @JavascriptInterface
    public void onEnd() {
        mCallback.runAtUi(new Runnable() {
            @Override
            public void run() {
                mCallback.onEnd();
            }
        });

    }

    @JavascriptInterface
    public XmlHttpRequest xhr(String url, String method, String data, String header, final String callback) {

        // Starts the request at once. With an empty callback name the page never hears the
        // outcome. Otherwise window[callback].success() or .error() is called with no arguments,
        // so any result has to be read from the returned object.
        XmlHttpRequest xhr = new XmlHttpRequest(url, method, data, header, new XmlHttpRequest.Callback() {
            @Override
            public void onload(XmlHttpRequest xhr) {
                if (!Utils.isEmpty(callback)) {
                    mCallback.runAtUi(new Runnable() {
                        @Override
                        public void run() {
                            mCallback.evaluateJavascript(String.format("window['%s'].success()", callback));
                        }
                    });

                }

            }

            @Override
            public void onerror(XmlHttpRequest xhr, Exception e) {
                if (!Utils.isEmpty(callback)) {
                    mCallback.runAtUi(new Runnable() {
                        @Override
                        public void run() {
                            mCallback.evaluateJavascript(String.format("window['%s'].error()", callback));
                        }
                    });
                }
            }
        });
        xhr.start();
        return xhr;
    }

    @JavascriptInterface
    public String queryApps() {
        // Hands the page whatever string form AppManager's app list gives.
        return AppManager.getInstance(mCallback.getContext()).getApps().toString();
    }

    @JavascriptInterface
    public void save(String data, String name, int output) {
        // Output 0 goes through download() with no headers and no script id. Download only blocks
        // a known script that lacks DOWNLOAD, so this proceeds when no script is found for the
        // null id. Any other value goes to the host's save.
        if (output == 0) {
            download(data, name, null, null);
        }
        else {
            mCallback.save(data, name);
        }

    }

    @JavascriptInterface
    public String qrScan(String data) {
        return QrCodeUtils.decode(data);
    }

    @JavascriptInterface
    public String getBookmarks() {
        return Utils.getBookmarks(mCallback.getContext());
    }

    @JavascriptInterface
    public String setBookmarks(String data) {
        // The page tells success apart by the exact text "Success". Any failure returns the
        // exception's toString instead.
        try {
            Utils.saveBookmarks(mCallback.getContext(), data);
            return "Success";
        }
        catch (Exception e) {
            return e.toString();
        }

    }

    private Callback mCallback;
    /**
     * The constructor's context is used for files, ScriptManager and receiver registration.
     * Dialogs, toasts and notifications use mCallback.getContext(), which may be a different
     * context.
     */
    private Context context;

    private Context getContext() {
        return mCallback.getContext();
    }

    public Moe(Context context, Callback callback) {
        this.context = context;
        this.mCallback = callback;
        // The action is "<package>.Script", and the category is this object's identity string.
        // notification() builds its intents with the same pair, so only this instance gets them.
        IntentFilter intentFilter = new IntentFilter(callback.getContext().getPackageName() + ".Script");
        intentFilter.addCategory(this.toString());
        // A receiver registered without a Handler gets onReceive on the main thread, which is why
        // onReceive calls evaluateJavascript without runAtUi.
        context.registerReceiver(this, intentFilter);

    }

    @JavascriptInterface
    public void setBackgroundColor(int color) {
        mCallback.setBackgroundColor(color);
    }

    @JavascriptInterface
    public int getBoolean(String key) {
        // Converts the setting to 1 or 0 before returning it to JavaScript.
        return Settings.getBoolean(key) ? 1 : 0;
    }

    @JavascriptInterface
    public String getString(String key) {
        return Settings.getString(key);
    }

    @JavascriptInterface
    public void testPut(String key, String value) {
        Settings.put(key, value);
    }

    @JavascriptInterface
    public void ajax(String url) {
        // Call this before the request goes out, so that the host's getType lookup for the URL
        // returns XHR. Reporting a URL again replaces its earlier type.
        requestTypes.put(url, ContentType.Type.XHR);
    }

    @JavascriptInterface
    public void ping(String url) {
        requestTypes.put(url, ContentType.Type.PING);
    }

    @JavascriptInterface
    public boolean popup(String base, String url) {
        // Checks the popup against the ad-block rules and logs the outcome to the host. It returns
        // true (block) only for a non-null, matching, non-whitelist result: a blacklist hit gives
        // true, a whitelist hit or no result gives false. Exceptions here reach the page.
        MoeWebRequest request = new MoeWebRequest(base, url, ContentType.Type.POPUP);
        Rule.Result result = AdBlockManager.getInstance(mCallback.getContext()).matches(request);
        mCallback.log(request.setResult(result));
        return result != null && result.isMatch() && !result.isWhite();

    }

    @JavascriptInterface
    public boolean ws(String base, String url) {
        try {
            // Same check as popup, but for a WebSocket. Any exception is logged and returns false,
            // so the connection is not blocked.
            MoeWebRequest request = new MoeWebRequest(base, url, ContentType.Type.WEBSOCKET);
            Rule.Result result = AdBlockManager.getInstance(mCallback.getContext()).matches(request);
            mCallback.log(request.setResult(result));
            return result != null && result.isMatch() && !result.isWhite();
        }
        catch (Exception e) {
            MLog.log(Log.getStackTraceString(e));
        }

        return false;
    }

    @JavascriptInterface
    public boolean sw(String base, String url) {
        try {
            // Same check for a service worker registration, and it also returns false on an
            // exception.
            MoeWebRequest request = new MoeWebRequest(base, url, ContentType.Type.SERVICEWORKER);
            Rule.Result result = AdBlockManager.getInstance(mCallback.getContext()).matches(request);
            mCallback.log(request.setResult(result));
            return result != null && result.isMatch() && !result.isWhite();
        }
        catch (Exception e) {
            MLog.log(Log.getStackTraceString(e));
        }
        return false;
    }

    public ContentType.Type getType(String url) {
        // Returns null for any URL that was never reported through ajax or ping.
        return requestTypes.get(url);
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        // Handles broadcasts from this instance's notifications. An intent may carry both extras:
        // tapping a notification that has both click and done runs window[id].click() and then
        // window[id].done().
        String id = intent.getStringExtra("click");
        if (!Utils.isEmpty(id)) {
            mCallback.evaluateJavascript(String.format("window['%s'].click();", id));
        }
        id = intent.getStringExtra("done");

        if (!Utils.isEmpty(id)) {
            mCallback.evaluateJavascript(String.format("window['%s'].done();", id));
        }
    }

    @JavascriptInterface
    public void requestFullscreen(String info) {

        mCallback.runAtUi(new Runnable() {
            @Override
            public void run() {
                mCallback.requestFullscreen(info);
            }
        });
    }

    @JavascriptInterface
    public void exitFullscreen() {

    }

    @JavascriptInterface
    public MoeFile getFile(String path) {
        // Surrounding whitespace is trimmed off the path before MoeFile gets it.
        return new MoeFile(path.trim());
    }

    @JavascriptInterface
    public String getElementRule(String type) {
        String rule = mCallback.getEleRule();
        // A null rule becomes "", so the page always gets a string.
        return rule == null ? "" : rule;
    }

    @JavascriptInterface
    public String queryAllHomes() {
        JSONArray ja = new JSONArray();
        // Columns are read by index in the order of the projection (0 name, 1 uri, 2 _id, 3 icon),
        // with rows in ascending _id order. A null cursor gives "[]".
        Cursor c = context.getContentResolver().query(DataStore.Home.CONTENT_URI, new String[]{"name", "uri", "_id", "icon"}, null, null, "_id asc");
        if (c != null) {
            while (c.moveToNext()) {
                JSONObject jo = new JSONObject();
                // Each field has its own try, so a failure on one field, such as a null icon blob,
                // only leaves that key out and the row is still added.
                try {
                    jo.put("name", c.getString(0));
                }
                catch (Exception e) {
                }
                try {
                    jo.put("uri", c.getString(1));
                }
                catch (Exception e) {
                }
                try {
                    jo.put("_id", c.getInt(2));
                }
                catch (Exception e) {
                }
                try {
                    // Base64.DEFAULT wraps its output with line breaks, and those stay in the JSON
                    // string.
                    jo.put("icon", Base64.encodeToString(c.getBlob(3), Base64.DEFAULT));
                }
                catch (Exception e) {
                }
                ja.put(jo);
            }
            c.close();
        }

        return ja.toString();
    }


    @JavascriptInterface
    public String getSource(String id) {
        return ScriptManager.getInstance(context).getSource(id);
    }

    @JavascriptInterface
    public String getRequire(String id, String require) {
        return ScriptManager.getInstance(context).getRequire(id, require);
    }

    @JavascriptInterface
    public String gm_info(String id) {
        // The id must name an installed script, because getScript's result is used without a null
        // check.
        return ScriptManager.getInstance(context).getScript(id).getInfo();
    }

    @JavascriptInterface
    public boolean isTransparent() {
        return Settings.getBoolean("webpage_transparent");
    }

    @JavascriptInterface
    public void onVisible() {
        mCallback.onVisible();
    }

    @JavascriptInterface
    public void onElementChanged(String json) {
        mCallback.onElementChanged(json);
    }

    @JavascriptInterface
    public boolean onBody() {
        return false;

    }

    @JavascriptInterface
    public boolean onStart(String host) {
        if (mCallback == null) {
            return false;
        }
        try {
            // Finds the page scripts for this host and queues them to run in order on the UI
            // thread. Any Throwable is logged and returns false.
            final List<String> scripts = JavaScriptManager.getInstance(mCallback.getContext()).getScripts(host, true);
            mCallback.runAtUi(
                    new Runnable() {
                        @Override
                        public void run() {

                            for (String js : scripts) {
                                mCallback.evaluateJavascript(js);
                            }
                        }
                    }
            );

            // The result only says whether any scripts were found, not whether they have already
            // run.
            return !scripts.isEmpty();
        }
        catch (Throwable e) {
            MLog.log(e);
        }

        return false;
    }

    @JavascriptInterface
    public boolean onStop(String host) {
        return false;
    }

    @JavascriptInterface
    public boolean execRuntime(String host, final int time) {

        // Gets the userscripts for this host and time value and runs them in array order on the UI
        // thread. It returns true when at least one was found.
        final String[] scripts = ScriptManager.getInstance(mCallback.getContext()).getRuntime(host, time);


        mCallback.runAtUi(
                new Runnable() {
                    @Override
                    public void run() {

                        for (String s : scripts) {
                            mCallback.evaluateJavascript(s);
                        }
                    }
                }
        );

        return scripts.length > 0;
    }

    @JavascriptInterface
    public String getScriptSource(String id) {
        ScriptSource ss = ScriptManager.getInstance(context).getScript(id);
        if (ss != null) {
            // Returns null for an unknown script id.
            return ss.getScriptSource();
        }
        return null;
    }

    @JavascriptInterface
    public void installMonkey(final String url, String script) {


        // Parses the script text into a ScriptSource. If parsing fails, the error is swallowed and
        // no install prompt appears.
        ByteArrayInputStream bais = new ByteArrayInputStream(script.getBytes());
        try {
            ScriptSource ss = new ScriptSource(bais, ScriptManager.getInstance(mCallback.getContext()));
            mCallback.runAtUi(
                    new Runnable() {
                        @Override
                        public void run() {
                            mCallback.installMonkey(Uri.decode(url), ss);
                        }
                    }
            );

        }
        catch (Exception e) {
        }
        finally {
            try {
                bais.close();
            }
            catch (IOException e) {

            }
        }
    }

    @JavascriptInterface
    public void setScriptSource(String id, String source) {

        try {
            // Parses and installs straight under the given id, with no prompt. Parse or install
            // errors are dropped silently, so the page gets no failure signal.
            ScriptSource ss = new ScriptSource(
                    new ByteArrayInputStream(
                            source.getBytes()
                    ), ScriptManager.getInstance(context)
            );

            ScriptManager.getInstance(context).install(ss, id, null, null);
        }
        catch (Exception e) {

        }

    }

    @JavascriptInterface
    public void setItem(String id, String key, String source) {
        // Values are kept per script by prefixing the key with the id: script "s1" and key "count"
        // are stored as "s1:count". getItem uses the same form, and listItems queries by id.
        Settings.putMonkey(id + ":" + key, source);
    }

    @JavascriptInterface
    public String getItem(String id, String key) {
        return Settings.getMonkey(id + ":" + key);
    }

    @JavascriptInterface
    public String listItems(String id) {
        return Settings.queryMonkey(id);
    }

    @JavascriptInterface
    public String registerMenu(String id, String name) {
        // Returns the host's id for the new menu entry. unregisterMenu needs that id to remove it.
        return mCallback.registerMenu(id, name);
    }

    @JavascriptInterface
    public void unregisterMenu(String id, String menu_id) {
        mCallback.unregisterMenu(id, menu_id);
    }

    @JavascriptInterface
    public void copy(String id, String data) {
        // Copies only for a known script that has the COPY permission. An unknown id does nothing.
        ScriptSource ss = ScriptManager.getInstance(context).getScript(id);
        if (ss != null && ss.checkPermission(ScriptSource.Permission.COPY)) {
            ClipboardManager manager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            manager.setPrimaryClip(ClipData.newPlainText("moe", data));
        }
    }

    @JavascriptInterface
    public void download(final String url, final String name, final String headersJson, String id) {
        // Unlike copy and openInTab, an unknown script id is allowed here. Only a known script
        // without DOWNLOAD is refused.
        ScriptSource ss = ScriptManager.getInstance(context).getScript(id);
        if (ss == null || ss.checkPermission(ScriptSource.Permission.DOWNLOAD)) {
            mCallback.runAtUi(new Runnable() {
                @Override
                public void run() {
                    mCallback.download(url, name, headersJson);
                }
            });
        }
    }

    @JavascriptInterface
    public WebViewWindow openInTab(String id, final String href, final int active) {
        // A WebViewWindow is always returned, but the tab opens only for a known script with
        // OPENINTAB. Because the window has this as its callback, its close comes back to
        // close(WebView).
        WebViewWindow wvw = new WebViewWindow(this);
        ScriptSource ss = ScriptManager.getInstance(context).getScript(id);
        if (ss != null && ss.checkPermission(ScriptSource.Permission.OPENINTAB)) {
            mCallback.runAtUi(new Runnable() {
                @Override
                public void run() {
                    mCallback.onCreateWindow(href, active, wvw);
                }
            });
        }
        return wvw;
    }

    @JavascriptInterface
    public String getResourceText(String id, String name) {
        ScriptSource ss = ScriptManager.getInstance(context).getScript(id);
        if (ss != null) {
            // Returns null when the script is unknown.
            return ss.getResourceText(name);
        }
        return null;
    }

    @JavascriptInterface
    public String getResourceURL(String id, String name) {
        ScriptSource ss = ScriptManager.getInstance(context).getScript(id);
        if (ss != null) {
            // Returns null when the script is unknown.
            return ss.getResourceURL(name);
        }
        return null;
    }

    @JavascriptInterface
    public XmlHttpRequest cors(final String id, String url, String method, String data, String cookie) {
        // Works like the five-argument xhr, but with no empty check: every outcome calls
        // window[id].success() or .error(), so that object must exist on the page.
        XmlHttpRequest xhr = new XmlHttpRequest(url, method, data, cookie, new XmlHttpRequest.Callback() {
            @Override
            public void onerror(XmlHttpRequest xhr, Exception e) {
                mCallback.runAtUi(
                        new Runnable() {
                            @Override
                            public void run() {
                                mCallback.evaluateJavascript(
                                        String.format("window['%s'].error();", id));
                            }
                        }
                );
            }

            @Override
            public void onload(XmlHttpRequest xhr) {
                mCallback.runAtUi(new Runnable() {
                    @Override
                    public void run() {
                        mCallback.evaluateJavascript(String.format("window['%s'].success();", id));
                    }
                });
            }
        });
        xhr.start();
        return xhr;
    }

    @JavascriptInterface
    public void close() {
        // A close call from the page becomes the host's forceBack on the UI thread. Without a
        // callback it does nothing.
        if (mCallback != null) {
            mCallback.runAtUi(new Runnable() {
                @Override
                public void run() {
                    mCallback.forceBack();
                }
            });


        }
    }

    @Override
    public void close(final WebView v) {
        if (mCallback != null) {
            mCallback.onCloseWindow(v);
        }
    }

    @JavascriptInterface
    public void notification(String id, String json) throws JSONException {
        // When notifications are turned off, this shows a toast and returns before the JSON is
        // parsed, so bad JSON only throws once notifications are on.
        NotificationManager manager = (NotificationManager) mCallback.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        if (!manager.areNotificationsEnabled()) {
            mCallback.runAtUi(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(mCallback.getContext().getApplicationContext(), "通知未打开，请开启悬浮通知", Toast.LENGTH_LONG).show();
                }
            });
            return;
        }

        JSONObject object = new JSONObject(json);

        // "url" is required. Its host is the default title and also the summary text.
        String title = Uri.parse(object.getString("url")).getHost();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            // The channel is created only when it does not exist yet, so its settings apply only
            // the first time.
            NotificationChannel channel = manager.getNotificationChannel("script_notification");

            if (channel == null) {
                channel = new NotificationChannel("script_notification",
                        "油猴脚本通知", NotificationManager.IMPORTANCE_MAX);
                channel.setShowBadge(true);
                channel.enableVibration(true);
                long[] vibrationPattern = new long[4];
                vibrationPattern[1] = 300;
                vibrationPattern[2] = 50;
                vibrationPattern[3] = 150;
                channel.setVibrationPattern(vibrationPattern);

                channel.setImportance(NotificationManager.IMPORTANCE_MAX);
                manager.createNotificationChannel(channel);
            }
        }


        if (object.has("title")) {
            title = object.getString("title");
        }

        // Text stays null when absent, and the content and big text are then empty.
        String text = null;

        if (object.has("text")) {
            text = object.getString("text");
        }


        Notification.Builder builder = new Notification.Builder(mCallback.getContext())
                .setContentTitle(title)
                .setContentText(text)
                .setWhen(System.currentTimeMillis())
                .setSmallIcon(R.drawable.logo)
                .setTicker(title)
                .setPriority(Notification.PRIORITY_HIGH)
                .setAutoCancel(true)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setStyle(new Notification.BigTextStyle().setBigContentTitle(title).setSummaryText(Uri.parse(object.getString("url")).getHost()).bigText(text))
                .setCategory(Notification.CATEGORY_MESSAGE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From Android O on, the notification dismisses itself after 5000 ms. The channel id
            // call below also exists only from Android O on.
            builder.setTimeoutAfter(5000);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setChannelId("script_notification");
        }

        if (object.has("click")) {
            // "click" and "done" are only presence flags; their values are never read. Both extras
            // carry the object's "id", which must exist or a JSONException reaches the page. The
            // action and category match the constructor's filter.
            Intent intent = new Intent(mCallback.getContext().getPackageName() + ".Script").addCategory(this.toString()).putExtra("click", object.getString("id"));
            // With done also present, a tap sends click and done in one intent, and onReceive runs
            // both.
            if (object.has("done")) {
                intent.putExtra("done", object.getString("id"));
            }
            PendingIntent contentIntent = PendingIntent.getBroadcast(mCallback.getContext(), intent.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            builder.setContentIntent(contentIntent);
        }

        if (object.has("done")) {
            // The delete intent fires when the notification is dismissed without a tap, and it
            // sends only done.
            Intent intent = new Intent(mCallback.getContext().getPackageName() + ".Script").addCategory(this.toString()).putExtra("done", object.getString("id"));
            PendingIntent deleteIntent = PendingIntent.getBroadcast(mCallback.getContext(), intent.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            builder.setDeleteIntent(deleteIntent);
        }

        manager.notify(object.hashCode(), builder.build());

    }

    @JavascriptInterface
    public void installApp() {
        mCallback.installApp();
    }

    @JavascriptInterface
    public boolean uninstall(String name) {
        return AppManager.getInstance(mCallback.getContext()).uninstall(name);
    }


    /**
     * Host side of the bridge. Methods called through runAtUi run on the UI thread; the rest are
     * called on whatever thread invoked the bridge method.
     */
    public static interface Callback {
        public void setBackgroundColor(int color);

        public void disableContextMenu();

        public void requestFullscreen(String info);

        public int getProgress();

        public void log(MoeWebRequest mwr);

        /**
         * Every dialog, toast and most page updates in this class go through this method, so
         * implementations have to run the Runnable on the main thread.
         */
        public void runAtUi(Runnable r);

        public void onCreateWindow(String url, int active, WebViewWindow wvw);

        public void onCloseWindow(WebView webView);

        public Context getContext();

        public String getUrl();

        public int getHide();

        public void forceBack();

        /**
         * Called both from inside runAtUi and directly, for example in onReadyStateChanged and
         * onReceive.
         */
        public void evaluateJavascript(String js);

        public void onLoadMedia(MediaEmpty me);

        public boolean showContextMenu(String params);

        public void onEnd();

        public String getEleRule();

        public void onVisible();

        public void installMonkey(String url, ScriptSource ss);

        public void onElementChanged(String json);

        public String registerMenu(String id, String name);

        public void unregisterMenu(String id, String menu_id);

        public void save(String data, String name);

        public void download(String url, String name, String headersJson);

        public void reload();

        public void installApp();

    }
}
