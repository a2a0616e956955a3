/*
 * Builds the WebView's long-press menu from the hit test of the current tab and then handles the
 * chosen item. onCreateContextMenu records the link, the image and the page address in fields, and
 * onContextItemSelected reads them later, so each new menu overwrites the last one's values. For
 * an image inside a link, the link address arrives afterwards through handleMessage on the main
 * thread. New tabs go to the Callback and downloads to the WebViewManager, each with a Referer
 * header built from the recorded page address.
 */
package browser.content;

import android.app.FragmentManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.widget.Toast;

import browser.webkit.MoeWebFramework;
import browser.webkit.MoeWebView;
import browser.webkit.WebViewManager;

import java.util.HashMap;
import java.util.Map;

import moe.browser.R;

/**
 * The long-press menu of the current page. On a link: open it in a new tab, in front or behind,
 * copy it or download it. On an image: open it in a new tab, copy its address or save it. An image
 * inside a link gets both. Each request carries the page as its Referer.
 */
public class ContextBox implements Handler.Callback {
	private Callback mCallback;
	private WebViewManager mWebViewManager;
	private Context mContext;
	private String mLink;
	private String mImage;
	private String mReferer;

	public ContextBox(Callback callback, FragmentManager fm, WebViewManager manager) {
		mCallback = callback;
		mWebViewManager = manager;
		mContext = manager.getContext();
	}

	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		MoeWebFramework framework = mWebViewManager.getWebView();
		// Without a current tab there is no menu.
		if (framework == null)
			return;
		MoeWebView web = framework.getWebView();
		if (web == null)
			return;
		// MoeWebView gives null when the WebView fails to answer.
		WebView.HitTestResult result = web.getHitTestResult();
		if (result == null)
			return;
		// Cleared first so an item never acts on an earlier long press. For a hit type not listed
		// below, both stay null and no items are added.
		mLink = null;
		mImage = null;
		// Recorded now, so later items send the address the page had when the menu opened.
		mReferer = framework.getUrl();
		MenuInflater inflater = new MenuInflater(mContext);
		switch (result.getType()) {
			case WebView.HitTestResult.SRC_ANCHOR_TYPE:
				mLink = result.getExtra();
				menu.setHeaderTitle(mLink);
				inflater.inflate(R.menu.browser_webview_context_menu, menu);
				break;
			case WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE:
				// The extra is the image; the link's address comes back in a message (handleMessage).
				web.requestFocusNodeHref(new Handler(Looper.getMainLooper(), this).obtainMessage());
				inflater.inflate(R.menu.browser_webview_context_menu, menu);
				// falls through to the image's items
			case WebView.HitTestResult.IMAGE_TYPE:
				mImage = result.getExtra();
				menu.setHeaderTitle(mImage);
				inflater.inflate(R.menu.context_image_menu, menu);
				break;
		}
	}

	@Override
	public boolean handleMessage(Message msg) {
		// The reply to requestFocusNodeHref carries the link under "url". Until it arrives, mLink
		// is still null from the reset above.
		mLink = msg.getData().getString("url");
		return true;
	}

	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.new_tab_open:
				// true brings the new tab to the front at once, and false for the dialog argument
				// keeps it a normal tab.
				mCallback.openUrlInNewTab(mLink, true, false, getHeaders());
				return true;
			case R.id.background_open:
				mCallback.openUrlInNewTab(mLink, false, false, getHeaders());
				return true;
			case R.id.copy_link:
				copy(mLink);
				return true;
			case R.id.download:
				mWebViewManager.onDownload(mLink, null, getHeaders());
				return true;
			case R.id.view_image:
				mCallback.openUrlInNewTab(mImage, true, false, getHeaders());
				return true;
			case R.id.copy_image_url:
				copy(mImage);
				return true;
			case R.id.save_image:
				mWebViewManager.onDownload(mImage, null, getHeaders());
				return true;
		}
		return false;
	}

	/**
	 * The page's address as Referer, when it is an http(s) one.
	 */
	private Map<String, String> getHeaders() {
		Map<String, String> headers = new HashMap<>();
		// Addresses that are not http(s) add nothing, so the map is then empty but never null.
		if (URLUtil.isNetworkUrl(mReferer))
			headers.put("Referer", mReferer);
		return headers;
	}

	private void copy(String text) {
		ClipboardManager cm = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
		// The copied text also serves as the clip's label.
		cm.setPrimaryClip(ClipData.newPlainText(text, text));
		Toast.makeText(mContext, "已复制", Toast.LENGTH_SHORT).show();
	}

	/**
	 * What the long-press menu asks of the main screen.
	 */
	public interface Callback {
		/**
		 * Opens url in a new tab, shown at once when active, with request as its request headers.
		 */
		WebView openUrlInNewTab(String url, boolean active, boolean dialog, Map<String, String> request);
	}
}
