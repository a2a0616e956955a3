/*
 * Reads a boolean through the application context, so any Context works; def is returned for a key
 * never written.
 */
package moe.zendezo.content;

import android.content.Context;

/**
 * The download settings, kept in the app's private SharedPreferences file "download", one entry a
 * key.
 */
public class Settings {
    public static final String NAME = "download";

    public static boolean getAsBoolean(Context context, String key, boolean def) {
        return context.getApplicationContext().getSharedPreferences(NAME, Context.MODE_PRIVATE).getBoolean(key, def);
    }
}
