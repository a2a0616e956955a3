/*
 * Lets ImageView measure first, then sets the height equal to the measured width so the view is
 * always square; the image is fitted centred on white.
 */
package browser.widget;

import android.content.Context;
import android.graphics.Color;
import android.widget.ImageView;

/**
 * Shows a QR code: a square as wide as it is allowed, on white so the code keeps its light
 * margin on any dialog background.
 */
public class QRCodeView extends ImageView {

    public QRCodeView(Context context) {
        super(context);
        setScaleType(ScaleType.FIT_CENTER);
        setBackgroundColor(Color.WHITE);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = getMeasuredWidth();
        setMeasuredDimension(width, width);
    }
}
