/*
 * Holds a tab's WebView, which app code sets, and lets page JavaScript ask for that tab to close.
 * The request is handed to the Callback through the main looper.
 */
package javascript;

import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

/**
 * The page-side handle of a tab a script opened (GM_openInTab). The tab's WebView is set once
 * it exists; close() asks the Callback, on the main thread, to close it.
 */
public class WebViewWindow {
    private final Callback mCallback;
    private volatile WebView mWebView;

    public WebViewWindow(Callback callback) {
        mCallback = callback;
    }

    public void setWebView(WebView webView) {
        mWebView = webView;
    }

    @JavascriptInterface
    public void close() {
        // Reads the volatile field once, so the posted task closes the view seen at this moment
        // even if setWebView changes it later; before any view is set, close does nothing.
        final WebView view = mWebView;
        if (view != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    mCallback.close(view);
                }
            });
        }
    }

    public interface Callback {
        void close(WebView v);
    }
}
