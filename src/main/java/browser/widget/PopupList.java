/*
 * Paints a popup's background with the part of a given bitmap that lies behind it.
 * GlobalLayoutListener makes its WindowPiece drawable the view's background. On every pre-draw or
 * global layout it compares the view's window position and the root view's size with the values it
 * saw last. Only a change stores the new values and invalidates the drawable. WindowPiece draws
 * the whole bitmap scaled to the root size, shifted by the stored position and clipped to its own
 * bounds.
 */
package browser.widget;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewTreeObserver;

/**
 * Holds the listener that paints a list popup with the part of the activity background behind it.
 */
public class PopupList {

    /**
     * Sets the view's background to the piece of the bitmap that lies behind it, the bitmap being
     * stretched over the whole window as the activity background is. Add it as a pre-draw or a
     * global-layout listener, so the piece follows the view when it moves.
     */
    public static class GlobalLayoutListener implements ViewTreeObserver.OnPreDrawListener, ViewTreeObserver.OnGlobalLayoutListener {
        private final View view;
        private final Bitmap bitmap;
        private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        /**
         * Reused for every getLocationInWindow call, so no array is made per frame.
         */
        private final int[] location = new int[2];
        private final WindowPiece piece = new WindowPiece();
        /**
         * The view's last seen position in the window and the root view's last seen size;
         * WindowPiece draws with these, and a size of 0 means no update has happened yet.
         */
        private int x, y, width, height;

        public GlobalLayoutListener(View view, Bitmap bitmap) {
            this.view = view;
            this.bitmap = bitmap;
            view.setBackground(piece);
        }

        @Override
        public boolean onPreDraw() {
            update();
            // true lets the pending draw go ahead.
            return true;
        }

        @Override
        public void onGlobalLayout() {
            update();
        }

        /**
         * Invalidates only when the view or the window has moved or resized, so drawing does not
         * start itself over.
         */
        private void update() {
            View root = view.getRootView();
            view.getLocationInWindow(location);
            if (location[0] != x || location[1] != y || root.getWidth() != width || root.getHeight() != height) {
                x = location[0];
                y = location[1];
                width = root.getWidth();
                height = root.getHeight();
                piece.invalidateSelf();
            }
        }

        private class WindowPiece extends Drawable {
            @Override
            public void draw(Canvas canvas) {
                // Before the first update the sizes are 0, and nothing is drawn instead of scaling
                // by zero.
                if (width == 0 || height == 0) return;
                canvas.save();
                canvas.clipRect(getBounds());
                // Moving the origin to the view's window position and then stretching the bitmap
                // over the window shows the matching piece: a 540×960 bitmap in a 1080×1920 window
                // is scaled by 2, and a view at (100, 300) shows the bitmap from window pixel
                // (100, 300) onwards.
                canvas.translate(-x, -y);
                canvas.scale((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight());
                canvas.drawBitmap(bitmap, 0, 0, paint);
                canvas.restore();
            }

            @Override
            public void setAlpha(int alpha) {
                // Alpha and colour filter go to the paint that draws the bitmap, so they take
                // effect on the next draw.
                paint.setAlpha(alpha);
                invalidateSelf();
            }

            @Override
            public void setColorFilter(ColorFilter colorFilter) {
                paint.setColorFilter(colorFilter);
                invalidateSelf();
            }

            @Override
            public int getOpacity() {
                return PixelFormat.TRANSLUCENT;
            }
        }
    }
}
