/*
 * Drives the browser activity under Robolectric: starting it, typing into the search field,
 * sending intents as other apps do, restarting it and pressing back. It then checks the tabs'
 * count and urls through the content fragment's WebViewManager. Each step idles the main looper
 * for one second of simulated time, so posted and delayed work finishes before the assertions.
 */
package browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;

import java.time.Duration;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import browser.content.ContentFragment;
import browser.webkit.WebViewManager;
import moe.browser.R;
import moe.velsania.Settings;
import provider.DataStore;

@RunWith(RobolectricTestRunner.class)
public class BrowserActivityTest {
    private ActivityController<BrowserActivity> controller;

    private BrowserActivity start(Intent intent) {
        // setup runs create, start and resume, and the controller is kept for later intents and
        // lifecycle steps.
        controller = Robolectric.buildActivity(BrowserActivity.class, intent).setup();
        idle();
        return controller.get();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static WebViewManager tabs(BrowserActivity activity) {
        // The content fragment is found by its class name used as the tag.
        return ((ContentFragment) activity.getFragmentManager().findFragmentByTag(ContentFragment.class.getName()))
                .getContentHandler().getWebViewManager();
    }

    private static void type(BrowserActivity activity, String text) {
        // The click comes before setText, as a user's tap would, and the GO action submits the
        // text the way the keyboard's action key does.
        TextView field = activity.findViewById(R.id.search_key);
        field.performClick();
        idle();
        field.setText(text);
        field.onEditorAction(EditorInfo.IME_ACTION_GO);
        idle();
    }

    @Test
    public void startsOnAHomeTabWithTheBottomBar() {
        BrowserActivity activity = start(new Intent(Intent.ACTION_MAIN));
        // A plain start opens one tab on the home page and shows the bottom bar.
        assertEquals(1, tabs(activity).getCount());
        assertEquals("moe:home", tabs(activity).getWebView().getUrl());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.bottom_toolbar).getVisibility());
    }

    @Test
    public void typedAddressOpensAndWordsSearchWithTheChosenEngine() {
        BrowserActivity activity = start(new Intent(Intent.ACTION_MAIN));
        type(activity, "example.com/page");
        assertEquals("https://example.com/page", tabs(activity).getWebView().getUrl());
        // The query replaces %s in the engine setting, with its space encoded as %20 rather than
        // +.
        Settings.put("search_engine", "https://search.test/?q=%s");
        type(activity, "two words");
        assertEquals("https://search.test/?q=two%20words", tabs(activity).getWebView().getUrl());
    }

    @Test
    public void suggestionsComeFromSearchesBookmarksAndHistory() {
        BrowserActivity activity = start(new Intent(Intent.ACTION_MAIN));
        // One search row, one bookmark and one history entry all contain "cats".
        ContentValues cv = new ContentValues();
        cv.put("key", "cats and dogs");
        cv.put("time", 1);
        activity.getContentResolver().insert(DataStore.Search.CONTENT_URI, cv);
        cv = new ContentValues();
        cv.put("url", "https://cats.test/");
        cv.put("title", "Cats");
        activity.getContentResolver().insert(DataStore.Bookmarks.CONTENT_URI, cv);
        cv = new ContentValues();
        cv.put("url", "https://history.test/cats");
        cv.put("title", "Seen cats");
        activity.getContentResolver().insert(DataStore.History.CONTENT_URI, cv);
        TextView field = activity.findViewById(R.id.search_key);
        field.performClick();
        idle();
        field.setText("cats");
        idle();
        ListView list = activity.findViewById(R.id.search_history);
        // Typing alone, without submitting, lists all three.
        assertEquals(3, list.getAdapter().getCount());
        int bookmark = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            String[] item = (String[]) list.getAdapter().getItem(i);
            // The bookmark suggestion is picked out as the two-element String[] whose second
            // element is its url.
            if (item.length == 2 && item[1].equals("https://cats.test/")) bookmark = i;
        }
        list.performItemClick(null, bookmark, bookmark);
        idle();
        assertEquals("https://cats.test/", tabs(activity).getWebView().getUrl());
    }

    @Test
    public void linkOrTextFromAnotherAppOpensInANewTab() {
        // A VIEW intent opens its data url.
        BrowserActivity activity = start(new Intent(Intent.ACTION_VIEW, Uri.parse("https://sent.test/a")));
        assertEquals("https://sent.test/a", tabs(activity).getWebView().getUrl());
        int count = tabs(activity).getCount();
        // The url is found inside the shared text, without the words around it, and opens in a new
        // tab.
        controller.newIntent(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "look at https://shared.test/b please"));
        idle();
        assertEquals(count + 1, tabs(activity).getCount());
        assertEquals("https://shared.test/b", tabs(activity).getWebView().getUrl());
        // one that carries nothing opens nothing
        controller.newIntent(new Intent(Intent.ACTION_VIEW));
        idle();
        assertEquals(count + 1, tabs(activity).getCount());
    }

    @Test
    public void tabsAreKeptAcrossARestart() {
        BrowserActivity activity = start(new Intent(Intent.ACTION_MAIN));
        type(activity, "https://kept.test/one");
        // The activity is torn down and a new one started; the single restored tab shows that the
        // typed url replaced the home page in the same tab and was saved.
        controller.pause().stop().destroy();
        BrowserActivity again = start(new Intent(Intent.ACTION_MAIN));
        assertEquals(1, tabs(again).getCount());
        assertEquals("https://kept.test/one", tabs(again).getWebView().getUrl());
    }

    @Test
    public void backWalksThePageHistoryThenClosesTheTab() {
        BrowserActivity activity = start(new Intent(Intent.ACTION_MAIN));
        type(activity, "https://first.test/");
        type(activity, "https://second.test/");
        // Back first goes back one page within the tab.
        activity.onBackPressed();
        idle();
        assertEquals("https://first.test/", tabs(activity).getWebView().getUrl());
        // sent by the app itself: the tab has no caller to return to
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://other.test/"))
                .putExtra(Intent.EXTRA_REFERRER, Uri.parse("android-app://moe.browser")));
        idle();
        int count = tabs(activity).getCount();
        activity.onBackPressed();
        idle();
        // With no other app to return to, back closes the tab and the activity keeps running.
        assertEquals(count - 1, tabs(activity).getCount());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void closingATabAnotherAppOpenedLeavesForThatApp() {
        BrowserActivity activity = start(new Intent(Intent.ACTION_MAIN));
        type(activity, "https://mine.test/1");
        type(activity, "https://mine.test/2");
        int count = tabs(activity).getCount();
        // A referrer naming another app marks the new tab as opened for it.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://sent.test/"))
                .putExtra(Intent.EXTRA_REFERRER, Uri.parse("android-app://other.app")));
        idle();
        activity.onBackPressed();
        idle();
        // Back closes that tab and shows the previous one again, and the activity finishes so the
        // user returns to the sending app.
        assertEquals(count, tabs(activity).getCount());
        assertEquals("https://mine.test/2", tabs(activity).getWebView().getUrl());
        assertTrue(activity.isFinishing());
    }
}
