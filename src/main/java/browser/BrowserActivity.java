/*
 * The launcher activity is a thin shell. It creates one ContentFragment, or takes back the one
 * already present, found by its class-name tag, and forwards intents, back presses, pauses,
 * permission results, and URL and backup calls to that fragment's ContentHandler. It also keeps a
 * background bitmap in memory and puts it on the window when pages are transparent.
 */
package browser;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;

import browser.content.ContentFragment;
import browser.content.ContentHandler;
import moe.velsania.Settings;

/**
 * The launcher: hosts the main screen, ContentFragment, as the first child of the content view
 * and passes on to it new intents, back, permission results and the calls of other screens.
 */
public class BrowserActivity extends Activity {
	private ContentFragment mContent;
	private Bitmap mBackground;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// After a recreation, the fragment manager has already restored the fragment under this
		// tag, so it is reused instead of a second one being added.
		mContent = (ContentFragment) getFragmentManager().findFragmentByTag(ContentFragment.class.getName());
		if (mContent == null) {
			mContent = new ContentFragment();
			// commitNow attaches the fragment before onCreate returns, so the forwarding methods
			// below can reach it right away.
			getFragmentManager().beginTransaction().add(android.R.id.content, mContent, ContentFragment.class.getName()).commitNow();
		}
	}

	private ContentHandler getHandler() {
		return mContent.getContentHandler();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent makes later getIntent calls return this newest intent.
		setIntent(intent);
		getHandler().onNewIntent(intent);
	}

	/**
	 * Screens opened with FragmentUtils.open close first, then the main screen's own back.
	 */
	@Override
	public void onBackPressed() {
		if (getFragmentManager().getBackStackEntryCount() > 0) {
			getFragmentManager().popBackStack();
		} else if (!getHandler().onBackPressed()) {
			super.onBackPressed();
		}
	}

	public void backPressed() {
		// Runs the default back directly, without the back stack check or the handler.
		super.onBackPressed();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Web state is saved on every pause, since the process may be killed while in the
		// background.
		getHandler().saveWebState();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		getHandler().onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	public void openUrl(String url) {
		getHandler().openUrl(url);
	}

	public void openUrlInNewTab(String url) {
		getHandler().openUrlInNewTab(url, true);
	}

	public void openUrlkInBackground(String url) {
		// Same as openUrlInNewTab, but passes false as the second argument.
		getHandler().openUrlInNewTab(url, false);
	}

	public void onBackupRestore() {
		getHandler().onBackupRestore();
	}

	/**
	 * The picture behind the pages, or null.
	 */
	public Bitmap getBackgroundBitmap() {
		return mBackground;
	}

	/**
	 * Sets the picture behind the pages, not the device's wallpaper.
	 */
	@Override
	public void setWallpaper(Bitmap bitmap) {
		// The bitmap is held only in this field; the transparency setting is applied again so the
		// window shows the new picture at once, and only then is the handler told.
		mBackground = bitmap;
		onWebpageTransparent(Settings.getBoolean("webpage_transparent"));
		getHandler().onWallpaperChanged();
	}

	/**
	 * Transparent pages show the picture behind them.
	 */
	public void onWebpageTransparent(boolean transparent) {
		// Without a bitmap the window is plain white, even with transparency on.
		getWindow().setBackgroundDrawable(transparent && mBackground != null ? new BitmapDrawable(getResources(), mBackground) : new ColorDrawable(Color.WHITE));
	}
}
