/*
 * Tests the browser's WebView layer inside a full BrowserActivity: tab history and saved state,
 * and the tab list across restarts. It also covers request interception for app files, assets,
 * scripts, ad filters and proxied fetches, error and safe-browsing handling, downloads, and the
 * Moe JavaScript bridge. start builds and resumes the activity and drains the main looper. tabs
 * and page reach the current tab through the ContentFragment, and later calls go through that
 * tab's WebViewClient, download listener or bridge, as the WebView itself would call them.
 * Robolectric's WebView loads nothing, so load replays page start and finish, and request builds
 * each WebResourceRequest. Two tests install ChromiumStateWebView so saved tab state round-trips a
 * URL.
 */
package browser.webkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import adblock.AdBlockManager;
import adblock.webkit.MoeWebRequest;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.SafeBrowsingResponse;
import android.webkit.WebBackForwardList;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import browser.BrowserActivity;
import browser.content.ContentFragment;
import javascript.Moe;
import javascript.ScriptManager;
import moe.velsania.Settings;
import moe.zendezo.CreateTaskActivity;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import provider.DataStore;
import utils.StringUtils;

@RunWith(RobolectricTestRunner.class)
public class WebViewLayerTest {
    /**
     * Kept so a test can stop and destroy the activity and then start a new one with start.
     */
    private ActivityController<BrowserActivity> controller;

    /**
     * Robolectric's WebView keeps no page state in saveState; the real one stores it as the bytes
     * "WEBVIEW_CHROMIUM_STATE", which the tabs write to their files. This one keeps the page's URL
     * there.
     */
    @Implements(WebView.class)
    public static class ChromiumStateWebView extends ShadowWebView {
        @Implementation
        protected WebBackForwardList saveState(Bundle out) {
            // Nothing is written for a view without a page, so a bundle saved from it holds no
            // state bytes.
            if (getUrl() != null)
                out.putByteArray("WEBVIEW_CHROMIUM_STATE", getUrl().getBytes(StandardCharsets.UTF_8));
            return null;
        }

        @Implementation
        protected WebBackForwardList restoreState(Bundle in) {
            // Restoring pushes the saved URL as a history entry, which makes it the view's current
            // URL.
            pushEntryToHistory(new String(in.getByteArray("WEBVIEW_CHROMIUM_STATE"), StandardCharsets.UTF_8));
            return null;
        }
    }

    private BrowserActivity start() {
        controller = Robolectric.buildActivity(BrowserActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        // Runs what setup posted to the main looper before the activity is used.
        idle();
        return controller.get();
    }

    private static void idle() {
        // Advances the paused main-looper clock by one second, running every task that falls due
        // on the way.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static WebViewManager tabs(BrowserActivity activity) {
        // Finds the ContentFragment by its class-name tag; its content handler owns the tab
        // manager.
        return ((ContentFragment) activity.getFragmentManager().findFragmentByTag(ContentFragment.class.getName()))
                .getContentHandler().getWebViewManager();
    }

    private static MoeWebView page(BrowserActivity activity) {
        // The tab wrapper from the manager holds the actual MoeWebView.
        return tabs(activity).getWebView().getWebView();
    }

    /** Finishes the page as the WebView does: started, then finished. */
    private static void load(MoeWebView web) {
        android.webkit.WebViewClient client = shadowOf(web).getWebViewClient();
        // Start comes before finish, the order a real load reports them in, so anything set up on
        // start is in place at finish.
        client.onPageStarted(web, web.getUrl(), null);
        client.onPageFinished(web, web.getUrl());
        idle();
    }

    private static WebResourceRequest request(String url, boolean mainFrame, Map<String, String> headers) {
        // Only the members interception reads are given; the request is always a GET, never a
        // redirect and never from a gesture.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return headers; }
        };
    }

    private static WebResourceResponse intercept(MoeWebView web, String url) {
        // A sub-resource request with no headers, sent straight to the client as the WebView would
        // send it.
        return shadowOf(web).getWebViewClient().shouldInterceptRequest(web, request(url, false, new HashMap<>()));
    }

    private static String body(WebResourceResponse response) throws Exception {
        // Reads the whole response stream into a string.
        return StringUtils.getString(response.getData());
    }

