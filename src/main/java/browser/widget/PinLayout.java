/*
 * Treats its last child as a bottom panel. show and dismiss animate that child's vertical
 * translation over 250 ms, between its laid-out place and its own height below it. setShowBottom
 * switches the panel between VISIBLE and GONE and records the choice for isShowBottom. Every
 * method works on the child that is last at the moment of the call.
 */
package browser.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * A FrameLayout whose last child is a bottom panel: show() and dismiss() slide the panel in and
 * out over the other children, setShowBottom takes it out of the screen entirely.
 */
public class PinLayout extends FrameLayout {
    private static final long DURATION = 250;
    private boolean showBottom = true;

    public PinLayout(Context context) {
        super(context);
    }

    public PinLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private View getBottomPanel() {
        return getChildAt(getChildCount() - 1);
    }

    /**
     * Slides the bottom panel back to its place.
     */
    public void show() {
        getBottomPanel().animate().translationY(0).setDuration(DURATION);
    }

    /**
     * Slides the bottom panel down by its own height, out of view.
     */
    public void dismiss() {
        View bottom = getBottomPanel();
        // The height is read when dismiss is called, so a panel that has not been laid out yet, at
        // height 0, does not move.
        bottom.animate().translationY(bottom.getHeight()).setDuration(DURATION);
    }

    /**
     * Shows the bottom panel or hides it (GONE), for example while the keyboard is open.
     */
    public void setShowBottom(boolean show) {
        // Only the visibility changes; any translation set by show or dismiss stays as it is.
        showBottom = show;
        getBottomPanel().setVisibility(show ? View.VISIBLE : View.GONE);
    }

    public boolean isShowBottom() {
        return showBottom;
    }
}
