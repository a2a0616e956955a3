/*
 * Draws the tab count as a number centred in an outlined rounded square, with every size scaled by
 * the screen density. setSize stores the count and redraws. draw rebuilds the square from the
 * current bounds each time, so it stays centred at any size. Alpha and colour filters go to both
 * paints, so outline and number always change together.
 */
package browser.drawable;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import moe.browser.R;

/**
 * The tab-count icon: a rounded square outline with the number of tabs in it.
 */
public class WindowsDrawable extends Drawable {
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mRect = new RectF();
    private final float density;
    /**
     * The number drawn, 0 until setSize is first called.
     */
    private int size;

    public WindowsDrawable(Resources res) {
        density = res.getDisplayMetrics().density;
        mPaint.setStyle(Paint.Style.STROKE);
        // A 2dp stroke, which is 6 pixels at density 3.
        mPaint.setStrokeWidth(2 * density);
        mPaint.setColor(0xff333333);
        mTextPaint.setColor(0xff333333);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mTextPaint.setFakeBoldText(true);
        mTextPaint.setTextSize(res.getDimension(R.dimen.windowsTextSize));
    }

    /**
     * Sets the number shown.
     */
    public void setSize(int size) {
        this.size = size;
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        // A 16dp square centred in the bounds, as drawn by the usual 24dp icons.
        float side = 16 * density;
        // With density 2 and bounds 0..48 the side is 32, so the square spans 8..40 on both axes.
        mRect.set(bounds.exactCenterX() - side / 2, bounds.exactCenterY() - side / 2,
                bounds.exactCenterX() + side / 2, bounds.exactCenterY() + side / 2);
        canvas.drawRoundRect(mRect, 3 * density, 3 * density, mPaint);
        Paint.FontMetrics fm = mTextPaint.getFontMetrics();
        // ascent is negative and descent positive, so subtracting their mean centres the text on
        // the square. With ascent -20 and descent 5, the baseline sits at centerY + 7.5.
        canvas.drawText(String.valueOf(size), mRect.centerX(), mRect.centerY() - (fm.ascent + fm.descent) / 2, mTextPaint);
    }

    @Override
    public int getIntrinsicWidth() {
        // 24dp, truncated to an int: 72 pixels at density 3, 63 at 2.625.
        return (int) (24 * density);
    }

    @Override
    public int getIntrinsicHeight() {
        return (int) (24 * density);
    }

    @Override
    public void setAlpha(int alpha) {
        mPaint.setAlpha(alpha);
        mTextPaint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        mPaint.setColorFilter(colorFilter);
        mTextPaint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // Reported translucent because only the outline and the text are painted.
        return PixelFormat.TRANSLUCENT;
    }
}
