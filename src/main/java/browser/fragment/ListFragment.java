/*
 * Base for the app's list screens, which inflates the shared list layout and connects the toolbar
 * and the list to the click and Back hooks that subclasses override. Each subclass supplies only
 * the title resource and whichever hooks it needs. The view fields are set in onViewCreated, so
 * until then the getters return null and the search methods cannot be used.
 */
package browser.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toolbar;

import browser.utils.BackReport;
import moe.browser.R;

/**
 * A screen of a list under a toolbar titled getTitle(), with a search field that showSearchView shows and
 * hideSearchView hides. Toolbar clicks go to onMenuItemClick, list clicks to onItemClick.
 */
public abstract class ListFragment extends Fragment implements AdapterView.OnItemClickListener, Toolbar.OnMenuItemClickListener, BackReport {
	private Toolbar mToolbar;
	private ListView mListView;
	private View mSearchView;

	public abstract int getTitle();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Passing false leaves attaching the layout to the fragment manager. The manager adds the
		// returned view to the container itself.
		return inflater.inflate(R.layout.browser_list, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		mToolbar = view.findViewById(R.id.toolbar);
		// getTitle is called here, once the view exists, so it can be a plain resource lookup.
		mToolbar.setTitle(getTitle());
		mToolbar.setOnMenuItemClickListener(this);
		mListView = view.findViewById(R.id.listview);
		mListView.setOnItemClickListener(this);
		// The search view is part of the shared layout. It starts in whatever visibility that
		// layout gives it.
		mSearchView = view.findViewById(R.id.search_view);
	}

	public Toolbar getToolbar() {
		return mToolbar;
	}

	public ListView getListView() {
		return mListView;
	}

	public boolean isShowSearchView() {
		return mSearchView.getVisibility() == View.VISIBLE;
	}

	public void showSearchView() {
		mSearchView.setVisibility(View.VISIBLE);
		// Focusing the key field right away lets the user type as soon as the field appears.
		mSearchView.findViewById(R.id.search_key).requestFocus();
	}

	public void hideSearchView() {
		mSearchView.setVisibility(View.GONE);
	}

	/**
	 * By default a click on a row does nothing.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	}

	@Override
	public boolean onMenuItemClick(android.view.MenuItem item) {
		// Returning false leaves the menu click to the other handlers.
		return false;
	}

	@Override
	public boolean onBackPressed() {
		// False means this screen does not consume Back, so the caller goes on with its default.
		return false;
	}
}
