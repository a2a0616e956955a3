/*
 * Robolectric tests that drive BrowserActivity's main-screen panels as a user would: the bottom
 * bar's menu and windows buttons, the tab list popup, the thumbnail grid, tab export and import,
 * and the WebView long-press menu. Each test builds a fresh activity through start, which may open
 * extra tabs, then taps views, popups or menus. After each action it idles the main looper so
 * posted work runs before the assertions. Screens are found by fragment tag, the class name.
 * Popups come from the shadow application's latest PopupWindow, dialogs from ShadowDialog. The
 * activity field is set only by start, so every helper needs start first.
 */
package browser.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.ClipboardManager;
import android.content.Context;
import android.animation.AnimatorSet;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.PopupWindow;

import browser.BrowserActivity;
import browser.fragment.BookmarkFragment;
import browser.fragment.DownloadFragment;
import browser.fragment.WebViewRecentsFragment;
import browser.settings.OtherFragment;
import browser.webkit.MoeWebFramework;
import browser.webkit.WebViewManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.time.Duration;

import moe.browser.R;
import moe.velsania.Settings;
import moe.zendezo.CreateTaskActivity;

@RunWith(RobolectricTestRunner.class)
public class MainScreenPanelsTest {
    private BrowserActivity activity;

    /**
     * Advances the looper clock one second and runs whatever falls due, so work posted with a
     * delay of up to a second also happens.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /**
     * Each url opens in a new tab and is followed by an idle. The tabs add to the one the activity
     * starts with, so two urls give three tabs, as the tab list test counts.
     */
    private WebViewManager start(String... urls) {
        activity = Robolectric.buildActivity(BrowserActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        idle();
        WebViewManager tabs = content().getContentHandler().getWebViewManager();
        for (String url : urls) {
            tabs.openUrlInNewTab(url, true, false);
            idle();
        }
        return tabs;
    }

    private ContentFragment content() {
        return (ContentFragment) activity.getFragmentManager().findFragmentByTag(ContentFragment.class.getName());
    }

    private Fragment fragment(Class<?> cls) {
        return activity.getFragmentManager().findFragmentByTag(cls.getName());
    }

    /** Taps a button of the bottom bar, as its ActionMenuView would. */
    private void tapBottom(int id) {
        // Performing the menu item's action directly needs no touch event or laid-out bar. The
        // idle that follows lets the panel it opens appear.
        android.widget.ActionMenuView bar = activity.findViewById(R.id.bottom);
        bar.getMenu().performIdentifierAction(id, 0);
        idle();
    }

    /**
     * Fails unless the most recent PopupWindow is still showing, then returns its content for
     * findViewById.
     */
    private View popup() {
        PopupWindow window = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(window.isShowing());
        return window.getContentView();
    }

    @Test
    public void mainMenuOpensBookmarksDownloadsAndSettingsAndBackClosesEach() {
        start();
        // items and screens are parallel: the menu entry at index i must open the fragment class
        // at index i.
        int[] items = {R.id.bookmark, R.id.download_manager, R.id.setting};
        Class<?>[] screens = {BookmarkFragment.class, DownloadFragment.class, OtherFragment.class};
        // Each round reopens the main menu. Back must remove the screen's fragment outright (null,
        // not hidden), show the content again and leave the activity running.
        for (int i = 0; i < items.length; i++) {
            tapBottom(R.id.menu);
            popup().findViewById(items[i]).performClick();
            idle();
            assertTrue(fragment(screens[i]).isVisible());
            assertTrue(content().isHidden());
            activity.onBackPressed();
            idle();
            assertNull(fragment(screens[i]));
            assertTrue(content().isVisible());
            assertFalse(activity.isFinishing());
        }
    }

    @Test
    public void tabListSwitchesClosesAndOpensTabs() {
        WebViewManager tabs = start("https://a.test/", "https://b.test/");
        // Set after start, it still decides the next windows tap, which tabList makes. Here "0"
        // gives the list popup; the grid test uses "1".
        Settings.put("tag_layout", "0");
        RecyclerView list = tabList();
        // Three rows: the starting tab plus the two opened urls, with row 1 for a.test and row 2
        // for b.test.
        assertEquals(3, list.getAdapter().getItemCount());
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        idle();
        assertEquals("https://a.test/", tabs.getWebView().getUrl());

        // The list is opened again and laid out afresh, so its view holders belong to the current
        // popup.
        list = tabList();
        // Captured before the long press, so window refers to the list popup rather than anything
        // the row menu shows.
        PopupWindow window = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        list.findViewHolderForAdapterPosition(2).itemView.performLongClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // The shadow's listener receives the close item as if the user chose it. Closing b.test
        // (row 2) leaves two tabs with a.test still current.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.close));
        idle();
        assertEquals(2, tabs.getCount());
        assertEquals("https://a.test/", tabs.getWebView().getUrl());
        // Back closes the list, not the tab.
        assertTrue(window.isShowing());
        activity.onBackPressed();
        idle();
        assertFalse(window.isShowing());
        assertEquals(2, tabs.getCount());

        tabList();
        // The list's add button opens a third tab at moe:home and makes it current.
        popup().findViewById(R.id.add).performClick();
        idle();
        assertEquals(3, tabs.getCount());
        assertEquals("moe:home", tabs.getWebView().getUrl());
    }

    @Test
    public void thumbnailGridSwitchesAndClosesTabs() {
        WebViewManager tabs = start("https://a.test/", "https://b.test/");
        Settings.put("tag_layout", "1");
        tapBottom(R.id.windows);
        WebViewRecentsFragment grid = (WebViewRecentsFragment) fragment(WebViewRecentsFragment.class);
        assertTrue(grid.isVisible());
        GridView gv = grid.getView().findViewById(R.id.gridview);
        // Three cards, one per tab; the order is given in the comment below.
        assertEquals(3, gv.getAdapter().getCount());
        // The current tab comes first; item 1 is the home tab, item 2 a.test.
        gv.getAdapter().getView(2, null, gv).performClick();
        idle();
        assertEquals("https://a.test/", tabs.getWebView().getUrl());
        assertEquals(3, tabs.getCount());
        assertTrue(grid.isHidden());

        tapBottom(R.id.windows);
        assertTrue(grid.isVisible());
        // Closing the home card (index 1) leaves two tabs with a.test still current. Index 1 then
        // holds b.test, which the next tap selects.
        View card = gv.getAdapter().getView(1, null, gv);
        card.findViewById(R.id.close).performClick();
        idle();
        assertEquals(2, tabs.getCount());
        assertEquals("https://a.test/", tabs.getWebView().getUrl());
        // the tab after the closed one is still the one tapped
        gv.getAdapter().getView(1, null, gv).performClick();
        idle();
        assertEquals("https://b.test/", tabs.getWebView().getUrl());
        // each show and hide plays its own three animations
        assertEquals(3, ((AnimatorSet) grid.onCreateDialogAnimator(grid.getView(), true)).getChildAnimations().size());
        // The grid is opened again and Back hides it, without removing it or closing a tab; the
        // current tab stays b.test.
        tapBottom(R.id.windows);
        activity.onBackPressed();
        idle();
        assertTrue(grid.isHidden());
        assertEquals(2, tabs.getCount());
        assertEquals("https://b.test/", tabs.getWebView().getUrl());
    }

    @Test
    public void tabListExportsATabAndImportsItBack() throws Exception {
        // One url gives two tabs. The export item of row 1 (kept.test) starts a save picker, which
        // answer fills with a cache file; a nonempty file shows the tab was written.
        WebViewManager tabs = start("https://kept.test/");
        RecyclerView list = tabList();
        list.findViewHolderForAdapterPosition(1).itemView.performLongClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.export_));
        File file = new File(activity.getCacheDir(), "tab");
        answer(Intent.ACTION_CREATE_DOCUMENT, Uri.fromFile(file));
        assertTrue(file.length() > 0);

