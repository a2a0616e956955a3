/*
 * Wraps the list that PreferenceFragment builds in a vertical layout with a fixed-colour toolbar
 * above it; subclasses only supply the title.
 */
package browser.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toolbar;

/**
 * A preference screen under a toolbar titled getTitle(), on an opaque background, so it can be
 * laid over the main screen.
 */
public abstract class AnimePreferenceFragment extends PreferenceFragment {
	/**
	 * A string resource id, passed straight to the toolbar as its title.
	 */
	public abstract int getTitle();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		LinearLayout root = new LinearLayout(inflater.getContext());
		root.setOrientation(LinearLayout.VERTICAL);
		root.setBackgroundColor(Color.WHITE);
		Toolbar toolbar = new Toolbar(inflater.getContext());
		toolbar.setBackgroundColor(0xff3f51b5);
		toolbar.setTitleTextColor(Color.WHITE);
		toolbar.setTitle(getTitle());
		root.addView(toolbar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		// The preference list gets height 0 and weight 1, so it takes all the height the toolbar
		// leaves instead of pushing the toolbar off screen.
		root.addView(super.onCreateView(inflater, root, savedInstanceState), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
		return root;
	}
}