    @Test
    @Config(shadows = ChromiumStateWebView.class)
    public void aTabGoesBackAndForwardAndItsSavedStateRestores() throws Exception {
        BrowserActivity activity = start();
        MoeWebFramework tab = tabs(activity).getWebView();
        // Seven loads in one tab give a history of p1 through p7.
        for (int i = 1; i <= 7; i++) {
            tab.loadUrlNew("https://p" + i + ".test/");
            load(tab.getWebView());
        }
        // Five earlier pages stay live, the older ones are kept as saved state.
        for (int i = 6; i >= 1; i--) {
            // Each back step lands on the previous page, older ones included, which come back from
            // saved state rather than a live view.
            tab.goBack();
            idle();
            assertEquals("https://p" + i + ".test/", tab.getUrl());
        }
        tab.goForward();
        idle();
        assertEquals("https://p2.test/", tab.getUrl());

        // A tab that never loaded saves nothing and reports id 0.
        assertEquals(0, new MoeWebFramework(activity).saveState());
        long id = tab.saveState();
        // A non-zero id names the file under external files/tags that holds the state.
        assertTrue(new File(activity.getExternalFilesDir("tags"), String.valueOf(id)).isFile());
        MoeWebFramework copy = new MoeWebFramework(activity);
        // The copy gets that id with its current URL and title, and restores its history from the
        // file once it is added.
        copy.setStateInfo(id, "https://p2.test/", "p2");
        tabs(activity).addWebView(copy, true);
        idle();
        assertEquals("https://p2.test/", copy.getUrl());
        copy.goForward();
        idle();
        // Forward from the restored p2 reaches p3, so history after the current page survives the
        // round trip too.
        assertEquals("https://p3.test/", copy.getUrl());
        copy.goBack();
        copy.goBack();
        idle();
        assertEquals("https://p1.test/", copy.getUrl());
        copy.goBack();
        idle();
        // Going back past p1 reaches moe:home, where the tab's history began.
        assertEquals("moe:home", copy.getUrl());
    }

    @Test
    @Config(shadows = ChromiumStateWebView.class)
    public void tabsAreAddedSwitchedClosedAndTheListComesBackAfterARestart() throws Exception {
        BrowserActivity activity = start();
        WebViewManager tabs = tabs(activity);
        // search with a full URL loads it in the current tab.
        tabs.search("https://first.test/");
        // The first flag decides whether the new tab is shown: second.test becomes current, while
        // third.test opens in the background.
        tabs.openUrlInNewTab("https://second.test/", true, false);
        tabs.openUrlInNewTab("https://third.test/", false, false);
        assertEquals(3, tabs.getCount());
        assertEquals("https://second.test/", tabs.getWebView().getUrl());
        // Indices follow the order the tabs were opened: 0 is first, 1 second and 2 third.
        tabs.toggleWebView(0);
        idle();
        assertEquals("https://first.test/", tabs.getWebView().getUrl());
        // Removing index 1 closes second.test, and first.test stays current.
        tabs.removeWebView(1);
        assertEquals(2, tabs.getCount());

        // Pause, stop and destroy take the activity through a full shutdown, after which the tab
        // list must be read back from storage.
        controller.pause().stop().destroy();
        activity = start();
        tabs = tabs(activity);
        // Both remaining tabs return, and the current one is kept.
        assertEquals(2, tabs.getCount());
        assertEquals("https://first.test/", tabs.getWebView().getUrl());
        // The tab opened in the background and never shown comes back with its page, which
        // reports to the manager: it turns out to be a download, handed on, and the tab closes.
        tabs.toggleWebView(1);
        idle();
        assertEquals("https://third.test/", page(activity).getUrl());
        // The download URL is handed to another activity as the data of the started intent.
        shadowOf(page(activity)).getDownloadListener().onDownloadStart("https://third.test/f.zip", "UA", null, "application/zip", 1);
        assertEquals(Uri.parse("https://third.test/f.zip"), shadowOf(activity).getNextStartedActivity().getData());
        idle();
        // The tab that produced the download then closes, leaving one.
        assertEquals(1, tabs.getCount());
    }