        tapBottom(R.id.windows);
        // Import is reached from the windows popup. Its open picker gets the same file, which adds
        // a third tab that becomes current at the exported url.
        popup().findViewById(R.id.import_).performClick();
        idle();
        answer(Intent.ACTION_OPEN_DOCUMENT, Uri.fromFile(file));
        assertEquals(3, tabs.getCount());
        assertEquals("https://kept.test/", tabs.getWebView().getUrl());
    }

    @Test
    public void gridShowsPrivateModeFromTheStart() {
        start();
        // Private mode is set before the grid first opens, so hide_private must show the ghost
        // drawable from its first display rather than after a toggle.
        Settings.put("private", "true");
        Settings.put("tag_layout", "1");
        tapBottom(R.id.windows);
        ImageView ghost = fragment(WebViewRecentsFragment.class).getView().findViewById(R.id.hide_private);
        assertEquals(R.drawable.ghost, shadowOf(ghost.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void longPressOnALinkOpensCopiesAndDownloadsIt() {
        WebViewManager tabs = start("https://page.test/");
        MoeWebFramework page = tabs.getWebView();
        // new_tab_open switches to a new tab at the link. toggleWebView with page's index returns
        // to page, so the later long presses act on it and the Referer is page's url.
        longPress(page, WebView.HitTestResult.SRC_ANCHOR_TYPE, "https://link.test/", R.id.new_tab_open);
        assertEquals("https://link.test/", tabs.getWebView().getUrl());
        tabs.toggleWebView(tabs.getList().indexOf(page));
        idle();
        longPress(page, WebView.HitTestResult.SRC_ANCHOR_TYPE, "https://link.test/", R.id.copy_link);
        assertEquals("https://link.test/", clip());
        longPress(page, WebView.HitTestResult.SRC_ANCHOR_TYPE, "https://link.test/", R.id.download);
        // The download item starts CreateTaskActivity with the link as data and the page's url as
        // the Referer extra.
        Intent download = shadowOf(activity).getNextStartedActivity();
        assertEquals(CreateTaskActivity.class.getName(), download.getComponent().getClassName());
        assertEquals("https://link.test/", download.getDataString());
        assertEquals("https://page.test/", download.getStringExtra("Referer"));
    }

    @Test
    public void longPressOnAnImageOpensCopiesAndSavesIt() {
        WebViewManager tabs = start("https://page.test/");
        MoeWebFramework page = tabs.getWebView();
        String image = "https://img.test/i.png";
        // view_image switches to a tab showing the image url. The toggle afterwards returns to
        // page for the copy and save items.
        longPress(page, WebView.HitTestResult.IMAGE_TYPE, image, R.id.view_image);
        assertEquals(image, tabs.getWebView().getUrl());
        tabs.toggleWebView(tabs.getList().indexOf(page));
        idle();
        longPress(page, WebView.HitTestResult.IMAGE_TYPE, image, R.id.copy_image_url);
        assertEquals(image, clip());
        longPress(page, WebView.HitTestResult.IMAGE_TYPE, image, R.id.save_image);
        // save_image starts an activity whose data is the image url.
        assertEquals(image, shadowOf(activity).getNextStartedActivity().getDataString());
    }

    /**
     * Long-presses the page's WebView at a link or an image and picks item. Robolectric's WebView
     * has no engine to turn the long press into showContextMenu, so the test calls it.
     */
    private void longPress(MoeWebFramework page, int type, String extra, int item) {
        WebView web = page.getWebView();
        // The faked hit test result is what the app reads when building the menu, so type decides
        // which items appear.
        shadowOf(web).setHitTestResult(ShadowWebView.createHitTestResult(type, extra));
        assertTrue(web.showContextMenu());
        idle();
        // The context menu appears as an AlertDialog whose list rows are the MenuItems themselves,
        // so each row is matched by item id and clicked by position.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = dialog.getListView();
        for (int i = 0; i < items.getCount(); i++) {
            if (((MenuItem) items.getItemAtPosition(i)).getItemId() == item) {
                items.performItemClick(null, i, i);
                idle();
                return;
            }
        }
        // Reached when the menu for this hit type has no such item.
        throw new AssertionError("no item " + item);
    }

    private String clip() {
        ClipboardManager cm = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // Reads the text of the primary clip's first item, where the copy items put the url.
        return cm.getPrimaryClip().getItemAt(0).getText().toString();
    }

    private RecyclerView tabList() {
        tapBottom(R.id.windows);
        RecyclerView list = popup().findViewById(R.id.recent_listview);
        // A RecyclerView creates no view holders until it is measured and laid out. Without this,
        // findViewHolderForAdapterPosition returns null. Width is fixed at 1000 and height is
        // limited to 2000, then the list is laid out at its measured height.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1000, list.getMeasuredHeight());
        return list;
    }

    /** Answers the document picker the app started with uri, as the user would. */
    private void answer(String action, Uri uri) {
        // Takes the next activity started for a result and checks its action. It then delivers
        // RESULT_OK with uri as data through receiveResult, which calls onActivityResult with the
        // request code the app used.
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(action, picker.intent.getAction());
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(uri));
        idle();
    }
}
