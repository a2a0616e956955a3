/*
 * A single-line, centred TextView with white text on an oval filled with the theme's accent
 * colour; setSize shows the given integer as the text.
 */
package browser.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

/**
 * A small round badge showing a number (the media count of the page).
 */
public class TipsView extends TextView {

    public TipsView(Context context) {
        this(context, null);
    }

    public TipsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The accent colour is read once; the fallback colour is used when the theme has none, and
        // the TypedArray is recycled right after reading.
        TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.colorAccent});
        GradientDrawable background = new GradientDrawable();
        background.setShape(GradientDrawable.OVAL);
        background.setColor(a.getColor(0, 0xff2196f3));
        a.recycle();
        setBackground(background);
        setTextColor(Color.WHITE);
        setGravity(Gravity.CENTER);
        setSingleLine(true);
    }

    public void setSize(int size) {
        setText(String.valueOf(size));
    }
}
