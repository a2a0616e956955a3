/*
 * Lets an owner watch every touch event passing through the layout without taking any of them.
 * setOnTouchListener stores the listener here instead of handing it to View. dispatchTouchEvent
 * calls the listener first and then dispatches as usual.
 */
package browser.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * The layout around the pages. Its touch listener sees every touch event before the children
 * do, so its owner can follow the scrolling of the page; the children always get the event too,
 * whatever the listener returns.
 */
public class FastScrollLayout extends FrameLayout {
    private OnTouchListener mOnTouchListener;

    public FastScrollLayout(Context context) {
        super(context);
    }

    public FastScrollLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setOnTouchListener(OnTouchListener listener) {
        // Kept here and never given to super, so the listener's return value can never stop the
        // event from reaching the children.
        mOnTouchListener = listener;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (mOnTouchListener != null)
            mOnTouchListener.onTouch(this, event);
        return super.dispatchTouchEvent(event);
    }
}
