/*
 * Keeps one cache per context: getInstance replaces it when called with a different context,
 * obtain makes a new MoeWebView on every call, and recycle tears a view down once. The set of
 * recycled views is static and weakly keyed. It is therefore shared by all caches, and a view in
 * it can still be garbage collected.
 */
package browser.webkit;

import android.content.Context;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebView;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Hands out the MoeWebViews of the tabs and dialogs, and takes them back when they are done with.
 */
public class WebCache {
	private static WebCache sInstance;

	private final Context mContext;
	private static final Set<WebView> recycled = Collections.newSetFromMap(new WeakHashMap<WebView, Boolean>());

	private WebCache(Context context) {
		mContext = context;
	}

	/**
	 * The views are made with the given context (the activity), so a new activity gets a new cache.
	 */
	public static synchronized WebCache getInstance(Context context) {
		if (sInstance == null || sInstance.mContext != context)
			sInstance = new WebCache(context);
		return sInstance;
	}

	public WebView obtain() {
		return new MoeWebView(mContext);
	}

	/**
	 * Detaches the view from its parent and destroys it. A MoeWebFramework hands a removed child
	 * back here from onViewRemoved, so a view already recycled is left alone.
	 */
	public void recycle(WebView view) {
		synchronized (recycled) {
			// add returns false for a view already in the set, so a second recycle of the same
			// view does nothing.
			if (!recycled.add(view))
				return;
		}
		// The view is marked before it is removed, so the recycle call that removal can trigger
		// from the parent's onViewRemoved returns at once.
		ViewParent parent = view.getParent();
		if (parent instanceof ViewGroup)
			((ViewGroup) parent).removeView(view);
		view.destroy();
	}
}
