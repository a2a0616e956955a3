/*
 * Holds a video in a small movable frame with a close button, sized by the video's aspect ratio.
 * Touch handling tells a tap, which goes to the children, from a drag, which the group takes over.
 * A drag moves the overlay window through the WindowManager once setWindow has been called, and
 * otherwise the group's own translation. setSize feeds the ratio used by onMeasure, and the close
 * button reports to the OnCloseListener.
 */
package moe.zalrefen;

import android.content.Context;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

/**
 * A small floating window for a video. It lives either in a system overlay window (setWindow) or
 * inside a view of the activity, and is moved by dragging it. The close button in the top right
 * corner hands it to the OnCloseListener.
 */
public class VideoFloatGroup extends FrameLayout implements View.OnClickListener {

    public interface OnCloseListener {
        void onFloatClose(VideoFloatGroup v);
    }

    private OnCloseListener mOnCloseListener;
    /**
     * The ratio is 16:9 until setSize gives the real size.
     */
    private int mVideoWidth = 16, mVideoHeight = 9;
    private WindowManager mWindowManager;
    private WindowManager.LayoutParams mParams;
    private final int mTouchSlop;
    /**
     * mDown* mark where the gesture began, for the slop test; mLast* follow the finger from move
     * to move. Both use raw screen coordinates, because moving the window also moves the view's
     * own coordinates.
     */
    private float mLastX, mLastY, mDownX, mDownY;
    private boolean mDragging;

    public VideoFloatGroup(Context context) {
        super(context);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        ImageView close = new ImageView(context);
        close.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
        close.setOnClickListener(this);
        int size = (int) (32 * getResources().getDisplayMetrics().density);
        // The close button is a 32 dp child in the top right corner; a tap on it is not
        // intercepted, so its click listener fires.
        addView(close, new LayoutParams(size, size, Gravity.TOP | Gravity.END));
    }

    public void setOnCloseListener(OnCloseListener l) {
        mOnCloseListener = l;
    }

    /**
     * The size of the video, which gives the window its aspect ratio.
     */
    public void setSize(int width, int height) {
        mVideoWidth = width;
        mVideoHeight = height;
        requestLayout();
    }

    public int getVideoWidth() {
        return mVideoWidth;
    }

    public int getVideoHeight() {
        return mVideoHeight;
    }

    /**
     * Called once the group has been added to the window manager with these parameters; dragging
     * then moves the window.
     */
    public void setWindow(WindowManager wm, WindowManager.LayoutParams params) {
        mWindowManager = wm;
        mParams = params;
    }

    @Override
    public void onClick(View v) {
        if (mOnCloseListener != null) {
            mOnCloseListener.onFloatClose(this);
        }
    }

    /**
     * Inside a view, a size that is not exact becomes two thirds of the shorter side of the space
     * given, with the height following the video's aspect ratio.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.EXACTLY) {
            // Given at most 1080 × 1920, the width is 1080 / 3 × 2 = 720, and at 16:9 the height
            // is 720 / 16 × 9 = 405.
            int width = Math.min(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec)) / 3 * 2;
            int height = (int) ((float) width / mVideoWidth * mVideoHeight);
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        }
        // An exact width is passed on unchanged, height included.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Taps go on to the video; a move past the touch slop becomes a drag of the window.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = mLastX = ev.getRawX();
                mDownY = mLastY = ev.getRawY();
                mDragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (Math.hypot(ev.getRawX() - mDownX, ev.getRawY() - mDownY) > mTouchSlop) {
                    mDragging = true;
                }
                break;
        }
        // Once this returns true, the child that had the DOWN gets a CANCEL and the rest of the
        // gesture goes to onTouchEvent.
        return mDragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            // DOWN arrives here only when no child took it, as over empty space; every later move
            // then drags, with no slop test.
            case MotionEvent.ACTION_DOWN:
                mLastX = ev.getRawX();
                mLastY = ev.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                // Whole pixels are moved and only those are taken off, so no fraction is lost.
                int dx = (int) (ev.getRawX() - mLastX);
                int dy = (int) (ev.getRawY() - mLastY);
                mLastX += dx;
                mLastY += dy;
                if (mWindowManager != null) {
                    // In a window, the layout parameters move and updateViewLayout applies them;
                    // inside a view, only the translation changes and layout is left alone.
                    mParams.x += dx;
                    mParams.y += dy;
                    mWindowManager.updateViewLayout(this, mParams);
                } else {
                    setTranslationX(getTranslationX() + dx);
                    setTranslationY(getTranslationY() + dy);
                }
                break;
        }
        // Returning true, DOWN included, keeps the later events of the gesture coming here.
        return true;
    }
}
