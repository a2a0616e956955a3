/*
 * Switches the HTTP and HTTPS proxy properties of the Java runtime on or off together.
 */
package browser.utils;

import android.content.Context;

/**
 * The platform has no public call that sets the proxy of a WebView (androidx.webkit's
 * ProxyController reaches it only through the WebView package's support-library glue). This sets
 * the Java proxy properties of the process instead, which ProxySelector.getDefault() and so
 * HttpURLConnection and OkHttp follow; the WebView's own network stack does not read them.
 */
public class WebViewSettingProxy {
    /**
     * Sets the HTTP and HTTPS proxy to host:port; a null host clears it.
     */
    public static void setProxy(Context context, String host, String port) {
        // Clearing all four properties sends Java connections opened afterwards straight to the
        // network.
        if (host == null) {
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
            System.clearProperty("https.proxyHost");
            System.clearProperty("https.proxyPort");
        } else {
            // The same host and port serve both schemes. The properties are process-wide and
            // affect only connections opened after this call.
            System.setProperty("http.proxyHost", host);
            System.setProperty("http.proxyPort", port);
            System.setProperty("https.proxyHost", host);
            System.setProperty("https.proxyPort", port);
        }
    }
}
