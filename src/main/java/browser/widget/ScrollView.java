/*
 * Caps the height the parent offers at maxHeight before ScrollView measures its content; -1, the
 * default, leaves measuring unchanged.
 */
package browser.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * A ScrollView that grows with its content up to a maximum height.
 */
public class ScrollView extends android.widget.ScrollView {
    private int maxHeight = -1;

    public ScrollView(Context context) {
        super(context);
    }

    public ScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The tallest the view may be, in pixels.
     */
    public void setMaxHeight(int maxHeight) {
        this.maxHeight = maxHeight;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (maxHeight >= 0) {
            int mode = MeasureSpec.getMode(heightMeasureSpec);
            // An unbounded height, or a bound above the cap, becomes the cap. An EXACTLY spec
            // stays exact at the cap, and the others become AT_MOST so short content stays short.
            // With a cap of 600, AT_MOST 1000 becomes AT_MOST 600 and AT_MOST 400 is left alone.
            if (mode == MeasureSpec.UNSPECIFIED || MeasureSpec.getSize(heightMeasureSpec) > maxHeight) {
                heightMeasureSpec = MeasureSpec.makeMeasureSpec(maxHeight, mode == MeasureSpec.EXACTLY ? MeasureSpec.EXACTLY : MeasureSpec.AT_MOST);
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
