/*
 * Runs 300 ms alpha animations through the view's ViewPropertyAnimator for fadeIn and fadeOut,
 * with the Callback's start hook before each fade and its end hook after it.
 */
package moe.utils;

import android.view.View;

/**
 * Alpha fades. The callback's onAnimeStart runs before the fade starts, so it can set the start
 * state (alpha, visibility); onAnimeEnd runs when the fade has finished.
 */
public class AnimeUtils {
    private static final long DURATION = 300;

    /**
     * Fades the view from its current alpha to 1.
     */
    public static void fadeIn(View view, Callback callback) {
        fade(view, 1, callback);
    }

    /**
     * Fades the view from its current alpha to 0. It stays visible at alpha 0.
     */
    public static void fadeOut(View view, Callback callback) {
        fade(view, 0, callback);
    }

    private static void fade(final View view, float alpha, final Callback callback) {
        // Called synchronously before animate(), so whatever this hook sets is the state the fade
        // starts from.
        callback.onAnimeStart(view);
        // withEndAction runs only when the animation ends normally, so onAnimeEnd is skipped if
        // another animation on the view cancels this one.
        view.animate().alpha(alpha).setDuration(DURATION).withEndAction(new Runnable() {
            @Override
            public void run() {
                callback.onAnimeEnd(view);
            }
        });
    }

    public interface Callback {
        void onAnimeStart(View view);

        void onAnimeEnd(View view);
    }
}
