/*
 * Measures to the full width offered and a height scaled by the height-to-width ratio given to
 * setSize. Until both numbers are positive it measures as a plain ImageView. FIT_CENTER then draws
 * the picture inside that box.
 */
package browser.widget;

import android.content.Context;
import android.widget.ImageView;

/**
 * An ImageView as wide as its parent lets it be, and as high as the size given to setSize keeps
 * the picture's proportions; without a size it measures as a plain ImageView.
 */
public class ProportionImageView extends ImageView {
    private int width, height;

    public ProportionImageView(Context context) {
        super(context);
        setScaleType(ScaleType.FIT_CENTER);
    }

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (width > 0 && height > 0) {
            int w = MeasureSpec.getSize(widthMeasureSpec);
            // The long product keeps the multiplication from overflowing int: width 1080 with a
            // size of 1920×1080 gives 1080 × 1080 / 1920 = 607.
            setMeasuredDimension(w, (int) ((long) w * height / width));
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
