/*
 * Drives user scripts end to end on Robolectric: installing through ScriptManager or the page's
 * "moe" bridge, building each stage's runtime, storing values, cross-origin requests, menu
 * commands, tabs and notifications. A MockWebServer serves @require files and request targets. A
 * proxy page callback records every script the bridge would evaluate in `evaluated`. Work done off
 * the main thread is awaited with waitFor, which polls while running the main looper, because
 * results are posted back to it. Every test installs scripts through ScriptManager first, then
 * inspects the runtime, the bridge calls, or the activity's views and notifications.
 */
package javascript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Base64;
import android.view.MenuItem;
import android.widget.ActionMenuView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import browser.BrowserActivity;
import browser.content.ContentFragment;
import browser.webkit.MoeWebView;
import browser.webkit.WebViewManager;
import moe.browser.R;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import provider.DataStore;
import utils.Md5Utils;

/**
 * User scripts end to end: installing through the page bridge and the app's dialog, the runtime
 * the bridge evaluates per stage, values, GM_xmlhttpRequest, menu commands and notifications.
 * Robolectric's WebView runs no JavaScript, so the tests check the text handed to the page.
 */
@RunWith(RobolectricTestRunner.class)
public class UserScriptTest {
    private final MockWebServer server = new MockWebServer();
    /**
     * Filled by the proxy page in bridge(), in the order the bridge evaluates scripts.
     */
    private final List<String> evaluated = new ArrayList<>();
    private Application app;
    private ScriptManager sm;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The shared instance is released before a new one is fetched, so scripts installed by an
        // earlier test are gone.
        ScriptManager.getInstance(app).release();
        sm = ScriptManager.getInstance(app);
        server.start();
    }

    @After
    public void tearDown() throws Exception {
        ScriptManager.getInstance(app).release();
        server.shutdown();
    }

    /**
     * Runs main-looper tasks that are due within the next 100 ms of simulated time.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /**
     * Polls up to 200 times, 25 ms apart (about 5 s of real time), running the main looper each
     * round so posted results arrive; the final assert fails the test if the condition never
     * became true.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private static String script(String header, String body) {
        return "// ==UserScript==\n" + header + "// ==/UserScript==\n" + body;
    }

    /** Installs through ScriptManager as the dialog does; gives the message it reports. */
    private String install(String url, String text) throws Exception {
        // A one-element array so the anonymous handler can store the reply for the enclosing
        // method.
        final Object[] result = new Object[1];
        // The message is bound to a main-looper handler; install replies through it, and
        // handleMessage keeps m.obj as the result text.
        Message msg = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message m) {
                result[0] = m.obj;
            }
        }.obtainMessage();
        // The script id is the md5 of its URL, the same id the other tests compute to address the
        // script.
        sm.install(new ScriptSource(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)), sm),
                Md5Utils.md5(url), url, msg);
        waitFor(() -> result[0] != null);
        return result[0].toString();
    }

    /** The moe bridge of a page whose evaluated scripts land in {@link #evaluated}. */
    private Moe bridge() {
        // A dynamic proxy stands in for the page: runAtUi runs its task at once on the calling
        // thread, and evaluateJavascript records the script text instead of running it.
        Moe.Callback page = (Moe.Callback) Proxy.newProxyInstance(Moe.Callback.class.getClassLoader(),
                new Class<?>[]{Moe.Callback.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getContext":
                            return app;
                        case "runAtUi":
                            ((Runnable) args[0]).run();
                            return null;
                        case "evaluateJavascript":
                            evaluated.add((String) args[0]);
                            return null;
                        // Object methods are answered by identity, so each proxy is equal only to
                        // itself.
                        case "hashCode":
                            return System.identityHashCode(proxy);
                        case "equals":
                            return proxy == args[0];
                        case "toString":
                            return "page";
                    }
                    return null;
                });
        // The bridge is built on the application context, with no activity behind it.
        return new Moe(app, page);
    }

    private static String sha256(byte[] data) throws Exception {
        // Base64 without line breaks, the form placed after "#sha256-" on a @require URL.
        return Base64.encodeToString(MessageDigest.getInstance("SHA-256").digest(data), Base64.NO_WRAP);
    }

    @Test
    public void userJsPageInstallsThroughTheDialogWithACheckedRequire() throws Exception {
        // more than 512 bytes of three-byte characters, so reads split characters
        StringBuilder lib = new StringBuilder("var lib='");
        // 300 three-byte characters give more than 900 bytes, so any 512-byte read ends partway
        // through a character and has to be joined correctly.
        for (int i = 0; i < 300; i++) lib.append('字');
        String libText = lib.append("';").toString();
        byte[] libBytes = libText.getBytes(StandardCharsets.UTF_8);
        // The first request made to the server gets the library; the hash is taken over exactly
        // these bytes.
        server.enqueue(new MockResponse().setHeader("Content-Type", "application/javascript").setBody(libText));
        String url = server.url("/hello.user.js").toString();
        String source = script("// @name Hello\n// @match *://example.test/*\n"
                + "// @require " + server.url("/lib.js") + "#sha256-" + sha256(libBytes) + "\n", "hello(lib);\n");

        // Opening the activity on the .user.js URL makes the first tab show that page.
        BrowserActivity activity = Robolectric.buildActivity(BrowserActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(url))).setup().get();
        idle();
        // The ContentFragment is found by its class-name tag; its WebViewManager holds the open
        // tabs.
        WebViewManager tabs = ((ContentFragment) activity.getFragmentManager()
                .findFragmentByTag(ContentFragment.class.getName())).getContentHandler().getWebViewManager();
        MoeWebView web = (MoeWebView) tabs.getWebView().getWebView();
        // what MoeWebViewClient's page-finished script calls on a .user.js page
        ((Moe) shadowOf(web).getJavascriptInterface("moe")).installMonkey(url, source);
        // Installation reads the header and fetches the @require in the background; the dialog
        // titled with the script's @name appears once that is done.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() instanceof AlertDialog
                && "Hello".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("安装", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The toast joins the script name with "安装成功".
        waitFor(() -> "Hello安装成功".equals(ShadowToast.getTextOfLatestToast()));

        String[] runtime = sm.getRuntime("https://example.test/page", 2);
        assertEquals(1, runtime.length);
        // the page-side API the runtime calls comes with it
        assertTrue(sm.getApi().contains("function MoeScript(id)"));
        // Each runtime entry begins with the shared page API, so the script can use MoeScript
        // without loading it separately.
        assertTrue(runtime[0].startsWith(sm.getApi()));
        String id = Md5Utils.md5(url);
        // The script runs inside with(window[id]) on its own MoeScript object, and the @require
        // text comes first, followed by ";\n".
        assertTrue(runtime[0].contains("window['" + id + "']=new MoeScript('" + id + "');with(window['" + id + "']){"
                + libText + ";\n"));
        assertTrue(runtime[0].contains("hello(lib);"));
        assertEquals(0, sm.getRuntime("https://other.test/page", 2).length);
    }

    @Test
    public void requireFailingItsHashIsNotInstalled() throws Exception {
        // The served body differs from the text that was hashed, so the @require check fails.
        server.enqueue(new MockResponse().setBody("var changed=1;"));
        String url = server.url("/bad.user.js").toString();
        String message = install(url, script("// @name Bad\n// @match *\n// @require "
                + server.url("/lib.js") + "#sha256-" + sha256("var lib=1;".getBytes()) + "\n", ""));
        // The message is the failure report "缓存失败", not a success message.
        assertTrue(message, message.contains("缓存失败"));
        // A failed install leaves nothing registered under the script's id.
        assertFalse(sm.has(Md5Utils.md5(url)));
        assertEquals(0, sm.getRuntime("https://example.test/", 2).length);
    }

    @Test
    public void bridgeRunsEachStagesScriptsOnMatchingPagesOnly() throws Exception {
        // Runs at document-start, which is stage 0.
        install("https://s.test/start.user.js", script("// @name Start\n// @match *://example.test/*\n"
                + "// @run-at document-start\n", "startBody();\n"));
        // With no @run-at, this script runs at stage 2; its name contains an apostrophe, which
        // must still be quoted correctly in the log call.
        install("https://s.test/end.user.js", script("// @name It's the end\n// @include *example.test*\n", "endBody();\n"));
        Moe moe = bridge();

        // execRuntime returns true when it evaluated something; at stage 0 only the start-stage
        // script is included.
        assertTrue(moe.execRuntime("https://example.test/a", 0));
        assertEquals(1, evaluated.size());
        assertTrue(evaluated.get(0).contains("startBody();"));
        assertTrue(moe.execRuntime("https://example.test/a", 2));
        assertTrue(evaluated.get(1).contains("endBody();"));
        // The closing log call puts the name in double quotes, so the apostrophe needs no
        // escaping.
        assertTrue(evaluated.get(1).contains("moe.log(\"It's the end✓\");"));
        // Stage 3 has no scripts, so nothing is evaluated; an unmatched URL likewise evaluates
        // nothing, leaving two scripts in total.
        assertFalse(moe.execRuntime("https://example.test/a", 3));
        assertFalse(moe.execRuntime("https://other.test/a", 0));
        assertEquals(2, evaluated.size());
    }

    @Test
    public void failedUpdateKeepsTheScriptAndItsValues() throws Exception {
        String url = "https://s.test/kept.user.js";
        String id = Md5Utils.md5(url);
        install(url, script("// @name Kept\n// @version 1\n// @match *\n", "oldBody();\n"));
        Moe moe = bridge();
        moe.setItem(id, "count", "3");
        moe.setItem(id, "gone", "1");
        // A null value removes the key, as GM_deleteValue does.
        moe.setItem(id, "gone", null); // GM_deleteValue
        assertEquals("[\"count\"]", moe.listItems(id));
        // Values are stored in DataStore settings under the key "id:name", so the deleted key has
        // no row left.
        Cursor rows = app.getContentResolver().query(DataStore.Settings.CONTENT_URI, null, DataStore.Settings.KEY + "=?", new String[]{id + ":gone"}, null);
        assertEquals(0, rows.getCount());
        rows.close();

        // A 404 for the new @require makes the update's fetch fail.
        server.enqueue(new MockResponse().setResponseCode(404));
        String message = install(url, script("// @name Kept\n// @version 2\n// @match *\n// @require "
                + server.url("/missing.js") + "\n", "newBody();\n"));
        assertTrue(message, message.contains("缓存失败"));
        // The failed update keeps both the stored value and the old body.
        assertEquals("3", moe.getItem(id, "count"));
        assertTrue(sm.getRuntime("https://any.test/", 2)[0].contains("oldBody();"));

        // the stored copy and values are read again after a restart, past a stored file that is no script
        File bad = new File(sm.getPath(), Md5Utils.md5("https://s.test/bad.user.js"));
        Files.write(bad.toPath(), "var plain = 1;\n".getBytes(StandardCharsets.UTF_8));
        // The oldest modification time makes this file the first one read on reload, so the loader
        // has to get past it to reach the real script.
        bad.setLastModified(0); // loaded first
        sm.release();
        // Scripts are loaded again in the background after the new instance is created, so the
        // test waits until the id is known.
        sm = ScriptManager.getInstance(app);
        waitFor(() -> sm.has(id));
        assertTrue(sm.getRuntime("https://any.test/", 2)[0].contains("oldBody();"));
        // A new bridge still reads the value saved before the restart.
        assertEquals("3", bridge().getItem(id, "count"));
    }

    @Test
    public void xmlhttpRequestReachesTheServerOnlyWithItsGrant() throws Exception {
        String allowed = Md5Utils.md5("https://s.test/xhr.user.js");
        install("https://s.test/xhr.user.js", script("// @name Xhr\n// @match *\n// @grant GM_xmlhttpRequest\n", ""));
        String denied = Md5Utils.md5("https://s.test/no.user.js");
        install("https://s.test/no.user.js", script("// @name No\n// @match *\n", ""));
        server.enqueue(new MockResponse().setBody("pong"));
        Moe moe = bridge();

        // xhr(id) gives a request object bound to one script; its grant decides whether the
        // request is sent.
        XHR xhr = moe.xhr(allowed);
        // The JSON names the page callback ("id"), the target, the method, the headers and the
        // body.
        xhr.send("{\"id\":\"cb1\",\"url\":\"" + server.url("/ping") + "\",\"method\":\"POST\","
                + "\"headers\":{\"X-Test\":\"1\"},\"data\":\"ping\"}");
        // takeRequest blocks until the server has received the request.
        RecordedRequest request = server.takeRequest();
        assertEquals("POST", request.getMethod());
        assertEquals("1", request.getHeader("X-Test"));
        assertEquals("ping", request.getBody().readUtf8());
        // The wait is for two evaluated scripts, the second being the onload call on
        // window['cb1'].
        waitFor(() -> evaluated.size() == 2);
        assertTrue(evaluated.get(1).contains("window['cb1'];callback.onload"));
        // response() returns JSON whose responseText is the served body.
        assertTrue(xhr.response().contains("\"responseText\":\"pong\""));

        // No method is given, and the script has no GM_xmlhttpRequest grant.
        moe.xhr(denied).send("{\"id\":\"cb2\",\"url\":\"" + server.url("/ping") + "\"}");
        waitFor(() -> evaluated.size() == 4);
        // The denied request ends in onerror on its callback, and the server count stays at one.
        assertTrue(evaluated.get(3).contains("window['cb2'];callback.onerror"));
        assertEquals(1, server.getRequestCount());
    }

    @Test
    public void menuCommandShowsInTheScriptMenuAndRunsItsFunction() throws Exception {
        String id = Md5Utils.md5("https://s.test/menu.user.js");
        install("https://s.test/menu.user.js", script("// @name Menu\n// @match *\n", ""));
        BrowserActivity activity = Robolectric.buildActivity(BrowserActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.test/"))).setup().get();
        idle();
        WebViewManager tabs = ((ContentFragment) activity.getFragmentManager()
                .findFragmentByTag(ContentFragment.class.getName())).getContentHandler().getWebViewManager();
        MoeWebView web = (MoeWebView) tabs.getWebView().getWebView();

        // registerMenu returns the name of the window function that the menu item will call.
        String command = ((Moe) shadowOf(web).getJavascriptInterface("moe")).registerMenu(id, "打招呼");
        idle();
        ActionMenuView bottom = activity.findViewById(R.id.bottom);
        // The bottom bar's script item becomes visible once a command is registered.
        MenuItem scripts = bottom.getMenu().findItem(R.id.script);
        assertTrue(scripts.isVisible());
        // The submenu entry for a script uses the hash code of the script id as its item id and
        // the script's @name as its title.
        MenuItem ofScript = scripts.getSubMenu().findItem(id.hashCode());
        assertEquals("Menu", ofScript.getTitle().toString());
        MenuItem item = ofScript.getSubMenu().getItem(0);
        assertEquals("打招呼", item.getTitle().toString());
        // Choosing the command evaluates a call to window[command], wrapped so that any error is
        // shown with alert.
        bottom.getMenu().performIdentifierAction(item.getItemId(), 0);
        assertEquals("try{window['" + command + "']();}catch(e){alert(e);}", shadowOf(web).getLastEvaluatedJavascript());
    }

    @Test
    public void aTabTheScriptOpenedClosesFromItsHandle() throws Exception {
        String id = Md5Utils.md5("https://s.test/tab.user.js");
        install("https://s.test/tab.user.js", script("// @name Tab\n// @match *\n// @grant GM_openInTab\n", ""));
        BrowserActivity activity = Robolectric.buildActivity(BrowserActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.test/"))).setup().get();
        idle();
        WebViewManager tabs = ((ContentFragment) activity.getFragmentManager()
                .findFragmentByTag(ContentFragment.class.getName())).getContentHandler().getWebViewManager();
        int count = tabs.getCount();
        Moe moe = (Moe) shadowOf((MoeWebView) tabs.getWebView().getWebView()).getJavascriptInterface("moe");
        // Both values of the active flag are tried; in each round the new tab is closed again.
        for (int active = 0; active < 2; active++) {
            // openInTab returns a window handle that the script can close later.
            WebViewWindow opened = moe.openInTab(id, "https://opened.test/", active);
            idle();
            assertEquals(count + 1, tabs.getCount());
            opened.close();
            idle();
            // Closing the handle removes the opened tab and brings back the original page.
            assertEquals(count, tabs.getCount());
            assertEquals("https://example.test/", tabs.getWebView().getUrl());
        }
    }

    @Test
    public void notificationTapAndDismissalComeBackToTheScript() throws Exception {
        String id = Md5Utils.md5("https://s.test/note.user.js");
        install("https://s.test/note.user.js", script("// @name Note\n// @match *\n// @grant GM_notification\n", ""));
        // "click" and "done" ask for callbacks on window['cb3'] when the notification is tapped
        // and when it is finished.
        bridge().notification(id, "{\"url\":\"https://example.test/\",\"title\":\"T\",\"text\":\"hi\","
                + "\"id\":\"cb3\",\"click\":true,\"done\":true}");
        Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications().get(0);
        assertEquals("T", n.extras.getString(Notification.EXTRA_TITLE));

        // Tapping calls click and then done.
        n.contentIntent.send();
        idle();
        assertEquals(List.of("window['cb3'].click();", "window['cb3'].done();"), evaluated);
        evaluated.clear();
        // Dismissing calls only done.
        n.deleteIntent.send();
        idle();
        assertEquals(List.of("window['cb3'].done();"), evaluated);
    }
}
