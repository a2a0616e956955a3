package utils;

import android.animation.Animator;

/**
 * No-op adapter so subclasses override only the callbacks they need.
 */
public class AnimatorListener implements Animator.AnimatorListener {
    @Override
    public void onAnimationStart(Animator animation) {

    }

    @Override
    public void onAnimationEnd(Animator animation) {

    }

    /**
     * A cancel also runs the subclass's end handling, so cleanup placed there happens either way.
     */
    @Override
    public void onAnimationCancel(Animator animation) {
        onAnimationEnd(animation);
    }

    @Override
    public void onAnimationRepeat(Animator animation) {

    }
}
