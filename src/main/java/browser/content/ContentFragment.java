/*
 * Fragment shell of the main screen that forwards each lifecycle, configuration, activity-result,
 * context-menu and back event to a single ContentProvider. The provider is created together with
 * the fragment, so it exists before onAttach and stays the same object for the fragment's whole
 * life. getContentHandler exposes it to the host through the ContentHandler interface. Each
 * forwarded call runs after the superclass call, so the fragment's own state is updated before the
 * provider acts.
 */
package browser.content;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import browser.fragment.Fragment;
import browser.utils.BackReport;
import moe.browser.R;

/**
 * The main screen: tabs, the bottom bar and the panels, which its ContentProvider runs.
 */
public class ContentFragment extends Fragment implements BackReport {
	private final ContentProvider mContentProvider = new ContentProvider(this);

	public ContentHandler getContentHandler() {
		return mContentProvider;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mContentProvider.onAttach(activity);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.browser, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// The view inflated from R.layout.browser is handed over with the saved state, so the
		// provider works on the widgets of this layout.
		mContentProvider.onViewCreated(view, savedInstanceState);
	}

	@Override
	public void onStart() {
		super.onStart();
		mContentProvider.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
		mContentProvider.onStop();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mContentProvider.onDestroy();
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		mContentProvider.onHiddenChanged(hidden);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		mContentProvider.onConfigurationChanged(newConfig);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		mContentProvider.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		mContentProvider.onCreateContextMenu(menu, v, menuInfo);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The provider's answer is returned as is, and the superclass is not asked.
		return mContentProvider.onContextItemSelected(item);
	}

	@Override
	public boolean onBackPressed() {
		// Whether back was consumed is decided entirely by the provider.
		return mContentProvider.onBackPressed();
	}
}
