/*
 * Static helpers for matching the status bar to a web page. draw samples one pixel from the page's
 * top row, and isLight judges whether that colour is bright. setStatusBarLight turns the
 * light-status-bar flag on or off through addFlags and clearFlags, which change only the given
 * bits of the decor view's system UI visibility.
 */
package browser.webkit;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.webkit.WebView;

/**
 * The page's colour under the status bar, and the system UI flags that go with it.
 */
public class StatusColor {

	public static void addFlags(View decor, int flags) {
		decor.setSystemUiVisibility(decor.getSystemUiVisibility() | flags);
	}

	public static void clearFlags(View decor, int flags) {
		decor.setSystemUiVisibility(decor.getSystemUiVisibility() & ~flags);
	}

	/**
	 * Dark status bar icons on a light colour, light icons on a dark one.
	 */
	public static void setStatusBarLight(View decor, boolean light) {
		if (light)
			addFlags(decor, View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
		else
			clearFlags(decor, View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
	}

	public static boolean isLight(int color) {
		// Weighted brightness whose weights add up to 1000, so 186000 means 186 on the 0–255
		// scale: white gives 255000 and counts as light, a grey of 128 gives 128000 and does not.
		return Color.red(color) * 299 + Color.green(color) * 587 + Color.blue(color) * 114 >= 186000;
	}

	/**
	 * Samples the page's colour in the middle of the view's top row. The page is only sampled at
	 * its top: when top is false and the page is scrolled down, or when nothing is drawn there yet,
	 * color is returned unchanged.
	 */
	public static int draw(WebView view, int color, boolean top) {
		if (!top && view.getScrollY() > 0)
			return color;
		Bitmap bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		// Shifts the canvas so the pixel in the horizontal middle of the visible top row lands on
		// the bitmap's only pixel; in a 1080-wide view scrolled to (0, 0) that is x 540, y 0.
		canvas.translate(-view.getScrollX() - view.getWidth() / 2, -view.getScrollY());
		view.draw(canvas);
		int pixel = bitmap.getPixel(0, 0);
		bitmap.recycle();
		if (Color.alpha(pixel) == 0)
			return color;
		// Alpha is forced to full, so the result is always an opaque colour.
		return pixel | 0xff000000;
	}
}
