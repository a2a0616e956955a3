/*
 * Hosts a MoeWebView as the whole content of a dialog that is the full screen width and four
 * fifths of its height. On a 2000-pixel-high screen that is 1600 pixels. When the dialog stops,
 * the WebView goes to WebCache.recycle, so the caller must not keep using it after the dialog
 * closes.
 */
package browser.app;

import android.app.Dialog;
import android.view.ViewGroup;

import browser.webkit.MoeWebView;
import browser.webkit.WebCache;

import moe.browser.R;

/**
 * Shows a page in a dialog instead of a tab: a popup window or a page opened in dialog mode. The
 * WebView comes from WebCache and goes back to it when the dialog is dismissed.
 */
public class WebviewDialog extends Dialog {
    private final MoeWebView mWebView;

    public WebviewDialog(MoeWebView view) {
        super(view.getContext(), R.style.Theme_Dialog);
        mWebView = view;
        setContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The full width and four fifths of the screen height.
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, view.getResources().getDisplayMetrics().heightPixels * 4 / 5);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // onStop runs each time the dialog leaves the screen, so the view is handed back on every
        // dismissal.
        WebCache.getInstance(mWebView.getContext()).recycle(mWebView);
    }
}
