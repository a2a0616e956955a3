/*
 * Abstract base for the app's web view clients. It stores the Callback given at construction for
 * subclasses, requires them to report the main-frame URI, and defines Callback as their source of
 * a Context.
 */
package browser.webkit;

import android.content.Context;
import android.net.Uri;

/**
 * Base of the app's WebView clients: it keeps the callback and tells the page's main URI.
 */
public abstract class WebViewClient extends android.webkit.WebViewClient {
	protected final Callback callback;

	public WebViewClient(Callback callback) {
		this.callback = callback;
	}

	/**
	 * The URI of the page in the main frame, or null before one has started.
	 */
	public abstract Uri getUri();

	public interface Callback {
		Context getContext();
	}
}
