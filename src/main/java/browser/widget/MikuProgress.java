/*
 * Draws a bar from the left edge whose width is the progress share of the view, in the theme's
 * accent colour read once at construction. setProgress stores the value and then redraws. At 100
 * or above it starts a 300 ms fade to transparent; below 100 it cancels any fade and shows the bar
 * fully.
 */
package browser.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A thin page-load progress bar in the theme's accent colour. It fades out once the progress
 * reaches 100 and shows again for any lower value.
 */
public class MikuProgress extends View {
    private final Paint mPaint = new Paint();
    private int mProgress;

    public MikuProgress(Context context) {
        this(context, null);
    }

    public MikuProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.colorAccent});
        // The fallback colour is used when the theme has no accent.
        mPaint.setColor(a.getColor(0, 0xff2196f3));
        a.recycle();
    }

    public void setProgress(int progress) {
        mProgress = progress;
        if (progress >= 100) {
            animate().alpha(0).setDuration(300);
        } else {
            animate().cancel();
            setAlpha(1);
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Progress is capped at 100: at 45 in a 1000-pixel-wide view the bar is 450 pixels wide.
        canvas.drawRect(0, 0, getWidth() * Math.min(mProgress, 100) / 100f, getHeight(), mPaint);
    }
}
