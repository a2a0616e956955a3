/*
 * Fetches a subscribed filter list over HTTP, inside a Promise, using the app's OkHttp helper. It
 * writes the text to a local file, reads the version from the list's "! Version:" line, and stores
 * that version and the current time in the DataStore.ADONLINE row whose URL matches. A single
 * instance is shared through getInstance and holds only the application context.
 */
package adblock;

import android.content.ContentValues;
import android.content.Context;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import moe.app.Promise;
import okhttp3.Request;
import okhttp3.Response;
import provider.DataStore;
import utils.MLog;
import utils.OkHttp;

/**
 * Downloads subscribed filter lists.
 */
public class AdBlockOnlineLoader {
	/**
	 * With MULTILINE, '^' and '$' match at every line, so the header is found anywhere in the
	 * text; the line "! Version: 5" gives "5".
	 */
	private static final Pattern VERSION = Pattern.compile("^!\\s*Version:\\s*(.*)$", Pattern.MULTILINE);
	private static AdBlockOnlineLoader mLoader;
	private final Context mContext;

	private AdBlockOnlineLoader(Context context) {
		mContext = context.getApplicationContext();
	}

	public static synchronized AdBlockOnlineLoader getInstance(Context context) {
		if (mLoader == null) {
			mLoader = new AdBlockOnlineLoader(context);
		}
		return mLoader;
	}

	/**
	 * Saves the list at url to path and notes its version and the time in its DataStore.ADONLINE
	 * row. Gives {url, path, version} when it is saved, else {url}.
	 */
	public Promise<String[]> load(final String url, final String path) {
		return Promise.supply(() -> {
			try (Response response = OkHttp.execute(new Request.Builder().url(url).build())) {
				// A failed HTTP status leaves both the file and the row untouched.
				if (!response.isSuccessful()) {
					return new String[]{url};
				}
				String list = response.body().string();
				try (FileOutputStream out = new FileOutputStream(path)) {
					// getBytes uses the platform's default charset, which is UTF-8 on Android.
					out.write(list.getBytes());
				}
				Matcher matcher = VERSION.matcher(list);
				// A list without a version line stores "", which overwrites any version stored
				// before.
				String version = matcher.find() ? matcher.group(1).trim() : "";
				ContentValues cv = new ContentValues();
				cv.put(DataStore.ADONLINE.VERSION, version);
				cv.put(DataStore.ADONLINE.UPDATED_TIME, System.currentTimeMillis());
				// Rows are matched by URL; when no row has it, the file is still written but
				// nothing in the database changes.
				mContext.getContentResolver().update(DataStore.ADONLINE.CONTENT_URI, cv, DataStore.ADONLINE.URL + "=?", new String[]{url});
				return new String[]{url, path, version};
			} catch (IOException e) {
				// Network and file errors both give {url}, so callers tell success by the array's
				// length.
				MLog.log(e);
				return new String[]{url};
			}
		});
	}
}
