/*
 * Renders a byte count as Bytes, KB, MB or GB, dividing by 1024 until the value drops below 1024,
 * with GB as the largest unit.
 */
package utils;

import android.content.Context;

public class FlowUtil {
    public static String format(Context context, long size) {
        return getSize(size);
    }

    public static String getSize(long size) {
        if (size < 1024) {
            return StringUtils.concat(size, "Bytes");
        }
        float kb = ((float) size) / 1024;
        if (kb < 1024) {
            return StringUtils.concat(format(kb), "KB");
        }
        float mb = kb / 1024;
        if (mb < 1024) {
            return StringUtils.concat(format(mb), "MB");
        }
        float gb = mb / 1024;
        return StringUtils.concat(format(gb), "GB");
    }

    public static String format(float f) {
        // Adding 0.005 and then cutting after two decimals rounds half up: 1536 bytes gives 1.5,
        // then "1.505", then "1.50".
        String s = String.valueOf(f + 0.005);
        int dot = s.indexOf(".");
        if (dot == -1) {
            return s;
        }
        if ((dot + 3) >= s.length()) {
            return s;
        }
        return s.substring(0, dot + 3);
    }
}
