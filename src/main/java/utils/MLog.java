/*
 * Writes to the Android log under one tag: messages at debug level, throwables at error level with
 * their full stack trace.
 */
package utils;

import android.util.Log;

public class MLog {
    private static final String TAG = "moe.browser";

    public static void log(String msg) {
        Log.d(TAG, String.valueOf(msg));
    }

    public static void log(Throwable e) {
        Log.e(TAG, Log.getStackTraceString(e));
    }
}
