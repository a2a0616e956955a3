/*
 * Adapts a plain ActionMode.Callback to Callback2 so the selection menu can float: every menu call
 * passes straight through to the wrapped callback.
 */
package browser.webkit;

import android.graphics.Rect;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

/**
 * The WebView's text selection menu as a floating ActionMode.Callback2.
 */
public class ActionMode2 extends ActionMode.Callback2 {
	private final ActionMode.Callback mCallback;

	public ActionMode2(MoeWebView webView, ActionMode.Callback callback) {
		mCallback = callback;
	}

	@Override
	public boolean onCreateActionMode(ActionMode mode, Menu menu) {
		return mCallback.onCreateActionMode(mode, menu);
	}

	@Override
	public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
		return mCallback.onPrepareActionMode(mode, menu);
	}

	@Override
	public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
		return mCallback.onActionItemClicked(mode, item);
	}

	@Override
	public void onDestroyActionMode(ActionMode mode) {
		mCallback.onDestroyActionMode(mode);
	}

	@Override
	public void onGetContentRect(ActionMode mode, View view, Rect outRect) {
		// When the wrapped callback can place the floating toolbar, it decides the content rect.
		// Otherwise the default of Callback2 applies, which takes the whole view.
		if (mCallback instanceof ActionMode.Callback2)
			((ActionMode.Callback2) mCallback).onGetContentRect(mode, view, outRect);
		else
			super.onGetContentRect(mode, view, outRect);
	}
}
