/*
 * Stores tasks and their pieces in SQLite and rebuilds them as Download objects with their
 * DownloadItem pieces attached, in index order. One instance per process, built on the application
 * context, is shared by every caller. insertNewItem and insertQueryItem insert a piece and read it
 * back to get its row id, which updateItem and updateProgress later match on. Deleting a task
 * removes its pieces first.
 */
package moe.zendezo.content;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import moe.zendezo.entity.Download;
import moe.zendezo.entity.DownloadItem;
import moe.zendezo.entity.Item;
import moe.zendezo.entity.RangeItem;
import utils.Md5Utils;

/**
 * The download tasks and their pieces, in the SQLite file "download": table task, a row a task
 * keyed by its did, and table item, a row a piece keyed by the did and its index.
 */
public class DownloadProvider extends SQLiteOpenHelper {
	/**
	 * Created lazily, under the class lock, in getInstance.
	 */
	private static DownloadProvider mProvider;

	private DownloadProvider(Context context) {
		super(context, "download", null, 1);
	}

	public static synchronized DownloadProvider getInstance(Context context) {
		if (mProvider == null) {
			// The application context is used, so the singleton holds no Activity.
			mProvider = new DownloadProvider(context.getApplicationContext());
		}
		return mProvider;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// did is UNIQUE, so SQLite refuses a second task with the same did; SQLiteDatabase.insert
		// then returns -1 instead of throwing.
		db.execSQL("CREATE TABLE task(_id INTEGER PRIMARY KEY, did TEXT UNIQUE NOT NULL, name TEXT, dir TEXT, thread INTEGER, state INTEGER, time INTEGER, header TEXT, contenttype TEXT, length INTEGER, original_name TEXT, md5 TEXT, url TEXT, m3u INTEGER, useseq INTEGER, resume INTEGER, type INTEGER, error TEXT)");
		// Pieces are tied to a task only by did; delete removes them itself.
		db.execSQL("CREATE TABLE item(_id INTEGER PRIMARY KEY, did TEXT NOT NULL, idx INTEGER, start INTEGER, end INTEGER, finished INTEGER DEFAULT 0, url TEXT, key TEXT, iv TEXT, duration REAL, discontinuity INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * Booleans are stored as 0 or 1 and read back with != 0.
	 */
	public void insert(String did, String name, String dir, int thread, int state, long time, String header, String contentType, long length, String originalName, String md5, String url, boolean m3u, boolean useSeq, boolean resume) {
		ContentValues values = new ContentValues();
		values.put("did", did);
		values.put("name", name);
		values.put("dir", dir);
		values.put("thread", thread);
		values.put("state", state);
		values.put("time", time);
		values.put("header", header);
		values.put("contenttype", contentType);
		values.put("length", length);
		values.put("original_name", originalName);
		values.put("md5", md5);
		values.put("url", url);
		values.put("m3u", m3u);
		values.put("useseq", useSeq);
		values.put("resume", resume);
		getWritableDatabase().insert("task", null, values);
	}

	/**
	 * Records a file saved outside the engine as a finished task.
	 */
	public void insert(String name, String dir) {
		// Uses a fresh random did, one thread, state 0 and an empty JSON header. The length is
		// taken from the file on disk, and there is no URL or MD5.
		insert(Md5Utils.md5(Md5Utils.uuid()), name, dir, 1, 0, System.currentTimeMillis(), "{}", null, new File(dir, name).length(), name, null, null, false, false, false);
	}

	public void insertItem(String did, int index, long start, long end) {
		// A range piece with no URL, key or IV.
		insertItem(did, null, index, start, end, null, null, 0, false);
	}

	public void insertItem(String did, String url, int index, long start, long end, String key, String iv, double duration, boolean discontinuity) {
		ContentValues values = new ContentValues();
		values.put("did", did);
		values.put("url", url);
		values.put("idx", index);
		values.put("start", start);
		values.put("end", end);
		values.put("key", key);
		values.put("iv", iv);
		values.put("duration", duration);
		values.put("discontinuity", discontinuity);
		getWritableDatabase().insert("item", null, values);
	}

	/**
	 * A new piece of the task whose did is tag; null when it can't be stored.
	 */
	public RangeItem insertNewItem(Object tag, int index, long start, long end) {
		insertItem((String) tag, index, start, end);
		// Reads the piece back by did and index to get its row id. If several rows share that
		// index, one of them is returned.
		List<Item> items = queryItems((String) tag, index);
		return items.isEmpty() ? null : (RangeItem) items.get(0);
	}

	/**
	 * Stores the single piece 0..end of the task whose did is tag, and gives its row id.
	 */
	public int insertQueryItem(Object tag, long end) {
		insertItem((String) tag, 0, 0, end);
		// The returned row id is what updateItem later matches; if no row comes back, get(0)
		// throws.
		return ((RangeItem) queryItems((String) tag, 0).get(0)).getId();
	}

	public void update(ContentValues values, String did) {
		getWritableDatabase().update("task", values, "did=?", new String[]{did});
	}

	public void updateItem(RangeItem item) {
		ContentValues values = new ContentValues();
		values.put("end", item.getEnd());
		values.put("finished", item.getFinished());
		// Only end and finished change, and the piece is found by its row id.
		getWritableDatabase().update("item", values, "_id=?", new String[]{String.valueOf(item.getId())});
	}

	public void updateProgress(Download download) {
		SQLiteDatabase db = getWritableDatabase();
		// All pieces are written in one transaction, so either every update commits or none does.
		db.beginTransaction();
		try {
			for (Item item : download.getItems()) {
				// A piece with id 0 has no row, so it is skipped.
				if (item instanceof RangeItem && ((RangeItem) item).getId() != 0) {
					updateItem((RangeItem) item);
				}
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	public void removeProcess(String did) {
		// Deletes only the pieces; the task row stays.
		getWritableDatabase().delete("item", "did=?", new String[]{did});
	}

	public void delete(String did) {
		removeProcess(did);
		getWritableDatabase().delete("task", "did=?", new String[]{did});
	}

	/**
	 * The did of the task that saves to name, or null.
	 */
	public String checkName(String name) {
		try (Cursor cursor = getReadableDatabase().query("task", new String[]{"did"}, "name=?", new String[]{name}, null, null, null)) {
			// If several tasks share the name, the first row found is used.
			return cursor.moveToFirst() ? cursor.getString(0) : null;
		}
	}

	public Download query(String did) {
		List<Download> list = query("did=?", new String[]{did});
		return list.isEmpty() ? null : list.get(0);
	}

	/**
	 * Every task, the newest first.
	 */
	public List<Download> queryAll() {
		return query(null, null);
	}

	private List<Download> query(String selection, String[] args) {
		ArrayList<Download> list = new ArrayList<>();
		// Newest first by time. The column order here must match the indices read in set below.
		try (Cursor c = getReadableDatabase().query("task", new String[]{"_id", "did", "name", "dir", "thread", "state", "time", "header", "contenttype", "length", "original_name", "md5", "url", "m3u", "useseq", "resume", "error"}, selection, args, null, null, "time desc")) {
			while (c.moveToNext()) {
				Download download = new Download(this);
				download.set(c.getInt(0), c.getString(1), c.getString(2), c.getString(3), c.getInt(4), c.getInt(5), c.getLong(6), c.getString(7), c.getString(8), c.getLong(9), c.getString(10), c.getString(11), c.getString(12), c.getInt(13) != 0, c.getInt(14) != 0, c.getInt(15) != 0, c.getString(16));
				// Each task costs one more query, for its pieces.
				download.getItems().addAll(queryItems(download.getDid(), -1));
				list.add(download);
			}
		}
		return list;
	}

	/**
	 * The pieces of a task in order, or only the one at index when it isn't -1.
	 */
	private List<Item> queryItems(String did, int index) {
		ArrayList<Item> list = new ArrayList<>();
		// All of a task's pieces, or the one at idx, sorted by idx.
		try (Cursor c = getReadableDatabase().query("item", new String[]{"_id", "idx", "start", "end", "finished", "url", "key", "iv"}, index == -1 ? "did=?" : "did=? and idx=?",
				index == -1 ? new String[]{did} : new String[]{did, String.valueOf(index)}, null, null, "idx")) {
			while (c.moveToNext()) {
				list.add(new DownloadItem().set(c.getInt(0), did, c.getInt(1), c.getLong(2), c.getLong(3), c.getLong(4), c.getString(5), c.getString(6), c.getString(7)));
			}
		}
		return list;
	}
}
