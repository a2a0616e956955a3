/*
 * Robolectric tests for BookmarkFragment over the app's bookmark provider. They cover listing,
 * folders, search, adding, editing, deleting, drag reordering, moving, opening, shortcuts, and
 * HTML export and import. setUp seeds a folder F holding bookmark b and a top-level bookmark a,
 * hosts the fragment in a plain Activity, and waits for the two top-level rows. The list reloads
 * asynchronously, so checks poll with waitFor. A folder row is keyed by its url column, a slash
 * and the encoded name, which its children store as parent. Provider state is read through column,
 * list state through the adapter's SimpleEmpty items.
 */
package browser.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ShortcutManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.Toolbar;

import browser.BrowserActivity;
import browser.content.ContentFragment;
import browser.content.MenuBox;
import browser.empty.SimpleEmpty;
import browser.webkit.WebViewManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import moe.browser.R;
import moe.utils.EncodeUtils;
import provider.DataStore;
import utils.StringUtils;

@RunWith(RobolectricTestRunner.class)
public class BookmarkFragmentTest {
    /**
     * Inserts go through this resolver before the activity exists, so the fragment's first load
     * already sees them.
     */
    private final ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
    /**
     * The url of folder F and the parent value of bookmarks inside it.
     */
    private final String folderKey = "/" + EncodeUtils.encode("F");
    private Activity activity;
    private BookmarkFragment fragment;
    private ListView list;

