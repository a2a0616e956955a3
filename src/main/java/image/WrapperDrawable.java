/*
 * Forwards drawing, sizing, alpha, color filter and opacity to an inner Drawable. It also relays
 * the inner Drawable's invalidate and scheduling requests through its own callback, so an animated
 * inner Drawable still reaches whatever view hosts the wrapper. Each newly set inner Drawable gets
 * this wrapper as its callback and the wrapper's current bounds.
 */
package image;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * A Drawable that draws another one, which can be swapped later (a default icon first, the
 * loaded one when it arrives), so holders of this Drawable need no update.
 */
public class WrapperDrawable extends Drawable implements Drawable.Callback {
    private Drawable mDrawable;

    public WrapperDrawable(Drawable drawable) {
        setDrawable(drawable);
    }

    public void setDrawable(Drawable drawable) {
        // Detaches the old inner Drawable so its later invalidations no longer redraw this
        // wrapper.
        if (mDrawable != null) {
            mDrawable.setCallback(null);
        }
        mDrawable = drawable;
        // A null drawable fails here, and every forwarding method below assumes mDrawable is set.
        drawable.setCallback(this);
        // The new Drawable takes the current bounds here, because onBoundsChange only fires on
        // later changes.
        drawable.setBounds(getBounds());
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        mDrawable.draw(canvas);
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        mDrawable.setBounds(bounds);
    }

    @Override
    public int getIntrinsicWidth() {
        return mDrawable.getIntrinsicWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return mDrawable.getIntrinsicHeight();
    }

    @Override
    public void setAlpha(int alpha) {
        mDrawable.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        mDrawable.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return mDrawable.getOpacity();
    }

    @Override
    public void invalidateDrawable(Drawable who) {
        invalidateSelf();
    }

    @Override
    public void scheduleDrawable(Drawable who, Runnable what, long when) {
        scheduleSelf(what, when);
    }

    @Override
    public void unscheduleDrawable(Drawable who, Runnable what) {
        unscheduleSelf(what);
    }
}
