/*
 * Watches touches before they reach the tabs and turns a downward drag on content already at its
 * top into a pull of an indicator painted in dispatchDraw. dispatchTouchEvent decides when a pull
 * starts and cancels the children's gesture. mPull is the one state shared by touch handling, the
 * slide-back animator and drawing. setRefreshing pins it at the trigger distance, and release
 * slides it away once refreshing ends. While refreshing, touches pass straight to the children.
 */
package moe.zalrefen;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * The container of the tabs (WebViewManager adds, removes and slides its children), with pull
 * down to refresh: when the touched content cannot scroll further up, a downward drag pulls a
 * round indicator from the top edge; letting go past the trigger distance starts refreshing and
 * calls the OnRefreshListener. The indicator is drawn over the children and is no child itself,
 * so the children stay the tabs alone.
 */
public class OverScrollRefreshLayout extends FrameLayout {
    private final Paint mCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mArcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mArcRect = new RectF();
    private final int mTouchSlop;
    /**
     * Both lengths are in dp: 20 and 80, so at density 3 the radius is 60 px and the trigger 240
     * px.
     */
    private final float mRadius;
    private final float mTrigger;
    private OnRefreshListener mOnRefreshListener;
    private boolean mRefreshing;
    private boolean mDragging;
    /**
     * mStartY is where the drag was taken over, so the pull starts from zero instead of jumping by
     * the slop distance.
     */
    private float mDownX, mDownY, mStartY;
    /** How far the indicator is pulled down, 0 when hidden. */
    private float mPull;
    /**
     * The running slide-back; it is cancelled whenever a drag or setRefreshing takes over mPull,
     * so its next frame cannot overwrite them.
     */
    private ValueAnimator mRelease;

    public OverScrollRefreshLayout(Context context) {
        this(context, null);
    }

