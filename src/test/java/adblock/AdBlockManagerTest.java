/*
 * Checks the ad-block engine end to end under Robolectric. Filters read from storage or added one
 * at a time are matched against requests, element-hiding CSS and scripts are built for each page,
 * and a subscribed list is fetched from a local server and turned into rules. The manager is one
 * shared instance, so each test calls refresh before adding its own filters.
 */
package adblock;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import adblock.rule.Rule;
import adblock.webkit.MoeWebRequest;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import provider.DataStore;

@RunWith(RobolectricTestRunner.class)
public class AdBlockManagerTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * A result counts as blocked only when it matched and is not an exception; null means that no
     * rule matched.
     */
    private static boolean blocked(Rule.Result result) {
        return result != null && result.isMatch() && !result.isWhite();
    }

    /** The result of a request from page to url, with only the given filters loaded. */
    private Rule.Result match(String page, String url, ContentType.Type action, String... filters) {
        AdBlockManager manager = AdBlockManager.getInstance(context);
        manager.refresh();
        for (String filter : filters) {
            manager.add(filter);
        }
        return manager.matches(new MoeWebRequest(page, url, action));
    }

    @Test
    public void storedFiltersBlockRedirectAndExcept() {
        // The three rows give a block limited to one type, an exception for one path, and a block
        // that redirects to a local resource.
        for (String pattern : new String[]{"||ads.example.com^$script", "@@||ads.example.com/ok.js",
                "||cdn.example.org/ga.js$redirect=google-analytics.com/analytics.js"}) {
            ContentValues cv = new ContentValues();
            cv.put(DataStore.AD.PATTERN, pattern);
            context.getContentResolver().insert(DataStore.AD.CONTENT_URI, cv);
        }
        AdBlockManager manager = AdBlockManager.getInstance(context);
        // The rows are inserted before refresh, which is when the manager reads them.
        manager.refresh();
        // The || anchor also covers subdomains, and with no type given the .js url is blocked
        // under $script, while the .png one two lines below passes.
        assertTrue(blocked(manager.matches(new MoeWebRequest("https://news.test/", "https://x.ads.example.com/a.js", null))));
        // A host that only begins with the listed domain does not match, because ^ needs a
        // separator right after it.
        assertNull(manager.matches(new MoeWebRequest("https://news.test/", "https://ads.example.com.evil.test/a.js", null)));
        assertNull(manager.matches(new MoeWebRequest("https://news.test/", "https://ads.example.com/a.png", null)));
        // The @@ rule gives a matched result flagged white rather than null.
        Rule.Result except = manager.matches(new MoeWebRequest("https://news.test/", "https://ads.example.com/ok.js", null));
        assertTrue(except.isMatch() && except.isWhite());
        Rule.Result redirect = manager.matches(new MoeWebRequest("https://news.test/", "https://cdn.example.org/ga.js", null));
        // The redirect rule also counts as blocked, and getData turns its redirect name into
        // resource bytes that are checked for a marker string.
        assertTrue(blocked(redirect));
        assertTrue(new String(manager.getData(redirect.getRedirect())).contains("GoogleAnalyticsObject"));
    }

    @Test
    public void urlPatterns() {
        String page = "https://page.test/";
        // The * spans any characters between /banner/ and .gif.
        assertTrue(blocked(match(page, "https://a.test/banner/ad.gif", null, "/banner/*.gif")));
        // ^ matches at the end of the url and at '?', but not before a letter, so /adx passes.
        assertTrue(blocked(match(page, "https://a.test/ad", null, "||a.test/ad^")));
        assertTrue(blocked(match(page, "https://a.test/ad?x=1", null, "||a.test/ad^")));
        assertNull(match(page, "https://a.test/adx", null, "||a.test/ad^"));
        // The end of the url counts as the separator after the wildcard, so both foo*^ and foo*d^
        // match.
        assertTrue(blocked(match(page, "https://a.test/foobar", null, "foo*^")));
        assertTrue(blocked(match(page, "https://a.test/food", null, "foo*d^")));
        // A trailing | anchors at the end of the url, so a query string breaks the match.
        assertTrue(blocked(match(page, "https://a.test/x.swf", null, "swf|")));
        assertNull(match(page, "https://a.test/x.swf?1", null, "swf|"));
        // A leading | anchors at the start, so the same address inside a query does not match.
        assertNull(match(page, "https://b.test/?u=https://a.test", null, "|https://a.test"));
        // a regex Java can't compile is skipped, and the lines after it still become rules
        assertTrue(blocked(match(page, "https://a.test/ads123.js", null, "/ads[/", "/ads[0-9]+\\.js/")));
    }

    @Test
    public void options() {
        // The rule applies on a.com and its subdomains except b.a.com, and only to images; the
        // .png url counts as one.
        String rule = "$domain=a.com|~b.a.com,image";
        assertTrue(blocked(match("https://www.a.com/", "https://c.test/x.png", null, rule)));
        assertNull(match("https://b.a.com/", "https://c.test/x.png", null, rule));
        // denyallow blocks requests to every domain except the listed ones: x.b.com passes, while
        // y.com, listed with ~, is blocked.
        rule = "$denyallow=x.b.com|~y.com";
        assertNull(match("https://p.test/", "https://x.b.com/", null, rule));
        assertTrue(blocked(match("https://p.test/", "https://y.com/", null, rule)));
        assertNull(match("https://www.a.com/", "https://cdn.a.com/x.js", null, "$third-party"));
        assertTrue(blocked(match("https://www.a.com/", "https://cdn.b.com/x.js", null, "$third-party")));
        // $popup matches only when the request type is POPUP.
        assertTrue(blocked(match("https://p.test/", "https://q.test/", ContentType.Type.POPUP, "$popup,xhr")));
        assertNull(match("https://p.test/", "https://q.test/", null, "$popup"));
        // Negated types: a websocket request escapes $~ws, and a request with no type is still
        // blocked by $~websocket.
        assertNull(match("https://p.test/", "https://q.test/", ContentType.Type.WEBSOCKET, "$~ws"));
        assertTrue(blocked(match("https://p.test/", "https://q.test/", null, "$~websocket")));
        // $port matches only a port written in the url; the same host without one passes.
        assertTrue(blocked(match("https://p.test/", "https://z.com:8080/", null, "$port=8080")));
        assertNull(match("https://p.test/", "https://z.com/", null, "$port=8080"));
        // Combined with stealth, the script rule reports no match at all.
        assertNull(match("https://p.test/", "https://q.test/a.js", null, "$stealth,script"));
        // $return carries a body, and the base64 text is decoded into the result's bytes.
        assertArrayEquals("hi".getBytes(), match("https://p.test/", "https://q.test/", null, "$return=base64:aGk=").getData());
        // With empty and redirect together, the result names the noop.js resource.
        assertEquals("noop.js", match("https://p.test/", "https://q.test/", null, "$empty,redirect=noopjs").getRedirect());
        // An exception beats a block unless the block is marked $important.
        assertTrue(match("https://p.test/", "https://q.test/a", null, "||q.test^", "@@||q.test/a").isWhite());
        assertTrue(blocked(match("https://p.test/", "https://q.test/a", null, "||q.test^$important", "@@||q.test/a")));
    }

    @Test
    public void elementHidingFollowsThePageAndItsExceptions() {
        AdBlockManager manager = AdBlockManager.getInstance(context);
        manager.refresh();
        // Adds a site hiding rule, a generic one, an exception for the generic rule on
        // example.com, a script rule for other.test and a request exception that turns off generic
        // hiding on nohide.test.
        manager.add("example.com##.banner");
        manager.add("##.ad-generic");
        manager.add("example.com#@#.ad-generic");
        manager.add("other.test#%#window.x=1");
        manager.add("@@||nohide.test^$generichide");
        Uri page = Uri.parse("https://www.example.com/");
        String css = manager.getBlock(page, 0);
        assertTrue(css.contains(".banner{display:none!important}"));
        assertFalse(css.contains(".ad-generic"));
        // On other pages the generic rule appears at level 0 and is left out at level 1.
        assertTrue(manager.getBlock(Uri.parse("https://other.test/"), 0).contains(".ad-generic"));
        assertFalse(manager.getBlock(Uri.parse("https://other.test/"), 1).contains(".ad-generic"));
        // The #%# rule yields its script text unchanged.
        assertEquals("window.x=1", manager.getScripts(Uri.parse("https://other.test/"), 0).get(0));
        // matchDocument gives 1 for a page under a $generichide exception and 0 otherwise.
        assertEquals(1, manager.matchDocument(new MoeWebRequest("https://nohide.test/", "https://nohide.test/", ContentType.Type.DOCUMENT)));
        assertEquals(0, manager.matchDocument(new MoeWebRequest("https://other.test/", "https://other.test/", ContentType.Type.DOCUMENT)));
    }

    @Test
    public void subscribedListBecomesRules() throws Exception {
        MockWebServer server = new MockWebServer();
        // A list header, a version line, a comment and one rule.
        server.enqueue(new MockResponse().setBody("[Adblock Plus 2.0]\n! Version: 7\n! comment\n||tracker.test^\n"));
        server.start();
        String url = server.url("/list.txt").toString();
        // The file is named by the url's hashCode inside the app's external adblock folder.
        File path = new File(context.getExternalFilesDir("adblock"), String.valueOf(url.hashCode()));
        ContentValues cv = new ContentValues();
        cv.put("url", url);
        cv.put("path", path.getAbsolutePath());
        cv.put("title", "list");
        cv.put("enabled", true);
        context.getContentResolver().insert(DataStore.ADONLINE.CONTENT_URI, cv);
        AdBlockManager.getInstance(context).refresh();
        AtomicReference<String[]> loaded = new AtomicReference<>();
        // load finishes asynchronously and reports through then, so the loop below waits for it.
        AdBlockOnlineLoader.getInstance(context).load(url, path.getAbsolutePath()).then(loaded::set);
        // Polls for up to 500 x 10 ms = 5 s, idling the main looper each time so that callbacks
        // posted there can run.
        for (int i = 0; i < 500 && loaded.get() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        server.shutdown();
        assertEquals(3, loaded.get().length);
        // The second of the three loaded entries goes to loadDataSource, after which the listed
        // domain and its subdomains are blocked.
        AdBlockManager.getInstance(context).loadDataSource(loaded.get()[1]);
        assertTrue(blocked(AdBlockManager.getInstance(context).matches(new MoeWebRequest("https://p.test/", "https://cdn.tracker.test/t.gif", null))));
        Cursor cursor = context.getContentResolver().query(DataStore.ADONLINE.CONTENT_URI, new String[]{"version"}, null, null, null);
        assertTrue(cursor.moveToFirst());
        // The "! Version: 7" header line ends up in the stored row's version column.
        assertEquals("7", cursor.getString(0));
        cursor.close();
        // A restart reads the enabled list again.
        AdBlockManager.getInstance(context).refresh();
        // Any non-null result shows that the list's rule is back after refresh.
        assertNotNull(AdBlockManager.getInstance(context).matches(new MoeWebRequest("https://p.test/", "https://tracker.test/", null)));
    }
}