    /**
     * Only top-level bookmarks (type 0, null parent) get an icon, a blank 16x16 PNG, so a has one
     * and b does not. Type 1 marks a folder, as the add test checks. Time sets the row order.
     */
    private void insert(String title, String url, String parent, int type, long time) {
        ContentValues cv = new ContentValues();
        if (type == 0 && parent == null) {
            ByteArrayOutputStream icon = new ByteArrayOutputStream();
            Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, icon);
            cv.put("icon", icon.toByteArray());
        }
        cv.put("title", title);
        cv.put("url", url);
        cv.put("parent", parent);
        cv.put("type", type);
        cv.put("time", time);
        cr.insert(DataStore.Bookmarks.CONTENT_URI, cv);
    }

    /** Runs the main looper, with the clock moving, until the condition holds. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 300 rounds of 5 ms real sleep and 20 ms of looper time, then the condition must
        // hold.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        assertTrue(condition.getAsBoolean());
    }

    private String title(int position) {
        // Position counts adapter items, not visible children.
        return ((SimpleEmpty) list.getItemAtPosition(position)).text1;
    }

    /**
     * Returns the column of the first row whose url matches, or null when none does. Values come
     * back as text, so a type reads "1".
     */
    private String column(String column, String url) {
        Cursor cursor = cr.query(DataStore.Bookmarks.CONTENT_URI, new String[]{column}, "url=?", new String[]{url}, null);
        String value = cursor.moveToFirst() ? cursor.getString(0) : null;
        cursor.close();
        return value;
    }

    private <T> T opened(Class<T> cls) throws InterruptedException {
        // Waits only until the fragment is added under its class-name tag; its view may still be
        // missing, as the edit step's extra wait shows.
        waitFor(() -> activity.getFragmentManager().findFragmentByTag(cls.getName()) != null);
        return cls.cast(activity.getFragmentManager().findFragmentByTag(cls.getName()));
    }

    /** Taps the row's menu button, then the item of the popup it shows. */
    private void rowMenu(int position, int id) {
        // Position is a child index, the same as the adapter position only while the list is
        // scrolled to the top. The click leaves the row's PopupMenu as the button's tag, and the
        // item's action is run on that menu.
        View menu = list.getChildAt(position).findViewById(R.id.menu);
        menu.performClick();
        ((PopupMenu) menu.getTag()).getMenu().performIdentifierAction(id, 0);
    }

    private static void tap(Toolbar toolbar, int id) {
        toolbar.getMenu().performIdentifierAction(id, 0);
    }

    @Before
    public void setUp() throws InterruptedException {
        // Times F=2, a=1, b=3. The list shows F above a, so newer rows come first.
        insert("F", folderKey, null, 1, 2);
        insert("a", "https://a/", null, 0, 1);
        insert("b", "https://b/", folderKey, 0, 3);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        fragment = new BookmarkFragment();
        // commitNow creates the view at once, so getListView is usable on the next line.
        activity.getFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        list = fragment.getListView();
        // The top level shows only F and a, because b sits inside F.
        waitFor(() -> list.getCount() == 2);
    }

    @Test
    public void listsBookmarksAndFoldersOpensAFolderAndSearches() throws InterruptedException {
        assertEquals("F", title(0));
        assertEquals("a", title(1));
        // Tapping the folder row opens it, showing only b. Back inside a folder returns to the top
        // level and reports the press as handled.
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        waitFor(() -> list.getCount() == 1 && "b".equals(title(0)));
        assertTrue(fragment.onBackPressed());
        waitFor(() -> list.getCount() == 2);

        // Search finds bookmarks in every folder; Back closes it.
        tap(fragment.getToolbar(), R.id.search);
        assertTrue(fragment.isShowSearchView());
        ((EditText) fragment.getView().findViewById(R.id.search_key)).setText("b");
        waitFor(() -> list.getCount() == 1 && "b".equals(title(0)));
        assertTrue(fragment.onBackPressed());
        waitFor(() -> list.getCount() == 2 && !fragment.isShowSearchView());
    }

    @Test
    public void addsEditsAndDeletes() throws InterruptedException {
        // The add item opens the folder editor. Saving G adds a third row, stored with type 1
        // under the key built from G.
        tap(fragment.getToolbar(), R.id.add);
        BookmarkFolderEditFragment add = opened(BookmarkFolderEditFragment.class);
        ((EditText) add.getView().findViewById(R.id.text1)).setText("G");
        tap((Toolbar) add.getView().findViewById(R.id.toolbar), R.id.check);
        waitFor(() -> list.getCount() == 3 && fragment.isVisible());
        assertEquals("1", column("type", "/" + EncodeUtils.encode("G")));

        // The row menu of bookmark a (the oldest, last), then edit.
        int last = list.getCount() - 1;
        // Newest first, so the last row is a.
        rowMenu(last, R.id.edit);
        BookmarkEditFragment edit = opened(BookmarkEditFragment.class);
        waitFor(() -> edit.getView() != null);
        EditText url = edit.getView().findViewById(R.id.text2);
        assertEquals("https://a/", url.getText().toString());
        ((EditText) edit.getView().findViewById(R.id.text1)).setText("A2");
        tap((Toolbar) edit.getView().findViewById(R.id.toolbar), R.id.check);
        // The title is checked in the provider at once, with no wait, while the list's new title
        // is polled.
        assertEquals("A2", column("title", "https://a/"));
        waitFor(() -> fragment.isVisible() && "A2".equals(title(list.getCount() - 1)));

        // Deleting the folder F takes its bookmark b with it.
        rowMenu(1, R.id.delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(column("title", folderKey));
        assertNull(column("title", "https://b/"));
        waitFor(() -> list.getCount() == 2);
    }

    @Test
    public void dragsARowByItsIconToReorder() throws InterruptedException {
        // The press starts at the centre of row 0's icon (F) and ends half a row into row 1, so F
        // and a swap. The events are 10 ms apart.
        View row = list.getChildAt(0);
        View icon = row.findViewById(R.id.icon);
        float x = icon.getLeft() + icon.getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        float below = list.getChildAt(1).getTop() + row.getHeight() / 2f;
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, x, below, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, x, below, 0));
        assertEquals("a", title(0));
        assertEquals("F", title(1));
        // Saved: a reload keeps the order.
        waitFor(() -> column("ordernum", folderKey) != null);
        fragment.onHiddenChanged(false);
        waitFor(() -> "a".equals(title(0)) && "F".equals(title(1)));
    }

    @Test
    public void movesCheckedBookmarksToAFolder() throws InterruptedException {
        // A long click on row 1 (a) checks it. The toolbar item with id 1 then opens
        // BookmarkFolderFragment, as opened confirms.
        fragment.onItemLongClick(list, list.getChildAt(1), 1, list.getItemIdAtPosition(1));
        tap(fragment.getToolbar(), 1);
        BookmarkFolderFragment folders = opened(BookmarkFolderFragment.class);
        waitFor(() -> folders.getListView() != null && folders.getListView().getCount() == 2);
        ListView fl = folders.getListView();
        // Row 1 of the folder picker is F, as the parent check shows. Picking it moves a into F,
        // leaving only F at the top level.
        fl.performItemClick(null, 1, 0);
        assertEquals(folderKey, column("parent", "https://a/"));
        waitFor(() -> fragment.isVisible() && list.getCount() == 1);
    }

    @Test
    public void opensABookmarkHereInANewTabAndInTheBackground() throws InterruptedException {
        // Opening a bookmark acts on tabs, so this test builds the real BrowserActivity and a
        // MenuBox over its content handler. A bare View with id bookmark makes onClick open the
        // bookmarks screen, a fresh fragment each round.
        BrowserActivity browser = Robolectric.buildActivity(BrowserActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ContentFragment content = (ContentFragment) browser.getFragmentManager().findFragmentByTag(ContentFragment.class.getName());
        WebViewManager tabs = content.getContentHandler().getWebViewManager();
        MenuBox menu = new MenuBox((MenuBox.Callback) content.getContentHandler(), browser, tabs);
        View bookmarkButton = new View(browser);
        bookmarkButton.setId(R.id.bookmark);
        String tag = BookmarkFragment.class.getName();

        // Each time from the main menu; bookmark a is the second row.
        String[] ways = {"here", "new tab", "background"};
        for (String way : ways) {
            menu.onClick(bookmarkButton);
            shadowOf(Looper.getMainLooper()).idle();
            fragment = (BookmarkFragment) browser.getFragmentManager().findFragmentByTag(tag);
            list = fragment.getListView();
            waitFor(() -> list.getCount() == 2);
            int count = tabs.getCount();
            String current = tabs.getWebView().getUrl();
            // Here: the tap opens a in the current tab, so the count is unchanged. open_n adds a
            // tab and switches to it. open_b appends a tab at the end, keeps the current one and
            // leaves the fragment open until Back.
            if (way.equals("here")) {
                list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
            } else {
                rowMenu(1, way.equals("new tab") ? R.id.open_n : R.id.open_b);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertEquals(way.equals("here") ? count : count + 1, tabs.getCount());
            assertEquals(way.equals("background") ? current : "https://a/", tabs.getWebView().getUrl());
            if (way.equals("background")) {
                assertEquals("https://a/", tabs.getWebView(tabs.getCount() - 1).getUrl());
                browser.onBackPressed();
                shadowOf(Looper.getMainLooper()).idle();
            }
            // Opening here or in a new tab closes the bookmarks.
            assertNull(browser.getFragmentManager().findFragmentByTag(tag));
        }
    }

    @Test
    public void addsToHomeAndSendsToLauncher() throws InterruptedException {
        // Bookmark a has an icon, so neither job fetches a favicon.
        rowMenu(1, R.id.add_to_home);
        waitFor(() -> {
            Cursor cursor = cr.query(DataStore.Home.CONTENT_URI, new String[]{"name"}, "uri=?", new String[]{"https://a/"}, null);
            boolean saved = cursor.moveToFirst() && "a".equals(cursor.getString(0));
            cursor.close();
            return saved;
        });
        rowMenu(1, R.id.send_to_launcher);
        ShortcutManager sm = activity.getSystemService(ShortcutManager.class);
        waitFor(() -> sm.getPinnedShortcuts().size() == 1);
        assertEquals("a", sm.getPinnedShortcuts().get(0).getShortLabel().toString());
        assertEquals("https://a/", sm.getPinnedShortcuts().get(0).getIntent().getDataString());

        // one with no title and no favicon to fetch goes by its address
        insert("", "http://127.0.0.1:1/", folderKey, 0, 4);
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        waitFor(() -> list.getCount() == 2 && "".equals(title(0)));
        rowMenu(0, R.id.send_to_launcher);
        waitFor(() -> sm.getPinnedShortcuts().size() == 2);
        assertEquals("http://127.0.0.1:1/", sm.getPinnedShortcuts().get(1).getShortLabel().toString());
    }

    @Test
    public void exportsAndImportsAnHtmlFile() throws Exception {
        // A title and url full of markup characters; time 0 makes it the oldest. The export must
        // turn & < > " into entities in both the href and the text.
        insert("<b>\"T&C\"</b>", "https://c/?x=1&y=2", null, 0, 0);
        File file = new File(activity.getCacheDir(), "bookmark.html");
        file.createNewFile();
        // Called directly as if a save picker had returned this file. With 7976 the fragment
        // writes Netscape bookmark HTML with CRLF line ends. A folder becomes a DT holding an H3
        // and a nested DL, and the file ends in </DL>.
        fragment.onActivityResult(7976, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        waitFor(() -> file.length() > 0 && readString(file).endsWith("</DL>\r\n"));
        waitFor(() -> "导出成功".equals(ShadowToast.getTextOfLatestToast()));
        String html = readString(file);
        assertTrue(html.startsWith("<!DOCTYPE NETSCAPE-Bookmark-file-1>"));
        assertTrue(html.contains("<DT><H3>F</H3>\r\n<DL>\r\n<DT><A HREF=\"https://b/\">b</A></DT>\r\n</DL>\r\n</DT>\r\n"));
        assertTrue(html.contains("<DT><A HREF=\"https://a/\">a</A>\r\n"));
        assertTrue(html.contains("<DT><A HREF=\"https://c/?x=1&amp;y=2\">&lt;b&gt;&quot;T&amp;C&quot;&lt;/b&gt;</A>\r\n"));

        // The provider is emptied so every row found afterwards comes from the import.
        cr.delete(DataStore.Bookmarks.CONTENT_URI, null, null);
        // With 4676 and the same file, the fragment loads the file in a WebView kept as its view's
        // tag.
        fragment.onActivityResult(4676, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        WebView view = (WebView) fragment.getView().getTag();
        assertEquals(Uri.fromFile(file).toString(), shadowOf(view).getLastLoadedUrl());
        // Robolectric's WebView runs no script: the page load hands it R.raw.parsehtml, and the
        // JSON that script makes of this file goes to the "moe" interface by hand.
        shadowOf(view).getWebViewClient().onPageFinished(view, Uri.fromFile(file).toString());
        assertEquals(StringUtils.getString(activity.getResources().openRawResource(R.raw.parsehtml)),
                shadowOf(view).getLastEvaluatedJavascript());
        ((BookmarkFragment.Bookmark) shadowOf(view).getJavascriptInterface("moe")).bookmark(
                "[{\"title\":\"F\",\"items\":[{\"title\":\"b\",\"url\":\"https://b/\"},"
                        + "{\"title\":\"G\",\"items\":[{\"title\":\"F\",\"items\":[{\"title\":\"d\",\"url\":\"https://d/\"}]}]}]},{\"title\":\"a\",\"url\":\"https://a/\"}]");
        assertEquals("1", column("type", folderKey));
        assertEquals(folderKey, column("parent", "https://b/"));
        String inner = column("parent", "https://d/");
        // folderKey's own parent stays null, which shows the nested F, whose parent is G, is a
        // separate row.
        assertNull(column("parent", folderKey));
        assertEquals("F", column("title", inner));
        assertEquals("G", column("title", column("parent", inner)));
        assertNull(column("parent", "https://a/"));
        // After the import the top level shows F first, then a.
        waitFor(() -> list.getCount() == 2 && "F".equals(title(0)));
    }

    private static String readString(File file) {
        // IOException is wrapped unchecked so readString can be called inside the BooleanSupplier
        // that waitFor polls.
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (java.io.IOException e) {
            throw new RuntimeException(e);
        }
    }
}
