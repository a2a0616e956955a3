/*
 * Stores one login per host in the application context's preferences, through one shared instance
 * created on first use. savePassword writes the account and password as a two-element JSON array
 * under the URL's host. getPassword reads that array back and turns a missing or unreadable entry
 * into null.
 */
package moe.velsania;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * One saved login per site, keyed by the host of the page URL. Kept in the private preferences
 * file "password" as a JSON array [account, password].
 */
public class Password {
    private static Password sInstance;
    private SharedPreferences mPreferences;

    private Password(Context context) {
        // The application context is kept rather than the caller's, so the shared instance does
        // not hold the first activity that asked.
        mPreferences = context.getApplicationContext().getSharedPreferences("password", Context.MODE_PRIVATE);
    }

    public static Password getInstance(Context context) {
        if (sInstance == null) {
            synchronized (Password.class) {
                if (sInstance == null) {
                    sInstance = new Password(context);
                }
            }
        }
        return sInstance;
    }

    /**
     * Replaces any login saved for the same host.
     */
    public void savePassword(String url, String account, String password) {
        mPreferences.edit().putString(Uri.parse(url).getHost(), new JSONArray().put(account).put(password).toString()).apply();
    }

    /**
     * Returns {account, password} saved for the host of url, or null when there is none.
     */
    public String[] getPassword(String url) {
        String saved = mPreferences.getString(Uri.parse(url).getHost(), null);
        if (saved == null) {
            return null;
        }
        try {
            JSONArray array = new JSONArray(saved);
            // A stored array with fewer than two entries makes getString throw JSONException,
            // which gives null like any unreadable entry.
            return new String[]{array.getString(0), array.getString(1)};
        } catch (JSONException e) {
            return null;
        }
    }
}
