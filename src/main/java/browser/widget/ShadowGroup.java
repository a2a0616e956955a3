/*
 * A LinearLayout that gets a bounds outline and a 4dp elevation at construction, so the platform
 * draws a shadow along its rectangle.
 */
package browser.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ViewOutlineProvider;
import android.widget.LinearLayout;

/**
 * A LinearLayout that casts a shadow around its bounds (4dp elevation), for the bottom bar.
 */
public class ShadowGroup extends LinearLayout {

    public ShadowGroup(Context context) {
        this(context, null);
    }

    public ShadowGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOutlineProvider(ViewOutlineProvider.BOUNDS);
        // The 4dp are converted to pixels for this display; at a density of 2.75 that is 11
        // pixels.
        setElevation(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics()));
    }
}