    public OverScrollRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        float density = getResources().getDisplayMetrics().density;
        mRadius = 20 * density;
        mTrigger = 80 * density;
        TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.colorAccent});
        // The theme's accent colour colours the arc, or 0xff2196f3 when the theme defines none.
        mArcPaint.setColor(a.getColor(0, 0xff2196f3));
        a.recycle();
        mArcPaint.setStyle(Paint.Style.STROKE);
        mArcPaint.setStrokeWidth(3 * density);
        mArcPaint.setStrokeCap(Paint.Cap.ROUND);
        mCirclePaint.setColor(Color.WHITE);
        mCirclePaint.setShadowLayer(2 * density, 0, density, 0x40000000);
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        mOnRefreshListener = listener;
    }

    public boolean isRefreshing() {
        return mRefreshing;
    }

    /**
     * Shows the spinning indicator or takes it away. The listener is not called.
     */
    public void setRefreshing(boolean refreshing) {
        mRefreshing = refreshing;
        if (refreshing) {
            // Without the cancel, a running slide-back would pull mPull down again on its next
            // frame.
            if (mRelease != null)
                mRelease.cancel();
            mPull = mTrigger;
            invalidate();
        } else if (mPull > 0 && !mDragging) {
            release();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The pull is worked out here rather than in onInterceptTouchEvent, so a child that asks
        // its parents not to intercept (as a WebView may) cannot keep it from starting.
        if (!isEnabled() || mRefreshing)
            return super.dispatchTouchEvent(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = ev.getX();
                mDownY = ev.getY();
                // Nothing is taken over on DOWN, so taps and sideways swipes reach the tabs
                // untouched.
                mDragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!mDragging) {
                    float dx = ev.getX() - mDownX;
                    float dy = ev.getY() - mDownY;
                    // A pull needs more than the touch slop, more downward than sideways movement,
                    // and no view under the finger able to scroll up. With a slop of 24 px, a move
                    // of (10, 30) starts one and (40, 30) does not.
                    if (dy > mTouchSlop && dy > Math.abs(dx) && !canScrollUp(this, ev.getX(), ev.getY())) {
                        // From here on the gesture is the pull's: the children get a cancel.
                        mDragging = true;
                        mStartY = ev.getY();
                        if (mRelease != null)
                            mRelease.cancel();
                        // The copy turned into a CANCEL tells the children to drop the press or
                        // scroll they had started.
                        MotionEvent cancel = MotionEvent.obtain(ev);
                        cancel.setAction(MotionEvent.ACTION_CANCEL);
                        super.dispatchTouchEvent(cancel);
                        cancel.recycle();
                    }
                }
                if (mDragging) {
                    // The indicator follows the finger at half speed, at most twice the trigger.
                    mPull = Math.max(0, Math.min((ev.getY() - mStartY) / 2, mTrigger * 2));
                    invalidate();
                    // Moves of a taken-over drag are consumed and never reach the children.
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mDragging) {
                    mDragging = false;
                    // Only a lift at or past the trigger refreshes; a CANCEL, or a lift short of
                    // it, slides the indicator away.
                    if (ev.getActionMasked() == MotionEvent.ACTION_UP && mPull >= mTrigger) {
                        // setRefreshing pins the pull at exactly the trigger, so a pull of 1.5×
                        // the trigger jumps back to the resting spot.
                        setRefreshing(true);
                        if (mOnRefreshListener != null)
                            mOnRefreshListener.onRefresh();
                    } else {
                        release();
                    }
                    return true;
                }
                break;
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Whether the view, or a view under (x,y) inside it (in its coordinates), can scroll up.
     */
    private static boolean canScrollUp(View view, float x, float y) {
        // canScrollVertically(-1) is true while the content is not at its top.
        if (view.canScrollVertically(-1))
            return true;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Children are tried last to first, the order in which they are drawn on top. Only the
            // topmost visible child containing the point is searched, so a tab hidden behind it
            // cannot block a pull.
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                View child = group.getChildAt(i);
                if (child.getVisibility() != View.VISIBLE)
                    continue;
                // The point is moved into the child's coordinates, counting the group's scroll and
                // the child's translation, so a slid child is hit where it is drawn.
                float cx = x + group.getScrollX() - child.getLeft() - child.getTranslationX();
                float cy = y + group.getScrollY() - child.getTop() - child.getTranslationY();
                if (cx >= 0 && cy >= 0 && cx < child.getWidth() && cy < child.getHeight())
                    return canScrollUp(child, cx, cy);
            }
        }
        return false;
    }

    /** Slides the indicator back up out of view. */
    private void release() {
        if (mRelease != null)
            mRelease.cancel();
        // The slide starts from wherever the pull is, and takes 200 ms whether it begins halfway
        // or at full.
        mRelease = ValueAnimator.ofFloat(mPull, 0);
        mRelease.setDuration(200);
        mRelease.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mPull = (float) animation.getAnimatedValue();
                invalidate();
            }
        });
        mRelease.start();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Painted after the children so the indicator stays over the tabs.
        super.dispatchDraw(canvas);
        if (mPull <= 0)
            return;
        float cx = getWidth() / 2f;
        // The disc's centre is one radius above the pull, so its bottom edge sits exactly mPull
        // below the top; at pull 0 it is fully out of sight.
        float cy = mPull - mRadius;
        canvas.drawCircle(cx, cy, mRadius, mCirclePaint);
        float r = mRadius / 2;
        mArcRect.set(cx - r, cy - r, cx + r, cy + r);
        if (mRefreshing) {
            // A quarter-less circle turning once a second.
            float start = (System.currentTimeMillis() % 1000) * 0.36f;
            canvas.drawArc(mArcRect, start, 270, false, mArcPaint);
            // Requests the next frame, which keeps the spinner turning for as long as refreshing
            // lasts.
            postInvalidateOnAnimation();
        } else {
            // The arc grows with the pull and is full at the trigger distance.
            canvas.drawArc(mArcRect, -90, Math.min(mPull / mTrigger, 1) * 270, false, mArcPaint);
        }
    }

    public interface OnRefreshListener {
        void onRefresh();
    }
}
