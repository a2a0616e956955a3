/*
 * Builds the bottom popup menu once in the constructor and reuses it on every show. Each click
 * first closes the popup, then either stacks a screen over the activity's content through open, or
 * hands off to the Callback for full screen and for resending the last search. Screens opened here
 * are tracked only through the Callback's tag list, which holds the top screen's tag first.
 */
package browser.content;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import browser.fragment.BookmarkFragment;
import browser.fragment.DownloadFragment;
import browser.settings.OtherFragment;
import browser.utils.FragmentUtils;
import browser.webkit.WebViewManager;

import java.util.LinkedList;

import moe.browser.R;

/**
 * The main menu, at the bottom of the screen: bookmarks, downloads and settings, which open over
 * the main screen, the page in full screen, and the last search sent to another engine.
 */
public class MenuBox implements View.OnClickListener {
	private Callback mCallback;
	private Activity mActivity;
	private WebViewManager mWebViewManager;
	private PopupWindow mPopupWindow;
	private View mGotoSearch;

	public MenuBox(Callback callback, Activity activity, WebViewManager manager) {
		mCallback = callback;
		mActivity = activity;
		mWebViewManager = manager;
		View view = LayoutInflater.from(activity).inflate(R.layout.browser_menu, null);
		view.findViewById(R.id.bookmark).setOnClickListener(this);
		view.findViewById(R.id.download_manager).setOnClickListener(this);
		view.findViewById(R.id.setting).setOnClickListener(this);
		view.findViewById(R.id.fullscreen).setOnClickListener(this);
		mGotoSearch = view.findViewById(R.id.search);
		mGotoSearch.setOnClickListener(this);
		// Focusable, so back and a touch outside close the menu.
		mPopupWindow = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		mPopupWindow.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
		mPopupWindow.setOutsideTouchable(true);
	}

	public void show() {
		// Sending the search elsewhere needs a search made in this session.
		mGotoSearch.setVisibility(mWebViewManager.getSearchKey() == null ? View.GONE : View.VISIBLE);
		mPopupWindow.showAtLocation(mActivity.getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
	}

	@Override
	public void onClick(View v) {
		// Dismissed before any action, so the menu is gone even when the action covers the screen.
		mPopupWindow.dismiss();
		switch (v.getId()) {
			case R.id.bookmark:
				open(BookmarkFragment.class);
				break;
			case R.id.download_manager:
				open(DownloadFragment.class);
				break;
			case R.id.setting:
				open(OtherFragment.class);
				break;
			case R.id.fullscreen:
				mCallback.onFullscreen();
				break;
			case R.id.search:
				// The button was visible only if getSearchKey gave a key at show time; the key is
				// read again here when it is sent.
				mCallback.gotoSearch(mWebViewManager.getSearchKey());
				break;
		}
	}

	/**
	 * Adds the screen over the activity's content, hides the one on top and pushes the new one's
	 * tag (its class name) on the main screen's tags, so back closes it and shows the other again.
	 * With no tags the main screen is on top, which BrowserActivity tags with its class name.
	 */
	private void open(Class<? extends Fragment> cls) {
		FragmentManager fm = mActivity.getFragmentManager();
		LinkedList<String> tags = mCallback.getTags();
		String tag = cls.getName();
		// With no tags the main screen is on top. Otherwise peek gives the newest tag: with
		// [DownloadFragment, BookmarkFragment] it finds the downloads screen.
		Fragment top = fm.findFragmentByTag(tags.isEmpty() ? ContentFragment.class.getName() : tags.peek());
		// The class name is both the class to instantiate and the tag, so findFragmentByTag later
		// finds this screen by the name pushed below.
		FragmentTransaction ft = fm.beginTransaction().add(android.R.id.content, Fragment.instantiate(mActivity, tag), tag);
		// When no fragment carries the tag, the new screen is simply added over whatever is
		// showing.
		if (top != null)
			ft.hide(top);
		FragmentUtils.commit(ft);
		// Pushed to the front of the list, where peek reads it on the next open.
		tags.push(tag);
	}

	/**
	 * What the main menu asks of the main screen.
	 */
	public interface Callback {
		/**
		 * The tags of the screens open over the main screen, the top one first; the list itself,
		 * which the menu pushes onto.
		 */
		LinkedList<String> getTags();

		void onFullscreen();

		/**
		 * Lets the user pick a search engine and opens key with it.
		 */
		void gotoSearch(String key);
	}
}
