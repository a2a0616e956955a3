/*
 * Applies the chosen filter by drawing the view through a hardware layer whose paint carries a
 * color matrix.
 */
package browser.webkit;

import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.view.View;

/**
 * The "color_filter" setting: a colour filter drawn over the whole window.
 */
public class ColorType {
	public static final int NONE = 0;
	public static final int GRAY = 1;
	public static final int EYE_CARE = 2;
	public static final int INVERT = 3;

	public static void setColorType(View view, int type) {
		ColorMatrix matrix = new ColorMatrix();
		switch (type) {
			case GRAY:
				// Saturation 0 turns every color into its gray.
				matrix.setSaturation(0);
				break;
			case EYE_CARE:
				// less blue and a little less green: a warm tint
				matrix.setScale(1f, 0.92f, 0.72f, 1f);
				break;
			case INVERT:
				// Each color channel becomes 255 minus itself, so red 200 becomes 55, while alpha
				// stays unchanged.
				matrix.set(new float[]{
							   -1, 0, 0, 0, 255,
							   0, -1, 0, 0, 255,
							   0, 0, -1, 0, 255,
							   0, 0, 0, 1, 0});
				break;
			default:
				// NONE and any unknown value remove the layer, and with it any filter set before.
				view.setLayerType(View.LAYER_TYPE_NONE, null);
				return;
		}
		Paint paint = new Paint();
		paint.setColorFilter(new ColorMatrixColorFilter(matrix));
		// The layer is drawn through this paint, so its filter covers everything inside the view.
		view.setLayerType(View.LAYER_TYPE_HARDWARE, paint);
	}
}
