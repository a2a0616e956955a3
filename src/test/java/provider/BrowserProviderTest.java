/*
 * Exercises BrowserProvider under Robolectric through the application's ContentResolver, using the
 * CONTENT_URI constants from DataStore. roundTrip inserts a row keyed "k", reads it back, updates
 * it, deletes it and checks that the table is left empty. It is run once for each of the four
 * URIs. The other tests check that a failed update leaves no transaction open on that table's
 * database, and that inserting a Settings key twice keeps a single row.
 */
package provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BrowserProviderTest {
    private final ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();

    /** Inserts a row, reads it back, updates and deletes it, in the table's own database file. */
    private void roundTrip(Uri uri, String key, String value, String column) {
        ContentValues cv = new ContentValues();
        cv.put(key, "k");
        cv.put(column, value);
        cr.insert(uri, cv);
        Cursor cursor = cr.query(uri, new String[]{column}, key + "=?", new String[]{"k"}, null);
        assertTrue(cursor.moveToFirst());
        assertEquals(value, cursor.getString(0));
        cursor.close();
        cv.clear();
        cv.put(column, "changed");
        // The update must report exactly one changed row.
        assertEquals(1, cr.update(uri, cv, key + "=?", new String[]{"k"}));
        cursor = cr.query(uri, new String[]{column}, key + "=?", new String[]{"k"}, null);
        assertTrue(cursor.moveToFirst());
        assertEquals("changed", cursor.getString(0));
        cursor.close();
        assertEquals(1, cr.delete(uri, key + "=?", new String[]{"k"}));
        // Queries with no selection, so the table must have been empty before the insert as well.
        cursor = cr.query(uri, null, null, null, null);
        assertFalse(cursor.moveToFirst());
        cursor.close();
    }

    @Test
    public void rowsRoundTripInEachDatabase() {
        roundTrip(DataStore.Bookmarks.CONTENT_URI, DataStore.Bookmarks.URL, "a bookmark", DataStore.Bookmarks.TITLE);
        roundTrip(DataStore.JavaScript.CONTENT_URI, DataStore.JavaScript.JS, "a snippet", DataStore.JavaScript.NAME);
        roundTrip(DataStore.ADONLINE.CONTENT_URI, DataStore.ADONLINE.URL, "a list", DataStore.ADONLINE.TITLE);
        roundTrip(DataStore.Settings.CONTENT_URI, DataStore.Settings.KEY, "true", DataStore.Settings.VALUE);
    }

    @Test
    public void aFailedUpdateLeavesNoTransactionOpen() {
        ContentValues cv = new ContentValues();
        // An unknown column makes SQLite throw from the update.
        cv.put("no_such_column", 1);
        try {
            cr.update(DataStore.Bookmarks.CONTENT_URI, cv, null, null);
            fail();
        } catch (SQLiteException expected) {
        }
        BrowserProvider provider = (BrowserProvider) cr.acquireContentProviderClient(DataStore.Bookmarks.CONTENT_URI).getLocalContentProvider();
        // getSql gives the database behind the table. A transaction left open by the thrown update
        // would wrap every later statement on it.
        assertFalse(provider.getSql(DataStore.Bookmarks.TABLE_NAME).inTransaction());
    }

    @Test
    public void insertReplacesTheRowWithTheSameUniqueKey() {
        ContentValues cv = new ContentValues();
        cv.put(DataStore.Settings.KEY, "homepage");
        cv.put(DataStore.Settings.VALUE, "moe:home");
        cr.insert(DataStore.Settings.CONTENT_URI, cv);
        cv.put(DataStore.Settings.VALUE, "about:blank");
        cr.insert(DataStore.Settings.CONTENT_URI, cv);
        Cursor cursor = cr.query(DataStore.Settings.CONTENT_URI, new String[]{DataStore.Settings.VALUE}, null, null, null);
        // The second insert with the same key replaces the row instead of adding one or failing.
        assertEquals(1, cursor.getCount());
        cursor.moveToFirst();
        // The replacing row holds the newer value.
        assertEquals("about:blank", cursor.getString(0));
        cursor.close();
    }
}