    @Test
    public void requestsAreServedFromTheAppFilesTheAssetsAndTheScriptsAndLogged() throws Exception {
        BrowserActivity activity = start();
        tabs(activity).search("https://page.test/");
        MoeWebView web = page(activity);
        File index = new File(activity.getExternalFilesDir("app"), "notes/index.html");
        index.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(index)) {
            out.write("<p>notes</p>".getBytes());
        }
        // Scripts are served by name from the ScriptManager folder, after the /moe_script/ path
        // segment.
        File script = new File(ScriptManager.getInstance(activity).getPath(), "tool.js");
        try (FileOutputStream out = new FileOutputStream(script)) {
            out.write("run()".getBytes());
        }

        // App files are served with a MIME type taken from their extension.
        WebResourceResponse app = intercept(web, "moe://notes/index.html");
        assertEquals("text/html", app.getMimeType());
        assertEquals("<p>notes</p>", body(app));
        // Any host's /android_asset/ path returns the packaged asset of the same name.
        WebResourceResponse asset = intercept(web, "https://page.test/android_asset/app.html");
        assertEquals(StringUtils.getString(activity.getAssets().open("app.html")), body(asset));
        WebResourceResponse js = intercept(web, "https://page.test/moe_script/tool.js");
        assertEquals("text/javascript", js.getMimeType());
        assertEquals("run()", body(js));
        // A path that climbs out of the app folder gets an empty body, never the file.
        assertEquals("", body(intercept(web, "moe://notes/../../secret.txt")));
        // a local page's scripts read no other file and no other site
        assertFalse(web.getSettings().getAllowFileAccessFromFileURLs());
        assertFalse(web.getSettings().getAllowUniversalAccessFromFileURLs());

