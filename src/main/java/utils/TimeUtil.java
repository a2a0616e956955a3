/*
 * Formats epoch milliseconds as local date and time, with a new formatter for each call.
 */
package utils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class TimeUtil {
    public static String format(long time) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(time));
    }
}
