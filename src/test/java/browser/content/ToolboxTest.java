/*
 * Robolectric test that walks every toolbox item in one session, checking each item's effect on
 * the current tab or the screen it opens. It loads two pages by typing addresses into the search
 * field. It fakes one subresource request through the tab's WebViewClient so the network log has a
 * row, then taps items in turn. Later steps rely on state left by earlier ones, such as the
 * history from the two typed pages. Dialogs that appear only after work off the main thread are
 * awaited with waitFor.
 */
package browser.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.MenuItem;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebResourceRequest;
import android.widget.ListView;
import android.widget.TextView;

import browser.BrowserActivity;
import browser.app.ReviewElementDialog;
import browser.app.SearchDialog;
import browser.fragment.ResourcesFragment;
import browser.webkit.MoeWebFramework;
import browser.webkit.MoeWebView;
import browser.webkit.WebViewManager;
import browser.widget.ActionMenuView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import moe.browser.R;

@RunWith(RobolectricTestRunner.class)
public class ToolboxTest {
    private BrowserActivity activity;

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Idles until the condition holds, for work done on other threads. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 400 rounds. Each sleeps 5 ms of real time and advances the looper 20 ms, so
        // about 2 s real and 8 s looper time at most. The final assert fails the test if the
        // condition never held.
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        assertTrue(condition.getAsBoolean());
    }

    private WebViewManager tabs() {
        return ((ContentFragment) activity.getFragmentManager().findFragmentByTag(ContentFragment.class.getName()))
                .getContentHandler().getWebViewManager();
    }

    private Fragment fragment(Class<?> cls) {
        return activity.getFragmentManager().findFragmentByTag(cls.getName());
    }

    /**
     * Clicking the field first, then setting the text and sending IME_ACTION_GO loads the address
     * in the current tab. Two calls leave a back history of a then b, which force_back uses.
     */
    private void type(String text) {
        TextView field = activity.findViewById(R.id.search_key);
        field.performClick();
        idle();
        field.setText(text);
        field.onEditorAction(EditorInfo.IME_ACTION_GO);
        idle();
    }

    /** Opens the toolbox and taps one of its items, as the user does. */
    private MenuItem tapToolbox(int id) {
        // Performing the toolbox item first opens its menu, and only then is the chosen item's
        // visibility checked. The item is returned so callers can read its checked state after the
        // action.
        ActionMenuView toolbox = activity.findViewById(R.id.toolbox);
        toolbox.getMenu().performIdentifierAction(R.id.toolbox, 0);
        MenuItem item = toolbox.getMenu().findItem(id);
        assertTrue(item.isVisible());
        toolbox.getMenu().performIdentifierAction(id, 0);
        idle();
        return item;
    }

    /** The page asks for a resource, as its WebView would. */
    private void request(MoeWebView page, final String url) {
        // A stub request that reports a GET with no headers for a subframe resource, not a
        // redirect or gesture; only the url varies.
        WebResourceRequest request = new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
        };
        // The returned response is ignored; the call matters only for what the client records,
        // here the row the network log shows.
        shadowOf(page).getWebViewClient().shouldInterceptRequest(page, request);
    }

    @Test
    public void eachToolboxItemDoesItsAction() throws Exception {
        activity = Robolectric.buildActivity(BrowserActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        idle();
        type("https://page.test/a");
        type("https://page.test/b");
        MoeWebFramework tab = tabs().getWebView();
        request(tab.getWebView(), "https://page.test/logo.png");

        tapToolbox(R.id.network_log);
        ResourcesFragment log = (ResourcesFragment) fragment(ResourcesFragment.class);
        assertTrue(log.isVisible());
        ListView rows = log.getListView();
        assertEquals(1, rows.getAdapter().getCount());
        assertTrue(rows.getAdapter().getItem(0).toString().contains("https://page.test/logo.png"));
        activity.onBackPressed();
        idle();
        // After Back the log may be removed or only hidden; either passes.
        assertTrue(fragment(ResourcesFragment.class) == null || !fragment(ResourcesFragment.class).isVisible());

        tapToolbox(R.id.search_from_page);
        SearchDialog find = (SearchDialog) fragment(SearchDialog.class);
        assertTrue(find.isVisible());
        find.dismiss();
        idle();

        // allow_background toggles: the first tap checks the item and enables it on the tab, the
        // second clears both.
        assertTrue(tapToolbox(R.id.allow_background).isChecked());
        assertTrue(tab.isAllowBackground());
        assertFalse(tapToolbox(R.id.allow_background).isChecked());
        assertFalse(tab.isAllowBackground());

        // force_back steps the tab back from page b to page a.
        tapToolbox(R.id.force_back);
        assertEquals("https://page.test/a", tab.getUrl());

        tapToolbox(R.id.build_qrcode);
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();

        tapToolbox(R.id.block_mode);
        assertTrue(fragment(ReviewElementDialog.class).isVisible());
        assertTrue(tab.isBlockMode());
        activity.onBackPressed();
        idle();

        // A minimal userscript header named Tool is written to the cache and its file URI loaded
        // in the tab. install_script then works from the current page. The dialog titled Tool
        // shows the header was read.
        File script = new File(activity.getCacheDir(), "tool.user.js");
        try (FileOutputStream out = new FileOutputStream(script)) {
            out.write("// ==UserScript==\n// @name Tool\n// @match *\n// ==/UserScript==\n".getBytes("UTF-8"));
        }
        type(Uri.fromFile(script).toString());
        tapToolbox(R.id.install_script);
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()
                && "Tool".equals(shadowOf(ShadowDialog.getLatestDialog()).getTitle().toString()));
        ShadowDialog.getLatestDialog().dismiss();

        // viewSource opens one new tab whose url is view-source: followed by the current page's
        // url.
        int count = tabs().getCount();
        String page = tabs().getWebView().getUrl();
        tapToolbox(R.id.viewSource);
        assertEquals(count + 1, tabs().getCount());
        assertEquals("view-source:" + page, tabs().getWebView().getUrl());
    }
}
