/*
 * Receives the WebView's chrome events, records the latest title and every console message, and
 * forwards each event to one of two callbacks given at construction. Fullscreen views and window
 * closing go to VideoCallback. Titles, progress, file choosers, focus, new windows and permission
 * requests go to Callback. Every forwarded WebView is cast to MoeWeb, so this client only works on
 * MoeWeb views; any other view type throws ClassCastException. The console list has its own lock:
 * onConsoleMessage appends to it, getConsole returns a copy and clear empties it.
 */
package browser.webkit;

import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Message;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import moe.browser.R;

/**
 * Keeps the page's title and console messages and hands the other chrome events to its callbacks:
 * fullscreen views and window closing to the VideoCallback, the rest to the Callback.
 */
public class MoeWebChromeClient extends WebChromeClient {
	private final VideoCallback mVideoCallback;
	private final Callback mCallback;
	/**
	 * Grows with every console message until clear is called; every access synchronises on the
	 * list itself.
	 */
	private final List<ConsoleMessage> console = new ArrayList<>();
	private String title;

	public MoeWebChromeClient(VideoCallback videoCallback, Callback callback) {
		mVideoCallback = videoCallback;
		mCallback = callback;
	}

	/**
	 * The last title the page reported.
	 */
	public String getTitle() {
		return title;
	}

	public List<ConsoleMessage> getConsole() {
		synchronized (console) {
			// A snapshot copy, so a caller can iterate it while new messages keep arriving.
			return new ArrayList<>(console);
		}
	}

	/**
	 * Forgets the console messages, as for a new page.
	 */
	public void clear() {
		synchronized (console) {
			console.clear();
		}
	}

	@Override
	public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
		synchronized (console) {
			console.add(consoleMessage);
		}
		// The base result is returned, so the platform's own handling of the message is unchanged.
		return super.onConsoleMessage(consoleMessage);
	}

	@Override
	public void onReceivedTitle(WebView view, String title) {
		this.title = title;
		// The title is stored before the callback runs, so getTitle already returns the new value
		// inside it.
		mCallback.onReceivedTitle((MoeWeb) view, title);
	}

	@Override
	public void onProgressChanged(WebView view, int newProgress) {
		mCallback.onProgressChanged((MoeWeb) view, newProgress);
	}

	@Override
	public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
		return mCallback.onShowFileChooser((MoeWeb) webView, filePathCallback, fileChooserParams);
	}

	@Override
	public void onRequestFocus(WebView view) {
		mCallback.onRequestFocus((MoeWeb) view);
	}

	@Override
	public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
		mCallback.onCreateWindow((MoeWeb) view, resultMsg, isDialog);
		// Returning true tells the WebView that a new window is on its way; the Callback then has
		// to put the new WebView into resultMsg's transport and send the message.
		return true;
	}

	@Override
	public void onCloseWindow(WebView window) {
		mVideoCallback.onCloseWindow((MoeWeb) window);
	}

	@Override
	public void onPermissionRequest(PermissionRequest request) {
		mCallback.onPermissionRequest(request);
	}

	@Override
	public void onShowCustomView(View view, CustomViewCallback callback) {
		// The fullscreen view goes out with no orientation preference.
		mVideoCallback.onCreateVideo(view, ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		// MoeWebFramework.closeVideo reads the callback from the view that holds the video.
		if (view.getParent() instanceof View)
			((View) view.getParent()).setTag(R.id.callback, callback);
	}

	@Override
	public void onHideCustomView() {
		mVideoCallback.onCloseVideo();
	}

	public interface VideoCallback {
		void onCreateVideo(View view, int orientation);

		void onCloseVideo();

		boolean loadUrlNewTag(WebView origin, String url, Map<String, String> header);

		void onCloseWindow(MoeWeb window);
	}

	public interface Callback {
		void onReceivedTitle(MoeWeb view, String title);

		void onProgressChanged(MoeWeb view, int progress);

		boolean onShowFileChooser(MoeWeb view, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams);

		void onRequestFocus(MoeWeb view);

		void onCreateWindow(MoeWeb view, Message resultMsg, boolean isDialog);

		void onPermissionRequest(PermissionRequest request);
	}
}
