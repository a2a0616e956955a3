/*
 * The calls a host of the main screen makes on ContentProvider: lifecycle events in the host's own
 * order, plus permission and activity results, new intents, saved web state, keyboard visibility,
 * full-screen video size, screen tags and opening or searching addresses. By extending
 * WebViewManager.Callback and BackReport, the same object also receives the tab manager's
 * callbacks and takes part in back handling.
 */
package browser.content;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;

import java.util.LinkedList;

import browser.utils.BackReport;
import browser.webkit.WebViewManager;

/**
 * What the main screen's host (ContentFragment, BrowserActivity) passes on to ContentProvider.
 */
public interface ContentHandler extends WebViewManager.Callback, BackReport {
	void onAttach(Activity activity);

	void onViewCreated(View view, Bundle state);

	void onStart();

	void onStop();

	void onDestroy();

	void onHiddenChanged(boolean hidden);

	void onConfigurationChanged(Configuration newConfig);

	void onActivityResult(int request, int resultCode, Intent data);

	void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);

	void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo);

	boolean onContextItemSelected(MenuItem item);

	boolean onNewIntent(Intent intent);

	void saveWebState();

	void onBackupRestore();

	void onWallpaperChanged();

	void onInputMethod(boolean isVisible);

	boolean isFullscreenVideo();

	int getVideoWidth();

	int getVideoHeight();

	void setTags(LinkedList<String> tags);

	WebViewManager getWebViewManager();

	WebView openUrl(String url);

	void search(String key);

	void clearCache();
}
