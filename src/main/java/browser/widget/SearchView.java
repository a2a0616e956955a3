/*
 * An EditText that passes every touch event to a GestureDetector and then handles it as usual. It
 * calls the OnDoubleClickListener when the detector sees a double tap. setFocusable also sets
 * focusable-in-touch-mode, so one call locks or unlocks the field.
 */
package browser.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

/**
 * The address field: an EditText that also reports double taps.
 */
public class SearchView extends EditText {
    private OnDoubleClickListener mOnDoubleClickListener;
    /**
     * Created in the two-argument constructor, which the one-argument constructor calls, so every
     * instance has it.
     */
    private final GestureDetector mGestureDetector;

    public SearchView(Context context) {
        this(context, null);
    }

    public SearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (mOnDoubleClickListener != null)
                    mOnDoubleClickListener.onDoubleClick(SearchView.this);
                // The return value changes nothing here, because onTouchEvent ignores the
                // detector's result.
                return false;
            }
        });
    }

    public void setOnDoubleClickListener(OnDoubleClickListener listener) {
        mOnDoubleClickListener = listener;
    }

    /**
     * Also sets focusable-in-touch-mode: setFocusable(false) clears it, setFocusable(true) alone
     * would not give it back, and without it requestFocus fails in touch mode.
     */
    @Override
    public void setFocusable(boolean focusable) {
        super.setFocusable(focusable);
        setFocusableInTouchMode(focusable);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The detector only watches; the EditText handles every event as usual.
        mGestureDetector.onTouchEvent(event);
        return super.onTouchEvent(event);
    }

    public interface OnDoubleClickListener {
        void onDoubleClick(View view);
    }
}
