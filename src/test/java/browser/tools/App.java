/*
 * Wraps one launched BrowserActivity with helpers shared by tool tests. The helpers drain the main
 * looper and wait on background work. They also reach the current tab's web view through the
 * content fragment, type into the address field, call the tab's request interception directly, and
 * tap items of the bottom bar and toolbox menus. Every UI helper ends with idle(), so the next
 * call sees what the last one caused.
 */
package browser.tools;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.widget.ActionMenuView;
import android.widget.TextView;
import android.view.inputmethod.EditorInfo;

import browser.BrowserActivity;
import browser.content.ContentFragment;
import browser.webkit.MoeWebView;
import browser.webkit.WebViewManager;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import moe.browser.R;
import utils.StringUtils;

/**
 * Drives the app under Robolectric as BrowserActivityTest does: started from the launcher,
 * addresses typed into the bottom bar, its buttons and toolbox tapped.
 */
class App {
    final ActivityController<BrowserActivity> controller;
    final BrowserActivity activity;

    App() {
        // setup runs create through resume; the idle that follows lets posted startup work finish
        // before tabs() looks for the content fragment.
        controller = Robolectric.buildActivity(BrowserActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        activity = controller.get();
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Idles until the condition holds, for work done on other threads. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Each of at most 400 rounds sleeps 5 ms for the other thread, then runs 20 ms of main
        // looper time so results posted back get handled: about 8 seconds of looper time in all.
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        assertTrue(condition.getAsBoolean());
    }

    WebViewManager tabs() {
        // Looked up on every call, so it always follows whichever content fragment is attached
        // now.
        return ((ContentFragment) activity.getFragmentManager().findFragmentByTag(ContentFragment.class.getName()))
                .getContentHandler().getWebViewManager();
    }

    MoeWebView page() {
        // The manager's current tab is asked for its web view, and that object in turn for the
        // MoeWebView inside it.
        return tabs().getWebView().getWebView();
    }

    void type(String text) {
        TextView field = activity.findViewById(R.id.search_key);
        field.performClick();
        idle();
        field.setText(text);
        field.onEditorAction(EditorInfo.IME_ACTION_GO);
        idle();
    }

    /** What the tab's WebViewClient answers for a GET of the url, as the WebView would ask. */
    String intercept(final String url) throws Exception {
        // The request reads as a plain GET for a subresource, with no headers, no gesture and no
        // redirect.
        WebResourceRequest request = new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
        };
        WebResourceResponse response = shadowOf(page()).getWebViewClient().shouldInterceptRequest(page(), request);
        // When the client does not intercept and returns null, getData throws, which fails the
        // calling test.
        return StringUtils.getString(response.getData());
    }

    /** A button of the bottom bar. */
    void tapBottom(int id) {
        ((ActionMenuView) activity.findViewById(R.id.bottom)).getMenu().performIdentifierAction(id, 0);
        idle();
    }

    /** An item of the toolbox's menu. */
    void tapToolbox(int id) {
        ((ActionMenuView) activity.findViewById(R.id.toolbox)).getMenu().performIdentifierAction(id, 0);
        idle();
    }
}
