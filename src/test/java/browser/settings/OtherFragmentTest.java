/*
 * Exercises the settings fragment under Robolectric in three ways. First, its preference listeners
 * write straight into Settings. Second, a backup to a zip followed by a restore brings database
 * rows, a setting and the wallpaper file back. Third, a full pass through the browser's menus
 * picks a home page and search engine, then checks that a new tab and a typed search use them.
 * Backup and restore report through the fragment's private handler, so waitFor reads that handler
 * by reflection and polls it before draining the main looper. The menu test calls idle() after
 * each tap so that posted fragment transactions, popups and dialogs exist before the next lookup.
 */
package browser.settings;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.preference.Preference;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ActionMenuView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import browser.BrowserActivity;
import browser.content.ContentFragment;
import browser.webkit.WebViewManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;

import moe.browser.R;
import moe.velsania.Settings;
import provider.DataStore;

@RunWith(RobolectricTestRunner.class)
public class OtherFragmentTest {
    /**
     * Rows and files set up through this context are the ones the fragment's backup reads, since
     * the fragment runs in the same Robolectric application.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Hosts a fresh fragment in a bare Activity; commitNow adds it synchronously, so
     * findPreference works as soon as this returns.
     */
    private OtherFragment open() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        OtherFragment fragment = new OtherFragment();
        activity.getFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        return fragment;
    }

    /**
     * Waits until the backup or restore posts its final code. A plain Activity hosts the fragment,
     * so restore's -2 (BrowserActivity reloads its tabs) is taken off before the rest runs.
     */
    private static void waitFor(OtherFragment fragment, int what) throws Exception {
        Field field = OtherFragment.class.getDeclaredField("mHandler");
        field.setAccessible(true);
        Handler handler = (Handler) field.get(fragment);
        // Polls at most 500 times at 10 ms, about five seconds, because the work runs on another
        // thread and only posts its code when finished; the message stays queued until the main
        // looper is idled below.
        for (int i = 0; i < 500 && !handler.hasMessages(what); i++) {
            Thread.sleep(10);
        }
        assertTrue(handler.hasMessages(what));
        handler.removeMessages(-2);
        // Running the queued messages lets the fragment finish its end-of-task handling before the
        // caller checks results.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void preferenceChangesReachSettings() {
        OtherFragment fragment = open();
        Preference cache = fragment.findPreference("static_cache");
        // Calls the listener directly rather than clicking, so only the write into Settings is
        // under test; true means the change is accepted.
        assertTrue(cache.getOnPreferenceChangeListener().onPreferenceChange(cache, true));
        assertTrue(Settings.getBoolean("static_cache"));
        Preference layout = fragment.findPreference("tag_layout");
        // The list preference's value arrives as the string "1" but reads back as the int 1, so
        // the listener must convert it before storing.
        assertTrue(layout.getOnPreferenceChangeListener().onPreferenceChange(layout, "1"));
        assertEquals(1, Settings.getInt(null, "tag_layout", 0));
    }

    @Test
    public void backupThenRestoreBringsRowsFilesAndSettingsBack() throws Exception {
        // Seeds a bookmark row, a home row with a binary icon, a setting and an external file, so
        // the restore is checked against rows, blobs, settings and files alike.
        ContentResolver cr = context.getContentResolver();
        ContentValues bookmark = new ContentValues();
        bookmark.put("url", "https://a.example/");
        bookmark.put("title", "A");
        bookmark.put("type", 0);
        cr.insert(DataStore.Bookmarks.CONTENT_URI, bookmark);
        ContentValues home = new ContentValues();
        home.put("name", "H");
        home.put("uri", "https://h.example/");
        home.put("icon", new byte[]{1, 2, 3});
        cr.insert(DataStore.Home.CONTENT_URI, home);
        Settings.put("homepage", "https://h.example/");
        File wallpaper = new File(context.getExternalFilesDir(null), "wallpaper");
        Files.write(wallpaper.toPath(), new byte[]{7});
        // The same file Uri serves as the picked document for both the backup result and the
        // restore result.
        Uri zip = Uri.fromFile(new File(context.getCacheDir(), "backup.zip"));

        OtherFragment fragment = open();
        // The first request code, with the zip as its data, starts the backup; handler code 0
        // marks it done.
        fragment.onActivityResult(6971, Activity.RESULT_OK, new Intent().setData(zip));
        waitFor(fragment, 0);

        // Wipes everything the backup holds, so each later assertion can only pass if the restore
        // put it back.
        cr.delete(DataStore.Bookmarks.CONTENT_URI, null, null);
        cr.delete(DataStore.Home.CONTENT_URI, null, null);
        Settings.put("homepage", "moe:home");
        wallpaper.delete();

        // The second request code reads the zip back; waitFor waits for the restore's final -2 and
        // drops it.
        fragment.onActivityResult(9361, Activity.RESULT_OK, new Intent().setData(zip));
        waitFor(fragment, -2);

        Cursor cursor = cr.query(DataStore.Bookmarks.CONTENT_URI, new String[]{"title"}, "url=?", new String[]{"https://a.example/"}, null);
        assertTrue(cursor.moveToFirst());
        assertEquals("A", cursor.getString(0));
        cursor.close();
        cursor = cr.query(DataStore.Home.CONTENT_URI, new String[]{"name", "icon"}, "uri=?", new String[]{"https://h.example/"}, null);
        assertTrue(cursor.moveToFirst());
        assertEquals("H", cursor.getString(0));
        assertArrayEquals(new byte[]{1, 2, 3}, cursor.getBlob(1));
        cursor.close();
        assertEquals("https://h.example/", Settings.getString("homepage"));
        assertArrayEquals(new byte[]{7}, Files.readAllBytes(wallpaper.toPath()));
    }

    /** Picks the home page and the search engine in settings opened from the main menu, then uses them. */
    @Test
    public void chosenHomePageAndSearchEngineTakeEffect() {
        // Starts the real browser from a launcher intent, so settings are reached through the same
        // menu path a user takes.
        BrowserActivity activity = Robolectric.buildActivity(BrowserActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        idle();
        ((ActionMenuView) activity.findViewById(R.id.bottom)).getMenu().performIdentifierAction(R.id.menu, 0);
        idle();
        latestPopup().findViewById(R.id.setting).performClick();
        idle();
        // The settings screen is found by its class-name tag once the popup's setting item has
        // been tapped.
        OtherFragment other = (OtherFragment) activity.getFragmentManager().findFragmentByTag(OtherFragment.class.getName());

        // The first pick selects item 1 of the home page list; reopening the dialog then checks
        // that this choice is now the checked row.
        tap(other, "homepage");
        AlertDialog homes = (AlertDialog) ShadowDialog.getLatestDialog();
        homes.getListView().performItemClick(null, 1, 1);
        idle();
        tap(other, "homepage");
        homes = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(1, homes.getListView().getCheckedItemPosition());
        // Item 2 opens a second dialog with a text field, so the latest dialog after idling is
        // that prompt, not the list.
        homes.getListView().performItemClick(null, 2, 2);
        idle();
        AlertDialog custom = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) shadowOf(custom).getView()).setText(" https://start.test/ ");
        custom.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        tap(other, "search_engine");
        // Tapping search_engine adds a SearchEngineFragment found by its class-name tag; its item
        // 1 is the engine whose query URL the last assertion expects.
        SearchEngineFragment engines = (SearchEngineFragment) activity.getFragmentManager().findFragmentByTag(SearchEngineFragment.class.getName());
        engines.getListView().performItemClick(null, 1, 1);
        idle();
        // Back leaves the engine list so the browser's content is showing again for the tab and
        // search steps.
        activity.onBackPressed();
        idle();

        WebViewManager tabs = ((ContentFragment) activity.getFragmentManager().findFragmentByTag(ContentFragment.class.getName()))
                .getContentHandler().getWebViewManager();
        ((ActionMenuView) activity.findViewById(R.id.bottom)).getMenu().performIdentifierAction(R.id.windows, 0);
        idle();
        // A new tab opens the chosen home page, so its URL must equal the trimmed custom address.
        latestPopup().findViewById(R.id.add).performClick();
        idle();
        assertEquals("https://start.test/", tabs.getWebView().getUrl());
        TextView field = activity.findViewById(R.id.search_key);
        field.performClick();
        idle();
        field.setText("two words");
        // The space in the typed query becomes %20 in the engine URL, so the query is
        // percent-encoded rather than encoded with a plus.
        field.onEditorAction(EditorInfo.IME_ACTION_GO);
        idle();
        assertEquals("https://www.bing.com/search?q=two%20words", tabs.getWebView().getUrl());
    }

    private static void idle() {
        // Advances the main looper a full second so delayed posts run as well, not only what is
        // due now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static View latestPopup() {
        // Only the most recent popup is checked, so each call must directly follow the tap that
        // opened the wanted popup.
        PopupWindow window = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(window.isShowing());
        return window.getContentView();
    }

    /** Taps the preference with key in the settings list, as the user would. */
    private static void tap(OtherFragment fragment, String key) {
        ListView list = fragment.getView().findViewById(android.R.id.list);
        // Walks the adapter rather than the visible rows, so preferences scrolled out of view are
        // still found; the position also serves as the item id in the click.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (key.equals(((Preference) list.getAdapter().getItem(i)).getKey())) {
                list.performItemClick(null, i, i);
                idle();
                return;
            }
        }
        throw new AssertionError("no preference " + key);
    }
}
