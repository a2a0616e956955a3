/*
 * Both lifecycle hooks lead to one fade, so a first show and every later unhide look the same.
 */
package browser.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.view.View;

/**
 * A screen opened over another: its view takes the touches so none reach the screen below, and it
 * fades in whenever it is shown.
 */
public class AnimeFragment extends Fragment {
    private static final long DURATION = 200;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.setClickable(true);
        fadeIn(view);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden && getView() != null) {
            fadeIn(getView());
        }
    }

    private static void fadeIn(View view) {
        // Alpha is reset to 0 first, so the fade starts from clear even when the view was left
        // fully opaque.
        view.setAlpha(0);
        view.animate().alpha(1).setDuration(DURATION);
    }
}
