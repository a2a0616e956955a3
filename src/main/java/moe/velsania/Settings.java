/*
 * Keeps a process-wide copy of the provider's settings table in a concurrent map, so reads never
 * query the provider. resolver() loads the copy and registers a change observer the first time it
 * runs for the current Application, and every public method calls it first. Writes update the copy
 * at once and then the provider. The provider's notification carries key and value as query
 * parameters of the URI; it updates the copy in each registered process and tells the listeners.
 */
package moe.velsania;

import android.app.ActivityThread;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import provider.DataStore;

/**
 * The app's key/value settings, kept in the provider's settings table and read from a cache of it,
 * which the provider's change notifications keep up to date. Listeners hear each changed key on
 * the main thread.
 */
public class Settings {
    public interface OnChangedListener {
        void onChanged(String key);
    }

    /**
     * A key with no value is absent, because cache removes it on null, so getters treat missing
     * and null alike and fall back to their defaults.
     */
    private static final Map<String, String> values = new ConcurrentHashMap<>();
    /**
     * The observer iterates over a snapshot of this list, so a listener may unregister itself
     * inside onChanged.
     */
    private static final ArrayList<OnChangedListener> listeners = new ArrayList<>();
    /**
     * The Application the cache was loaded for; a different current Application makes resolver
     * clear and reload the copy.
     */
    private static Application application;

    /**
     * synchronized so two threads cannot both load the cache and each register an observer.
     */
    private static synchronized ContentResolver resolver() {
        Application app = ActivityThread.currentApplication();
        if (application != app) {
            application = app;
            values.clear();
            ContentResolver cr = app.getContentResolver();
            Cursor cursor = cr.query(DataStore.Settings.CONTENT_URI, new String[]{DataStore.Settings.KEY, DataStore.Settings.VALUE}, null, null, null);
            while (cursor.moveToNext()) {
                cache(cursor.getString(0), cursor.getString(1));
            }
            cursor.close();
            // Descendant URIs are observed (true), since each notification names the changed row
            // by query parameters on the content URI. A notification with no value parameter drops
            // the key from the cache.
            cr.registerContentObserver(DataStore.Settings.CONTENT_URI, true, new ContentObserver(new Handler(Looper.getMainLooper())) {
                @Override
                public void onChange(boolean selfChange, Uri uri) {
                    String key = uri.getQueryParameter(DataStore.Settings.KEY);
                    // A notification without a key parameter is ignored and no listener hears of
                    // it.
                    if (key == null) return;
                    cache(key, uri.getQueryParameter(DataStore.Settings.VALUE));
                    for (OnChangedListener listener : new ArrayList<>(listeners)) {
                        listener.onChanged(key);
                    }
                }
            });
        }
        return application.getContentResolver();
    }

    private static void cache(String key, String value) {
        if (value == null) values.remove(key);
        else values.put(key, value);
    }

    public static void registerOnChangedListener(OnChangedListener listener) {
        listeners.add(listener);
    }

    public static void unregisterOnChangedListener(OnChangedListener listener) {
        listeners.remove(listener);
    }

    /**
     * The value comes from the cache loaded by resolver(). For example, a stored "true" under
     * "cache_infinite" returns "true", and a missing key returns defaultValue.
     */
    public static String getString(ContentResolver cr, String key, String defaultValue) {
        resolver();
        String value = values.get(key);
        return value == null ? defaultValue : value;
    }

    public static String getString(String key) {
        return getString(null, key, null);
    }

    public static boolean getBoolean(ContentResolver cr, String key, boolean defaultValue) {
        String value = getString(cr, key, null);
        // Boolean.parseBoolean is true only for "true", in any case, so any other stored text
        // reads as false rather than as the default.
        return value == null ? defaultValue : Boolean.parseBoolean(value);
    }

    public static boolean getBoolean(String key) {
        return getBoolean(null, key, false);
    }

    public static boolean getBoolean(String key, boolean defaultValue) {
        return getBoolean(null, key, defaultValue);
    }

    public static int getInt(ContentResolver cr, String key, int defaultValue) {
        String value = getString(cr, key, null);
        // Stored text that is not an integer throws NumberFormatException instead of giving the
        // default.
        return value == null ? defaultValue : Integer.parseInt(value);
    }

    public static void put(String key, String value) {
        ContentResolver cr = resolver();
        // The cache is set before the insert so that a read right after put already sees the new
        // value; listeners hear of it only through the provider's notification.
        cache(key, value);
        ContentValues cv = new ContentValues();
        cv.put(DataStore.Settings.KEY, key);
        cv.put(DataStore.Settings.VALUE, value);
        cr.insert(DataStore.Settings.CONTENT_URI, cv);
    }

    public static void put(ContentResolver cr, String key, boolean value) {
        put(key, String.valueOf(value));
    }

    public static Cursor queryAll() {
        return resolver().query(DataStore.Settings.CONTENT_URI, new String[]{DataStore.Settings.KEY, DataStore.Settings.VALUE}, null, null, null);
    }

    /**
     * A userscript's values are settings keyed "scriptId:name"; a null value removes the name.
     */
    public static void putMonkey(String key, String value) {
        if (value != null) {
            put(key, value);
            return;
        }
        ContentResolver cr = resolver();
        // A delete goes straight to the table, so the cache entry is removed here by hand.
        values.remove(key);
        cr.delete(DataStore.Settings.CONTENT_URI, DataStore.Settings.KEY + "=?", new String[]{key});
    }

    public static String getMonkey(String key) {
        return getString(key);
    }

    /**
     * The names of the values that script id holds, as a JSON array.
     */
    public static String queryMonkey(String id) {
        resolver();
        JSONArray names = new JSONArray();
        // Script "s1" holding "s1:volume" and "s1:theme" gives ["volume","theme"], in the map's
        // order. "s10:x" does not match, because the colon is part of the prefix.
        for (String key : values.keySet()) {
            if (key.startsWith(id + ":")) names.put(key.substring(id.length() + 1));
        }
        return names.toString();
    }

    public static void clearMonkey(String id) {
        ContentResolver cr = resolver();
        // Both the cache and the table drop every key that starts with "id:". For id "s1", "s1:a"
        // and "s1:b" go and "s10:a" stays.
        values.keySet().removeIf(key -> key.startsWith(id + ":"));
        cr.delete(DataStore.Settings.CONTENT_URI, DataStore.Settings.KEY + " like ?", new String[]{id + ":%"});
    }
}
