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
     * The framework calls onAnimationEnd after a cancel itself, so the subclass's end handling
     * runs once either way.
     */
    @Override
    public void onAnimationCancel(Animator animation) {

    }

    @Override
    public void onAnimationRepeat(Animator animation) {

    }
}
