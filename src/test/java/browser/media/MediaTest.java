/*
 * Drives BrowserActivity's media handling the way a WebView would, through the shadow WebView.
 * Requests go through its WebViewClient, page script calls go through the object registered as
 * moe, and fullscreen goes through its WebChromeClient. Media the page yields collect in
 * MoeWebView.getMediaResource and show in a popup list behind the bottom bar's media tip. Tapping
 * a video plays it in the player dialog; otherwise a popup menu opens whose items start
 * DlnaActivity, CreateTaskActivity, viewers, shares or a player tab. MockWebServer answers the
 * requests that media parsing makes, and @After shuts it down and releases AppManager so installed
 * apps do not carry into the next test.
 */
package browser.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.VideoView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.time.Duration;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import browser.BrowserActivity;
import browser.DlnaActivity;
import browser.content.ContentFragment;
import browser.empty.Media;
import browser.empty.MediaEmpty;
import browser.webkit.MoeWebView;
import app.AppManager;
import javascript.Moe;
import moe.browser.R;
import moe.zalrefen.VideoFloatGroup;
import moe.zalrefen.VideoTouchGroup;
import moe.zendezo.CreateTaskActivity;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.json.JSONObject;

/**
 * The page's media list, its popup menu, the player dialog and fullscreen video, driven from
 * BrowserActivity as the WebView would drive them.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaTest {
    private final MockWebServer server = new MockWebServer();
    private BrowserActivity activity;

    @After
    public void stop() throws Exception {
        server.shutdown();
        AppManager.release();
    }

    /**
     * Launches on an ACTION_VIEW for the page URL and idles so the first tab has taken it up
     * before the test reads it.
     */
    private MoeWebView start(String url) {
        activity = Robolectric.buildActivity(BrowserActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(url))).setup().get();
        idle();
        return web();
    }

    /**
     * Looked up on each call, so after a new tab opens it returns the new tab's view, not the one
     * start() returned.
     */
    private MoeWebView web() {
        return ((ContentFragment) activity.getFragmentManager().findFragmentByTag(ContentFragment.class.getName()))
                .getContentHandler().getWebViewManager().getWebView().getWebView();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Idles the main thread until the page has that many media (background parsing included). */
    private static void awaitMedia(MoeWebView web, int count) throws InterruptedException {
        // Parsing may run off the main thread, so each round sleeps 50 ms and then idles for a
        // second, for up to 100 rounds before the size is asserted.
        for (int i = 0; i < 100 && web.getMediaResource().size() < count; i++) {
            Thread.sleep(50);
            idle();
        }
        assertEquals(count, web.getMediaResource().size());
    }

    /**
     * A minimal GET request: not a redirect, no user gesture, with the given headers and
     * main-frame flag.
     */
    private static WebResourceRequest request(final String url, final boolean main, final Map<String, String> headers) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return main; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return headers; }
        };
    }

    /**
     * Calls the activity's WebViewClient directly, as the WebView would for a resource load; null
     * means the client leaves the fetch to the WebView.
     */
    private static WebResourceResponse intercept(MoeWebView web, String url, boolean main, Map<String, String> headers) {
        return shadowOf((WebView) web).getWebViewClient().shouldInterceptRequest(web, request(url, main, headers));
    }

    /**
     * The object the activity registered for page script under the name moe.
     */
    private static Moe moe(MoeWebView web) {
        return (Moe) shadowOf((WebView) web).getJavascriptInterface("moe");
    }

    /** Taps the bottom bar's media tip and returns the popup's list. */
    private ListView mediaList() {
        activity.findViewById(R.id.media).performClick();
        idle();
        // The media list is shown in a ListPopupWindow, and the shadow application keeps the
        // latest one.
        return shadowOf(activity.getApplication()).getLatestListPopupWindow().getListView();
    }

    /** Runs a menu item of the media popup menu and returns what it started. */
    private Intent menu(int id) {
        PopupMenu pm = ShadowPopupMenu.getLatestPopupMenu();
        // Calls the menu's listener directly with the item, then idles so any started activity is
        // recorded; getNextStartedActivity gives null if nothing was started.
        shadowOf(pm).getOnMenuItemClickListener().onMenuItemClick(pm.getMenu().findItem(id));
        idle();
        return shadowOf(activity).getNextStartedActivity();
    }

    private static String body(WebResourceResponse response) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = response.getData()) {
            // transferTo copies the whole stream, and the try block closes it.
            in.transferTo(out);
        }
        return out.toString("UTF-8");
    }

    @Test
    public void aVideoThePageLoadsShowsInTheMediaList() throws Exception {
        // The single queued reply serves whatever request the media parsing sends for the film
        // URL.
        server.enqueue(new MockResponse().setBody("0123456789"));
        MoeWebView web = start("https://page.test/watch");
        // The page title received here becomes the base of the media's title below.
        shadowOf((WebView) web).getWebChromeClient().onReceivedTitle(web, "Film night");
        // The media tip stays hidden while the page has no media.
        assertEquals(View.GONE, activity.findViewById(R.id.media).getVisibility());
        // The %20 checks that the media keeps the URL exactly as it was requested.
        String film = server.url("/films/my%20film.mp4").toString();
        Map<String, String> headers = new HashMap<>();
        headers.put("Accept", "*/*");
        // Accept, Range and Referer headers like those a media element would send.
        headers.put("Range", "bytes=0-");
        headers.put("Referer", "https://page.test/watch");
        // Null: the request still goes to the network, and the media is recorded on the side.
        assertNull(intercept(web, film, false, headers));
        awaitMedia(web, 1);

        assertEquals(View.VISIBLE, activity.findViewById(R.id.media).getVisibility());
        ListView list = mediaList();
        assertEquals(1, list.getAdapter().getCount());
        MediaEmpty media = (MediaEmpty) list.getAdapter().getView(0, null, list).getTag();
        assertEquals(film, media.url);
        assertEquals("video/mp4", media.type);
        // The title is the page title plus the extension from the URL path: Film night + .mp4.
        assertEquals("Film night.mp4", media.title);
    }

    @Test
    public void tappingAVideoPlaysItInTheDialogWithItsCookie() {
        MoeWebView web = start("https://page.test/watch");
        // Media the page reports itself through script; the cookie field is meant to go along with
        // playback.
        moe(web).onLoadMediaJson("{\"url\":\"https://cdn.test/clip.mp4\",\"type\":\"video/mp4\",\"cookie\":\"k=v\",\"title\":\"clip\"}");
        idle();
        ListView list = mediaList();
        // Tapping a video row opens the player dialog instead of the menu.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        idle();

        assertNotNull(activity.getFragmentManager().findFragmentByTag("browser.app.ExoPlayerDialog"));
        VideoView video = activity.findViewById(R.id.videoview);
        // VideoView keeps its URI and headers in private fields, read here by reflection; the
        // cookie travels as the Cookie header.
        assertEquals(Uri.parse("https://cdn.test/clip.mp4"), ReflectionHelpers.getField(video, "mUri"));
        assertEquals("k=v", ((Map<?, ?>) ReflectionHelpers.getField(video, "mHeaders")).get("Cookie"));
        // START means playback was started, not just prepared.
        assertEquals(ShadowVideoView.START, ((ShadowVideoView) shadowOf(video)).getCurrentVideoState());
    }

    @Test
    public void eachMenuItemHandsTheMediaOn() throws Exception {
        MoeWebView web = start("https://page.test/listen");
        // not a video: a tap shows the menu
        String song = "https://cdn.test/songs/a+b?x=1&y=~~~";
        moe(web).onLoadMediaJson("{\"url\":\"" + song + "\",\"type\":\"audio/mpeg\",\"title\":\"歌 & 1\"}");
        idle();
        ListView list = mediaList();
        View row = list.getAdapter().getView(0, null, list);

        // The menu closes after each pick, so the row is tapped again before every item.
        list.performItemClick(row, 0, 0);
        Intent dlna = menu(R.id.dlna);
        assertEquals(DlnaActivity.class.getName(), dlna.getComponent().getClassName());
        assertEquals(song, dlna.getDataString());
        list.performItemClick(row, 0, 0);
        Intent play = menu(R.id.play);
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals("audio/mpeg", play.getType());
        assertEquals(song, play.getDataString());
        list.performItemClick(row, 0, 0);
        assertEquals(song, menu(R.id.open).getDataString());
        list.performItemClick(row, 0, 0);
        Intent share = menu(R.id.share);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(song, share.getStringExtra(Intent.EXTRA_TEXT));
        list.performItemClick(row, 0, 0);
        Intent download = menu(R.id.download);
        assertEquals(CreateTaskActivity.class.getName(), download.getComponent().getClassName());
        assertEquals(song, download.getDataString());
        // the media has no request headers: "普通下载" used to throw on them
        list.performItemClick(row, 0, 0);
        Intent plain = menu(R.id.download_m3u8);
        assertEquals(CreateTaskActivity.class.getName(), plain.getComponent().getClassName());
        assertEquals(song, plain.getDataString());

        // play inside: a new tab on the asset player, whose url parameter is the base64 of the URL
        list.performItemClick(row, 0, 0);
        menu(R.id.play_inside);
        // The last URL loaded by the current tab, which is the tab opened for the player.
        String page = shadowOf((WebView) web()).getLastLoadedUrl();
        assertTrue(page, page.startsWith("file:///android_asset/video_player.html?"));
        Uri uri = Uri.parse(page);
        // The url parameter decodes back to the exact song URL, so its + and & never depend on
        // query escaping.
        assertEquals(song, new String(Base64.decode(uri.getQueryParameter("url"), Base64.DEFAULT), "UTF-8"));
        assertEquals(web.getMediaResource().get(0).title, uri.getQueryParameter("title"));
        // The asset page is served through the same request interception, as HTML that contains a
        // video element.
        WebResourceResponse asset = intercept(web(), page, true, new HashMap<String, String>());
        assertEquals("text/html", asset.getMimeType());
        assertTrue(body(asset).contains("<video"));
    }

    @Test
    public void anInstalledAppsPlayerOpensTheMediaInANewTab() throws Exception {
        // Clears apps installed by earlier tests in this process, so the only player entry is the
        // one installed here.
        AppManager.release();
        MoeWebView web = start("https://page.test/listen");
        // a web app whose info.json names a player page, installed as WebAppTest does
        File zip = new File(RuntimeEnvironment.getApplication().getCacheDir(), "tv.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("info.json"));
            // The player key names the page, inside the app, that plays media.
            out.write(new JSONObject().put("package", "tv").put("title", "电视").put("version", 1)
                    .put("player", "/play.html").toString().getBytes());
            out.putNextEntry(new ZipEntry("play.html"));
            out.write("<video></video>".getBytes());
        }
        moe(web).installApp();
        // installApp starts a file pick for result, and the zip's file URI is delivered back as
        // that result.
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(zip)));
        // The toast 电视安装成功, the app title plus a success text, marks the install as done; it is
        // polled up to 100 times at 20 ms.
        for (int i = 0; i < 100 && !"电视安装成功".equals(ShadowToast.getTextOfLatestToast()); i++) {
            Thread.sleep(20);
            idle();
        }
        assertEquals("电视安装成功", ShadowToast.getTextOfLatestToast());

        String song = "https://cdn.test/songs/a+b?x=1";
        moe(web).onLoadMediaJson("{\"url\":\"" + song + "\",\"type\":\"audio/mpeg\",\"title\":\"歌 & 1\"}");
        idle();
        ListView list = mediaList();
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        // The installed player appears as menu item id 0, titled with the app's title.
        assertEquals("电视", ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(0).getTitle().toString());
        menu(0);
        // The player opens in a new tab, so web() now differs from the page's view.
        assertNotSame(web, web());
        String page = shadowOf((WebView) web()).getLastLoadedUrl();
        assertTrue(page, page.startsWith("moe://tv/play.html?"));
        Uri uri = Uri.parse(page);
        assertEquals(song, new String(Base64.decode(uri.getQueryParameter("url"), Base64.DEFAULT), "UTF-8"));
        assertEquals(web.getMediaResource().get(0).title, uri.getQueryParameter("title"));
        assertEquals("<video></video>", body(intercept(web(), page, true, new HashMap<String, String>())));
    }

    @Test
    public void aPlaylistThePageFetchesIsParsedAndALongPressDownloadsIt() throws Exception {
        // twice: MediaParse asks for the length too
        for (int i = 0; i < 2; i++)
            server.enqueue(new MockResponse().setHeader("Content-Type", "application/vnd.apple.mpegurl")
                    .setBody("#EXTM3U\n#EXT-X-TARGETDURATION:10\n#EXTINF:10,\nseg0.ts\n#EXTINF:10,\nseg1.ts\n#EXT-X-ENDLIST\n"));
        MoeWebView web = start("https://page.test/live");
        String playlist = server.url("/hls/index.m3u8").toString();
        // The page asks for the playlist through the script interface, and the WebView's own
        // request for it is intercepted next.
        moe(web).ajax(playlist);
        Map<String, String> headers = new HashMap<>();
        headers.put("Accept", "*/*");
        WebResourceResponse passed = intercept(web, playlist, false, headers);
        // Unlike the plain video, this response is handed back to the WebView, and its body still
        // starts with the playlist header.
        assertTrue(body(passed).startsWith("#EXTM3U"));
        awaitMedia(web, 1);
        // The two #EXTINF entries in the playlist give two segments.
        assertEquals(2, web.getMediaResource().get(0).getM3u().getList().size());

        ListView list = mediaList();
        View row = list.getAdapter().getView(0, null, list);
        // A long press opens the menu even for a playable item, so no player dialog appears.
        list.getOnItemLongClickListener().onItemLongClick(list, row, 0, 0);
        idle();
        assertNull(activity.getFragmentManager().findFragmentByTag("browser.app.ExoPlayerDialog"));
        Intent download = menu(R.id.download);
        assertEquals(CreateTaskActivity.class.getName(), download.getComponent().getClassName());
        // The playlist travels as a binder under data in the m3u8 bundle; Media.Stub turns it back
        // into an interface that still reports the two segments.
        Bundle m3u8 = download.getBundleExtra("m3u8");
        assertEquals(2, Media.Stub.asInterface(m3u8.getBinder("data")).getM3u().getList().size());
    }

    @Test
    public void aDataUrlWithoutPlaylistIsDownloadedAsItsData() {
        MoeWebView web = start("https://page.test/rec");
        // A base64 data URL with no playlist behind it.
        String data = "data:audio/mpeg;base64,SUQz";
        moe(web).onLoadMedia(data);
        idle();
        ListView list = mediaList();
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        Intent download = menu(R.id.download);
        assertEquals(data, download.getDataString());
        // No m3u8 extra: the data URL itself is what gets handed to the download.
        assertFalse(download.hasExtra("m3u8"));
    }

    @Test
    public void fullscreenGesturesDriveThePagesVideo() {
        MoeWebView web = start("https://page.test/watch");
        WebChromeClient chrome = shadowOf((WebView) web).getWebChromeClient();
        final WebChromeClient chromeClient = chrome;
        // The callback answers a hide request by calling onHideCustomView, so closing fullscreen
        // from the app ends the custom view the way a WebView would.
        chrome.onShowCustomView(new View(activity), new WebChromeClient.CustomViewCallback() {
            @Override
            public void onCustomViewHidden() {
                // as the WebView answers
                chromeClient.onHideCustomView();
            }
        });
        // The fullscreen metadata the page reports: a video 600 s long, at rate 1, sized 1280×720.
        moe(web).requestFullscreen("{\"video\":true,\"playbackRate\":1,\"duration\":600,\"videoWidth\":1280,\"videoHeight\":720}");
        idle();
        // The touch layer is the first child of the video container.
        VideoTouchGroup group = (VideoTouchGroup) ((ViewGroup) activity.findViewById(R.id.video)).getChildAt(0);
        // Every touch lands at one third of the height; x varies per gesture.
        float w = group.getWidth(), y = group.getHeight() / 3f;
        long t = SystemClock.uptimeMillis();

        // Two taps 150 ms apart make a double tap, which toggles play and pause in the page.
        touch(group, t, MotionEvent.ACTION_DOWN, w / 2, y);
        touch(group, t + 50, MotionEvent.ACTION_UP, w / 2, y);
        touch(group, t + 150, MotionEvent.ACTION_DOWN, w / 2, y);
        touch(group, t + 200, MotionEvent.ACTION_UP, w / 2, y);
        assertEquals("if(window.moe_video){if(window.moe_video.paused){window.moe_video.play();}else{window.moe_video.pause();}}",
                shadowOf((WebView) web).getLastEvaluatedJavascript());
        idle();

        // a drag over half the width seeks 150 s on
        t = SystemClock.uptimeMillis();
        // Going from a quarter to three quarters of the width is a drag of half the width; for
        // this 600 s video the test expects a 150 s seek.
        touch(group, t, MotionEvent.ACTION_DOWN, w / 4, y);
        touch(group, t + 50, MotionEvent.ACTION_MOVE, w / 2, y);
        touch(group, t + 100, MotionEvent.ACTION_MOVE, w * 3 / 4, y);
        touch(group, t + 150, MotionEvent.ACTION_UP, w * 3 / 4, y);
        assertEquals("if(window.moe_video){window.moe_video.currentTime+=150;}", shadowOf((WebView) web).getLastEvaluatedJavascript());
        idle();

        // the rate menu's 1.5 is written with a point where the locale writes a comma
        Locale locale = Locale.getDefault();
        // The German locale writes 1.5 as 1,5, while the script must still use a point to remain
        // valid JavaScript.
        Locale.setDefault(Locale.GERMANY);
        try {
            group.findViewById(R.id.rate).performClick();
            ListView rates = shadowOf(activity.getApplication()).getLatestListPopupWindow().getListView();
            // Item 5 of the rate list is 1.5, which the script shows with six decimals as
            // 1.500000.
            rates.performItemClick(rates.getAdapter().getView(5, null, rates), 5, 5);
            assertEquals("if(window.moe_video){window.moe_video.playbackRate=1.500000;}", shadowOf((WebView) web).getLastEvaluatedJavascript());
        } finally {
            Locale.setDefault(locale);
        }

        // the toolbar's float button puts the video in a small window; back ends the video
        View floatButton = group.findViewById(R.id.floatElement);
        assertEquals(View.VISIBLE, floatButton.getVisibility());
        // The float button moves the touch layer into a VideoFloatGroup window.
        floatButton.performClick();
        idle();
        assertTrue(group.getParent() instanceof VideoFloatGroup);
        // Back ends the video and empties the container.
        activity.onBackPressed();
        idle();
        assertEquals(0, ((ViewGroup) activity.findViewById(R.id.video)).getChildCount());
    }

    private static void touch(View view, long time, int action, float x, float y) {
        // Down time and event time are both set to the given time for every event, and the last
        // argument is the meta state; recycle returns the event to the pool after dispatch.
        MotionEvent event = MotionEvent.obtain(time, time, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }
}
