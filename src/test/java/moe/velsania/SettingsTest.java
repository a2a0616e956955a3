/*
 * Drives the static Settings API under Robolectric. put notifies registered listeners and writes
 * through BrowserProvider, so a new provider instance reads the stored value back. The Monkey
 * methods keep values under "script:name" keys, which can be listed and cleared one script at a
 * time.
 */
package moe.velsania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

import provider.BrowserProvider;
import provider.DataStore;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    @Test
    public void putReachesListenersAndOutlivesTheProvider() {
        ArrayList<String> heard = new ArrayList<>();
        Settings.OnChangedListener listener = heard::add;
        Settings.registerOnChangedListener(listener);
        Settings.put(null, "pullRefresh", false);
        // Listeners are only heard after the main looper runs, so it is idled before unregistering
        // and reading heard.
        shadowOf(Looper.getMainLooper()).idle();
        Settings.unregisterOnChangedListener(listener);
        assertEquals("pullRefresh", heard.get(0));
        assertFalse(Settings.getBoolean(null, "pullRefresh", true));

        // A new provider on the same files, as after a restart, still holds the value.
        BrowserProvider restarted = Robolectric.setupContentProvider(BrowserProvider.class);
        Cursor cursor = restarted.query(DataStore.Settings.CONTENT_URI, new String[]{DataStore.Settings.VALUE},
                DataStore.Settings.KEY + "=?", new String[]{"pullRefresh"}, null);
        assertTrue(cursor.moveToFirst());
        // The boolean is stored as the text "false" in the VALUE column.
        assertEquals("false", cursor.getString(0));
        cursor.close();
    }

    @Test
    public void scriptValuesAreListedAndClearedPerScript() {
        Settings.putMonkey("a:count", "1");
        Settings.putMonkey("a:name", "x");
        Settings.putMonkey("b:count", "2");
        assertEquals("1", Settings.getMonkey("a:count"));
        // queryMonkey lists only script a's names, each as a quoted string.
        assertTrue(Settings.queryMonkey("a").contains("\"count\""));
        assertTrue(Settings.queryMonkey("a").contains("\"name\""));
        Settings.clearMonkey("a");
        // An empty result is "[]", and clearing a leaves b's values untouched.
        assertEquals("[]", Settings.queryMonkey("a"));
        assertEquals("2", Settings.getMonkey("b:count"));
    }
}
