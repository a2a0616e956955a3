/*
 * Draws a fixed-height gradient strip at the top of its bounds, dark at the edge and clear at the
 * bottom.
 */
package browser.view;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

/**
 * A soft shadow along the top edge of its bounds, fading out over 8dp; used as the foreground of
 * the search suggestion list so it looks lifted above the page.
 */
public class Shadow extends Drawable {
    private final Paint mPaint = new Paint();
    /**
     * 8dp in pixels, taken from the system density; at a density of 2.75 that is 22 pixels.
     */
    private final float height = 8 * Resources.getSystem().getDisplayMetrics().density;

    @Override
    protected void onBoundsChange(Rect bounds) {
        // The gradient uses absolute coordinates, so it is rebuilt whenever the bounds move. 0x33
        // alpha black fades to fully clear.
        mPaint.setShader(new LinearGradient(0, bounds.top, 0, bounds.top + height,
                0x33000000, 0x00000000, Shader.TileMode.CLAMP));
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        // Only the top strip is painted; the rest of the bounds stays untouched.
        canvas.drawRect(bounds.left, bounds.top, bounds.right, bounds.top + height, mPaint);
    }

    @Override
    public void setAlpha(int alpha) {
        mPaint.setAlpha(alpha);
        // A new alpha or filter changes the paint only, so a redraw is requested.
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        mPaint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
