/*
 * Reads theme colors from a context.
 */
package browser.utils;

import android.content.Context;
import android.content.res.TypedArray;

public class ContextUtils {
    /**
     * The color the context's theme gives the attribute, e.g. android.R.attr.textColorPrimary.
     * A color state list gives its default color.
     */
    public static int getAttrColor(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        int value = a.getColor(0, 0);
        // Recycling hands the array back for reuse, so the value is read before this call.
        a.recycle();
        return value;
    }
}
