/*
 * Turns raw touch events into drags for one OnScrollListener; it installs itself as the view's
 * touch listener. It records where the followed pointer went down and asks onStartScroll once the
 * pointer passes the touch slop. It then reports each move as an offset from the down point. When
 * the pointer lifts or the gesture ends, it reports the pointer's velocity and last offset. One
 * VelocityTracker serves each gesture and is recycled on the final up or cancel.
 */
package browser.widget;

import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Follows drags on a view and reports them to an OnScrollListener. The latest finger to go down is
 * the one followed; a drag starts once it has moved past the touch slop.
 */
public class Scroller implements View.OnTouchListener {

    public interface OnScrollListener {
        /**
         * A finger has moved past the touch slop: pointerId is its id (0 for the first finger),
         * dx and dy how far it moved. Returns true to follow the drag; false ignores it until all
         * fingers are up.
         */
        boolean onStartScroll(View v, int pointerId, float dx, float dy);

        /**
         * The finger has moved; dx and dy are its distance from where it went down.
         */
        void onScroll(View v, float dx, float dy);

        /**
         * The drag ended: vx and vy are the finger's velocity in pixels per second, sx and sy its
         * last distance from where it went down.
         */
        void onStopScroll(View v, float vx, float vy, float sx, float sy);
    }

    private final int mTouchSlop;
    private OnScrollListener mListener;
    private VelocityTracker mVelocityTracker;
    private int mPointerId;
    private float mDownX, mDownY;
    /**
     * mScrolling marks a drag being reported; mIgnore marks a pointer that was refused or whose
     * drag ended, so it cannot start another drag.
     */
    private boolean mScrolling, mIgnore;

    public Scroller(View view) {
        mTouchSlop = ViewConfiguration.get(view.getContext()).getScaledTouchSlop();
        view.setOnTouchListener(this);
    }

    public void setOnScrollListener(OnScrollListener l) {
        mListener = l;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        // Every event goes into the tracker, so the end velocity reflects the whole gesture.
        mVelocityTracker.addMovement(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                // A new finger never takes over a running drag; otherwise the newest finger
                // becomes the followed one and its down point the origin.
                if (!mScrolling) {
                    int index = event.getActionIndex();
                    mPointerId = event.getPointerId(index);
                    mDownX = event.getX(index);
                    mDownY = event.getY(index);
                    mIgnore = false;
                }
                break;
            case MotionEvent.ACTION_MOVE: {
                // The followed pointer can be missing from this event, which gives -1; with no
                // listener set, moves are ignored as well.
                int index = event.findPointerIndex(mPointerId);
                if (index < 0 || mListener == null) break;
                float dx = event.getX(index) - mDownX;
                float dy = event.getY(index) - mDownY;
                // Math.hypot gives the straight-line distance: with a slop of 24, moving 20 right
                // and 20 down is 28.3 and starts the drag.
                if (!mScrolling && !mIgnore && Math.hypot(dx, dy) > mTouchSlop) {
                    mScrolling = mListener.onStartScroll(v, mPointerId, dx, dy);
                    mIgnore = !mScrolling;
                }
                if (mScrolling) {
                    mListener.onScroll(v, dx, dy);
                }
                break;
            }
            case MotionEvent.ACTION_POINTER_UP:
                // The followed finger left while others stay down: the drag ends here.
                if (event.getPointerId(event.getActionIndex()) == mPointerId) {
                    stop(v, event, event.getActionIndex());
                    // The fingers still down stay ignored until a new finger goes down, because
                    // ACTION_POINTER_DOWN resets this flag.
                    mIgnore = true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                int index = event.findPointerIndex(mPointerId);
                if (index >= 0) {
                    stop(v, event, index);
                }
                // mIgnore is left set here; the next ACTION_DOWN clears it.
                mScrolling = false;
                mVelocityTracker.recycle();
                mVelocityTracker = null;
                break;
            }
        }
        // Always true, so the view's own touch handling never runs and this listener sees the
        // whole gesture.
        return true;
    }

    private void stop(View v, MotionEvent event, int index) {
        if (!mScrolling) return;
        mScrolling = false;
        // 1000 gives the velocity in pixels per second, read for the followed pointer's id.
        mVelocityTracker.computeCurrentVelocity(1000);
        mListener.onStopScroll(v, mVelocityTracker.getXVelocity(mPointerId), mVelocityTracker.getYVelocity(mPointerId),
                event.getX(index) - mDownX, event.getY(index) - mDownY);
    }
}