        // The resource log holds four entries here, with the script fetch at index 1.
        assertEquals(4, web.getWebResources().size());
        assertEquals("https://page.test/moe_script/tool.js", web.getWebResources().get(1).getStringUrl());
    }

    @Test
    public void aCspFetchReachesNoHostOfThisDeviceAndAFailedOneFailsAlone() throws Exception {
        BrowserActivity activity = start();
        tabs(activity).search("https://page.test/");
        MoeWebView web = page(activity);
        // A server on this machine is the target; the csp route must refuse it without sending a
        // request.
        try (MockWebServer server = new MockWebServer()) {
            server.enqueue(new MockResponse().setBody("router admin"));
            // The target URL is encoded into the path after /moe_csp/; null means nothing is
            // served for it.
            assertNull(intercept(web, "https://page.test/moe_csp/" + Uri.encode(server.url("/admin").toString())));
            assertEquals(0, server.getRequestCount());
        }
        // a unique-local IPv6 host, asked for through a proxy on this machine so nothing goes out
        try (MockWebServer proxy = new MockWebServer()) {
            // With the proxy set, a request to fd00::1 would arrive at the proxy, so a count of
            // zero proves none was made.
            System.setProperty("http.proxyHost", proxy.getHostName());
            System.setProperty("http.proxyPort", String.valueOf(proxy.getPort()));
            proxy.enqueue(new MockResponse().setBody("router admin"));
            assertNull(intercept(web, "https://page.test/moe_csp/" + Uri.encode("http://[fd00::1]/admin")));
            assertEquals(0, proxy.getRequestCount());
        } finally {
            // Clearing the properties in finally keeps the proxy from affecting later tests even
            // if an assertion fails.
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
        }
        // An unresolvable host also gives null rather than an exception, so the failure stays with
        // that one request.
        assertNull(intercept(web, "https://page.test/moe_csp/" + Uri.encode("https://nowhere.invalid/x.js")));
    }

    @Test
    public void aMainFrameTlsFailureStaysOnHttpsAndASafeBrowsingHitWarns() {
        BrowserActivity activity = start();
        tabs(activity).search("https://tls.test/");
        MoeWebView web = page(activity);
        // A main-frame SSL handshake error, as the WebView reports it.
        shadowOf(web).getWebViewClient().onReceivedError(web, request("https://tls.test/", true, new HashMap<>()), new WebResourceError() {
            public int getErrorCode() { return android.webkit.WebViewClient.ERROR_FAILED_SSL_HANDSHAKE; }
            public CharSequence getDescription() { return "handshake failed"; }
        });
        // The last load is the same https address, with no http fallback.
        assertEquals("https://tls.test/", shadowOf(web).getLastLoadedUrl());
        String[] answer = new String[1];
        // The response records which of its three methods the app calls.
        shadowOf(web).getWebViewClient().onSafeBrowsingHit(web, request("https://bad.test/", true, new HashMap<>()), 1, new SafeBrowsingResponse() {
            public void showInterstitial(boolean report) { answer[0] = "warn"; }
            public void proceed(boolean report) { answer[0] = "proceed"; }
            public void backToSafety(boolean report) { answer[0] = "back"; }
        });
        // The app shows the warning interstitial rather than proceeding or going back.
        assertEquals("warn", answer[0]);
    }

    @Test
    public void aDataUrlDownloadIsSavedDecoded() throws Exception {
        BrowserActivity activity = start();
        // Downloads land in an MDM folder under the public Downloads directory.
        File dir = new File(android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_DOWNLOADS), "MDM");
        // Each row holds a data URL, a file name and the expected text; percent-escapes and base64
        // are both decoded before writing.
        String[][] saves = {{"data:text/plain,a%20b%26c", "note.txt", "a b&c"}, {"data:text/plain;base64,aGk=", "hi.txt", "hi"}};
        for (String[] save : saves) {
            tabs(activity).onDownload(save[0], save[1], new HashMap<>());
            idle();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            File saved = new File(dir, save[1]);
            // Saving runs off the main thread, so this polls up to 100 times, 20 ms apart (about
            // two seconds), until bytes appear.
            for (int i = 0; i < 100 && saved.length() == 0; i++) {
                Thread.sleep(20);
                idle();
            }
            assertEquals(save[2], new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));
        }
    }

    @Test
    public void requestsTheFiltersMatchAreBlockedOrRedirected() throws Exception {
        BrowserActivity activity = start();
        // The first rule blocks every request to ads.test; the second serves a bundled replacement
        // script for cdn.test/ga.js.
        for (String rule : new String[]{"||ads.test^", "||cdn.test/ga.js$redirect=google-analytics.com/analytics.js"}) {
            ContentValues cv = new ContentValues();
            cv.put(DataStore.AD.PATTERN, rule);
            activity.getContentResolver().insert(DataStore.AD.CONTENT_URI, cv);
        }
        // refresh reloads the filters from the database, so the inserted rules take effect.
        AdBlockManager.getInstance(activity).refresh();
        tabs(activity).search("https://news.test/");
        MoeWebView web = page(activity);

        WebResourceResponse blocked = intercept(web, "https://ads.test/banner.js");
        // A blocked request gets a 500 response with no body rather than null, so the WebView does
        // not go on to fetch it.
        assertEquals(500, blocked.getStatusCode());
        assertNull(blocked.getData());
        WebResourceResponse redirected = intercept(web, "https://cdn.test/ga.js");
        assertEquals(200, redirected.getStatusCode());
        // The redirect answers with status 200 and the bundled replacement script's text.
        assertTrue(body(redirected).contains("GoogleAnalyticsObject"));
        // A request no rule matches returns null and loads normally.
        assertNull(intercept(web, "https://news.test/style.css"));

        // Index 2 is the blocked request and its result records the match; the entry at index 0
        // has no result at all.
        MoeWebRequest logged = web.getWebResources().get(2);
        assertEquals("https://ads.test/banner.js", logged.getStringUrl());
        assertTrue(logged.getResult().isMatch());
        assertNull(web.getWebResources().get(0).getResult());
        // A link to a blocked address is not followed.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, request("https://ads.test/landing", true, new HashMap<>())));
    }

    @Test
    public void aDownloadOpensCreateTaskWithItsHeadersAndName() {
        BrowserActivity activity = start();
        tabs(activity).search("https://files.test/list");
        MoeWebView web = page(activity);
        Map<String, String> headers = new HashMap<>();
        headers.put("Referer", "https://files.test/list");
        headers.put("Origin", "https://files.test");
        // Headers seen on the main-frame request are remembered and later copied onto the
        // download.
        shadowOf(web).getWebViewClient().shouldInterceptRequest(web, request("https://files.test/a.bin", true, headers));
        CookieManager.getInstance().setCookie("https://files.test/", "sid=1");

        // The filename in Content-Disposition takes the place of the URL's own name.
        shadowOf(web).getDownloadListener().onDownloadStart("https://files.test/a.bin", "UA/1",
                "attachment; filename=\"report.pdf\"", "application/pdf", 10);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(CreateTaskActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("https://files.test/a.bin", intent.getDataString());
        assertEquals("report.pdf", intent.getStringExtra("name"));
        assertEquals("https://files.test/list", intent.getStringExtra("Referer"));
        assertEquals("https://files.test", intent.getStringExtra("Origin"));
        assertEquals("UA/1", intent.getStringExtra("User-Agent"));
        // The cookie set for the site travels with the download as an extra.
        assertEquals("sid=1", intent.getStringExtra("Cookie"));
    }

    @Test
    public void theMoeBridgeToastsSavesSharesKeepsPasswordsAndSettings() throws Exception {
        BrowserActivity activity = start();
        tabs(activity).search("https://site.test/");
        MoeWebView web = page(activity);
        Moe moe = (Moe) shadowOf(web).getJavascriptInterface("moe");

        moe.toast("你好");
        idle();
        assertEquals("你好", ShadowToast.getTextOfLatestToast());

        String png = "data:image/png;base64,iVBORw0KGgo=";
        // The data URL is decoded and written as MDM/shot.png under public Pictures; the wait
        // polls as in the download test.
        moe.save(png, "shot.png", 1);
        File saved = new File(android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_PICTURES), "MDM/shot.png");
        for (int i = 0; i < 100 && saved.length() == 0; i++) {
            Thread.sleep(20);
            idle();
        }
        // A length of 8, shorter than the base64 text, shows the data was decoded before writing.
        assertEquals(8, saved.length());

        moe.shareFile(png);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("image/png", share.getType());
        // The image is shared through the app's FileProvider authority rather than as a file URI.
        assertEquals("moe.browser.fileprovider", ((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getAuthority());

        // another site's login is not handed to this page
        moe.savePassword("https://login.test/form", "bob", "pw2");
        // A password saved for another host brings up no dialog for this page.
        moe.getPassword("https://login.test/again", "cb");
        idle();
        assertNull(ShadowDialog.getLatestDialog());
        moe.savePassword("https://site.test/form", "alice", "pw\"1");
        moe.getPassword("https://site.test/again", "cb");
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // The callback is reached by a bracketed lookup on window, and the password's quote is
        // escaped, so pw"1 appears as pw\"1 inside the script.
        assertEquals("window[\"cb\"]({username:\"alice\",password:\"pw\\\"1\"});", shadowOf(web).getLastEvaluatedJavascript());

        // bookmarks go out as HTML with their text escaped, and come in with each folder in its place
        moe.setBookmarks("[{\"title\":\"F\",\"items\":[{\"title\":\"G\",\"items\":[{\"title\":\"F\",\"items\":[]}]}]},"
                + "{\"title\":\"<i>\",\"url\":\"https://b.test/?a&b\"}]");
        // The ampersand in the URL and the angle brackets in the title are HTML-escaped in the
        // export.
        assertTrue(moe.getBookmarks().contains("<DT><A HREF=\"https://b.test/?a&amp;b\">&lt;i&gt;</A>"));
        // There is exactly one top-level F even though a folder nested two levels down is also
        // named F, so nested folders stay under their parents.
        Cursor top = activity.getContentResolver().query(DataStore.Bookmarks.CONTENT_URI, null, "title=? and parent is null", new String[]{"F"}, null);
        assertEquals(1, top.getCount());
        top.close();

        moe.testPut("bridge_flag", "true");
        assertEquals("true", moe.getString("bridge_flag"));
        // getBoolean reports a stored "true" as 1, and the same value is visible through Settings.
        assertEquals(1, moe.getBoolean("bridge_flag"));
        assertEquals("true", Settings.getString("bridge_flag"));
    }

    @Test
    public void aBlobDownloadOfNoKnownTypeIsHandedToThePageUnderItsName() {
        BrowserActivity activity = start();
        tabs(activity).search("https://maker.test/");
        MoeWebView web = page(activity);
        // A blob URL with an empty MIME type goes back to the page's downloadBlob function, named
        // by the part after its last slash.
        shadowOf(web).getDownloadListener().onDownloadStart("blob:https://maker.test/5f2e", "UA", null, "", 0);
        assertEquals("downloadBlob(" + JSONObject.quote("blob:https://maker.test/5f2e") + ",\"5f2e\");", shadowOf(web).getLastEvaluatedJavascript());
    }
}
