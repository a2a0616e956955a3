/*
 * Keeps one Task per task id in tasks; each Task drives a SegmentManager whose callbacks open
 * files, report progress and end the task through finish. The methods start, stop and finish are
 * synchronized on the service, so the map and the foreground state change together. Bound clients
 * act by task id through the Downloader.Stub binder. A playlist task that succeeds is stopped, its
 * piece files are merged, and only then is it finished. The merge and ffmpeg methods publish
 * percent done in progress, which getProgress reads.
 */
package moe.zendezo;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.math.BigInteger;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import moe.zendezo.content.DownloadProvider;
import moe.zendezo.core.segment.QuerySegmentManager;
import moe.zendezo.core.segment.Seg;
import moe.zendezo.core.segment.SegmentManager;
import moe.zendezo.entity.Download;
import moe.zendezo.entity.DownloadItem;
import moe.zendezo.entity.Item;
import moe.zendezo.entity.RangeItem;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import org.bytedeco.javacpp.Loader;
import utils.MLog;

/**
 * Runs the download tasks: each started task gets a SegmentManager (a QuerySegmentManager while
 * it has no pieces yet). A playlist's pieces go to files in its temp folder and are merged into
 * its file when all are done. Started with no action it starts the queued tasks; with
 * "moe.zendezo.updateurl" it restarts the task EXTRA_TITLE names on its new address.
 */
public class DownloadService extends Service {
	/**
	 * Running tasks by did. An entry exists only between start and stop or finish, and a did
	 * already present makes start do nothing.
	 */
	private final Map<String, Task> tasks = new HashMap<>();
	/**
	 * Percent done, from 0 to 100, of a merge or an FFmpeg run, keyed by did. The entry is removed
	 * when the run ends, and getProgress reports 0 for a missing entry.
	 */
	private final Map<String, Integer> progress = new HashMap<>();
	/**
	 * One client is shared by every task, by the key fetches in merge, and by QuerySegment through
	 * Task.getClient.
	 */
	private final OkHttpClient client = new OkHttpClient();
	private DownloadProvider provider;

	@Override
	public void onCreate() {
		super.onCreate();
		provider = DownloadProvider.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A foreground notification is posted on every start command, before any task is started.
		Notification.Builder builder = new Notification.Builder(this).setSmallIcon(android.R.drawable.stat_sys_download).setContentTitle(getString(R.string.download_manager));
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationManager nm = getSystemService(NotificationManager.class);
			nm.createNotificationChannel(new NotificationChannel("download", getString(R.string.download_manager), NotificationManager.IMPORTANCE_LOW));
			builder.setChannelId("download");
		}
		startForeground(1, builder.build());
		// For an address change the task is stopped first, because start skips a did still in
		// tasks. A new Task is then built from a fresh query of the row.
		if (intent != null && "moe.zendezo.updateurl".equals(intent.getAction())) {
			String did = intent.getStringExtra(Intent.EXTRA_TITLE);
			stop(did, 7);
			start(did);
		} else {
			// Without the action, every task in state 5 is started; start skips those already
			// running.
			for (Download download : provider.queryAll()) {
				if (download.getState() == 5) {
					start(download.getDid());
				}
			}
		}
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	/**
	 * Does nothing for an unknown did or for one already running, so repeated calls are harmless.
	 */
	private synchronized void start(String did) {
		Download download = provider.query(did);
		if (download == null || tasks.containsKey(did)) {
			return;
		}
		Task task = new Task(download);
		tasks.put(did, task);
		task.start();
	}

	/**
	 * Stops the task if it runs and gives it the state.
	 */
	private synchronized void stop(String did, int state) {
		// The task is removed before it is stopped, so a later finish from this Task's own
		// callbacks sees that it no longer owns the did and changes nothing.
		Task task = tasks.remove(did);
		if (task != null) {
			task.stop();
		}
		Download download = provider.query(did);
		// A task in state 0 keeps it, so pausing a finished task leaves it finished.
		if (download != null && download.getState() != 0) {
			download.setState(state);
		}
		// Once nothing runs, the service leaves the foreground and the notification is removed
		// with it.
		if (tasks.isEmpty()) {
			stopForeground(true);
		}
	}

	private synchronized void finish(Task task, int state) {
		// Acts only if this exact Task still owns the did. A Task that was already stopped, or
		// replaced by a restart, therefore can't overwrite the state of the Task that followed it.
		if (tasks.get(task.download.getDid()) == task) {
			tasks.remove(task.download.getDid());
			task.stop();
			task.download.setState(state);
		}
		if (tasks.isEmpty()) {
			stopForeground(true);
		}
	}

	/**
	 * Joins a playlist's pieces, in order and deciphered where they carry an AES-128 key, into
	 * its file, then removes the pieces.
	 */
	private void merge(Download download) throws Exception {
		download.setState(4);
		File dir = new File(download.getTempPath());
		// Key bytes by key URL, so a key shared by many pieces is fetched once per merge.
		Map<String, byte[]> keys = new HashMap<>();
		int count = download.getItems().size(), i = 0;
		// The final file is written from the start. Pieces are appended in getItems order, which
		// queryItems sorts by index.
		try (OutputStream out = new FileOutputStream(download.getFinallyPath())) {
			for (Item item : download.getItems()) {
				DownloadItem piece = (DownloadItem) item;
				// Each piece file is named by its index inside the temp folder, the same name
				// getFileChannel gives it.
				InputStream in = new FileInputStream(new File(dir, String.valueOf(piece.getIndex())));
				// A piece is written at its offset in its source.
				in.skip(piece.getStart());
				if (piece.getKey() != null) {
					if (!keys.containsKey(piece.getKey())) {
						try (Response response = client.newCall(new Request.Builder().url(piece.getKey()).build()).execute()) {
							keys.put(piece.getKey(), response.body().bytes());
						}
					}
					byte[] iv = new byte[16];
					// The IV comes from the piece's hex string with any leading 0x dropped, or
					// from its index when it has none. BigInteger.toByteArray is big-endian, and
					// its result may be shorter than 16 bytes or carry one extra sign byte.
					byte[] given = piece.getIv() != null ? new BigInteger(piece.getIv().replaceFirst("(?i)^0x", ""), 16).toByteArray() : BigInteger.valueOf(piece.getIndex()).toByteArray();
					// Right-aligns the last 16 bytes into iv and leaves the front zero. Index 3
					// gives the one-byte array [3], which is copied to iv[15]. A 17-byte array
					// with a sign byte loses its first byte and fills iv[0..15].
					System.arraycopy(given, Math.max(0, given.length - 16), iv, Math.max(0, 16 - given.length), Math.min(16, given.length));
					// Each piece is its own CBC stream, so its padding is stripped at the piece's
					// end.
					Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
					cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(keys.get(piece.getKey()), "AES"), new IvParameterSpec(iv));
					in = new CipherInputStream(in, cipher);
				}
				byte[] buffer = new byte[64 * 1024];
				int len;
				while ((len = in.read(buffer)) != -1) {
					out.write(buffer, 0, len);
				}
				in.close();
				// Percent of pieces joined: the 3rd of 8 gives 3*100/8 = 37.
				progress.put(download.getDid(), ++i * 100 / count);
			}
		}
		// Reached only after every piece was written and the output was closed; an exception above
		// skips this, so the pieces stay on disk.
		download.deleteM3u8Tmp(false);
		// The recorded length is taken from the merged file on disk.
		download.updateLength(new File(download.getFinallyPath()).length());
		progress.remove(download.getDid());
	}

	/**
	 * Copies the streams of a task's file, not re-encoded, into a .mp4 beside it with FFmpeg,
	 * keeping the percent done (FFmpeg's time against the input's duration) as its progress, and
	 * has the task name the .mp4. Fails with FFmpeg's last line.
	 */
	private void ffmpeg(Download download) throws Exception {
		// Only a trailing .m3u8 is cut, so "a.m3u8" gives "a.mp4" and "a.ts" gives "a.ts.mp4".
		String name = download.getName().replaceFirst("\\.m3u8$", "") + ".mp4";
		File out = new File(new File(download.getFinallyPath()).getParent(), name);
		// Loader.load gives the path of the bundled ffmpeg program. The -y flag overwrites an
		// existing .mp4, and -nostdin keeps FFmpeg from reading input. Stderr is merged into
		// stdout so one reader sees the progress lines.
		Process process = new ProcessBuilder(Loader.load(org.bytedeco.ffmpeg.ffmpeg.class), "-nostdin", "-y", "-i", download.getFinallyPath(), "-c", "copy", out.getPath()).redirectErrorStream(true).start();
		// FFmpeg ends its progress lines with \r, so both \r and \n split tokens; otherwise the
		// time= updates would not be split into separate lines.
		Scanner scanner = new Scanner(process.getInputStream()).useDelimiter("[\r\n]+");
		// Matches the input's Duration header and each time= update, captured as hours, minutes
		// and seconds.
		Pattern time = Pattern.compile("(Duration: |time=)(\\d+):(\\d+):([\\d.]+)");
		double duration = 0;
		String line = null;
		// The output is read to its end before waitFor, so the process never blocks on a full
		// pipe.
		while (scanner.hasNext()) {
			Matcher m = time.matcher(line = scanner.next());
			if (m.find()) {
				// 00:01:30.50 gives 0*3600 + 1*60 + 30.5 = 90.5 seconds.
				double seconds = Integer.parseInt(m.group(2)) * 3600 + Integer.parseInt(m.group(3)) * 60 + Double.parseDouble(m.group(4));
				// Time updates that come before a Duration is known, or while it is 0, are
				// ignored, so nothing is divided by zero.
				if (m.group(1).startsWith("D")) {
					duration = seconds;
				} else if (duration > 0) {
					// A time of 45 seconds out of 90.5 gives (int)(4500/90.5) = 49 percent.
					progress.put(download.getDid(), (int) (seconds * 100 / duration));
				}
			}
		}
		if (process.waitFor() != 0) {
			throw new IOException(line);
		}
		// Only the name column changes; the input file is not removed here.
		ContentValues values = new ContentValues();
		values.put("name", name);
		provider.update(values, download.getDid());
		download.updateLength(out.length());
	}

	/**
	 * Calls from bound clients, all keyed by did; each one delegates to the service's synchronized
	 * start and stop.
	 */
	private final Downloader.Stub binder = new Downloader.Stub() {
		@Override
		public void start(String did) {
			DownloadService.this.start(did);
		}

		@Override
		public void pause(String did) {
			// Unlike forcePause, this keeps the pieces' finished counts.
			stop(did, 7);
		}

		/**
		 * Pauses a task that can't resume: its pieces start again next time.
		 */
		@Override
		public void forcePause(String did) {
			stop(did, 7);
			Download download = provider.query(did);
			// Every piece's finished count goes to 0, and updateProgress saves them all in one
			// transaction.
			for (Item item : download.getItems()) {
				((RangeItem) item).setFinished(0);
			}
			provider.updateProgress(download);
		}

		@Override
		public void delete(String did) {
			// Stopping first closes the task's open files before its rows are deleted; the files
			// on disk are not touched here.
			stop(did, 7);
			provider.delete(did);
		}

		@Override
		public void reDownload(String did) {
			// State 5 is set unless the task is in state 0, and all its pieces are deleted. Start
			// then finds no items and probes the URL again with a QuerySegmentManager.
			stop(did, 5);
			provider.removeProcess(did);
			DownloadService.this.start(did);
		}

		@Override
		public void update(String did, String url) {
			stop(did, 7);
			provider.query(did).setUrl(url);
			DownloadService.this.start(did);
		}

		@Override
		public void rename(String did, String oldPath, String newPath, String newName) {
			// The row's name changes only when the move succeeds; renameTo reports failure as
			// false instead of throwing.
			if (new File(oldPath).renameTo(new File(newPath))) {
				Download download = provider.query(did);
				download.setName(newName);
				ContentValues values = new ContentValues();
				values.put("name", newName);
				provider.update(values, did);
			}
		}

		@Override
		public void merge(String did) {
			final Download download = provider.query(did);
			// Runs off the binder thread. Success sets state 0; any failure records the exception
			// text and sets state 1.
			new Thread() {
				@Override
				public void run() {
					try {
						DownloadService.this.merge(download);
						download.setState(0);
					} catch (Exception e) {
						MLog.log(e);
						download.setError(e.toString());
						download.setState(1);
					}
				}
			}.start();
		}

		/**
		 * Transcodes the task's file to .mp4 on a thread of its own, in state 9 meanwhile.
		 */
		@Override
		public void ffmpeg(String did) {
			final Download download = provider.query(did);
			download.setState(9);
			new Thread() {
				@Override
				public void run() {
					try {
						DownloadService.this.ffmpeg(download);
						download.setState(0);
					} catch (Exception e) {
						MLog.log(e);
						// For a failed run, the message is FFmpeg's last output line.
						download.setError(e.getMessage());
						download.setState(1);
					}
					// Removed on both outcomes, so getProgress goes back to 0.
					progress.remove(download.getDid());
				}
			}.start();
		}

		@Override
		public String getDetail(String did) {
			Task task = tasks.get(did);
			// A running task shows its live Download and SegmentManager; otherwise the stored row
			// is shown.
			return task != null ? task.download + "\n" + task.manager : provider.query(did).toString();
		}

		@Override
		public int getProgress(String did) {
			Integer value = progress.get(did);
			return value == null ? 0 : value;
		}

		@Override
		public void playAll() {
			for (Download download : provider.queryAll()) {
				// Starts every task that is not in state 0; start skips the running ones.
				if (download.getState() != 0) {
					DownloadService.this.start(download.getDid());
				}
			}
		}

		@Override
		public void pauseAll() {
			// Iterates over a copy because stop removes entries from tasks.
			for (String did : new ArrayList<>(tasks.keySet())) {
				stop(did, 7);
			}
		}

		@Override
		public boolean isRunning() {
			return true;
		}
	};

	/**
	 * One running task and the files its pieces are written to.
	 */
	private class Task implements QuerySegmentManager.Callback {
		private Download download;
		private SegmentManager manager;
		/**
		 * Open files by key: a playlist piece's index, or -1 for the single file of a plain task.
		 */
		private final Map<Integer, RandomAccessFile> files = new HashMap<>();
		/**
		 * Time of the last progress save, which limits saves to one a second.
		 */
		private long lastSaveTime;

		Task(Download download) {
			this.download = download;
		}

		void start() {
			// A task with no stored pieces first runs a QuerySegmentManager, which may later call
			// onReloadTask once pieces exist.
			manager = download.getItems().isEmpty() ? new QuerySegmentManager(download, this) : new SegmentManager(download, this);
			manager.start();
		}

		/**
		 * Stops the segments, saves their progress and quits the manager before closing every
		 * file. Errors while closing are ignored. The map is cleared, so a later getFileChannel
		 * opens the files again.
		 */
		synchronized void stop() {
			manager.stopTask();
			manager.onUpdateProgress();
			manager.quitSafely();
			for (RandomAccessFile file : files.values()) {
				try {
					file.close();
				} catch (IOException e) {
				}
			}
			files.clear();
		}

		@Override
		public synchronized FileChannel getFileChannel(RangeItem item) throws IOException {
			// A plain task writes every piece into the one file at getPath. A playlist gives each
			// piece its own file in the temp folder, named by its index.
			int key = download.isM3u() ? item.getIndex() : -1;
			RandomAccessFile file = files.get(key);
			if (file == null) {
				File path = download.isM3u() ? new File(download.getTempPath(), String.valueOf(key)) : new File(download.getPath());
				// The folders are created first; rw mode creates the file but not its parents.
				path.getParentFile().mkdirs();
				file = new RandomAccessFile(path, "rw");
				files.put(key, file);
			}
			return file.getChannel();
		}

		@Override
		public synchronized void onProgressChanged(Seg segment) {
			// Progress is saved at most once per second, however often the segments report.
			if (System.currentTimeMillis() - lastSaveTime > 1000) {
				lastSaveTime = System.currentTimeMillis();
				manager.onUpdateProgress();
			}
		}

		@Override
		public void onError(Throwable tr) {
			// finish ignores this call if the Task was already stopped or replaced.
			finish(this, 1);
		}

		@Override
		public void onSuccess() {
			// Progress is saved under the Task's lock, the same lock that onProgressChanged and
			// stop hold.
			synchronized (this) {
				manager.onUpdateProgress();
			}
			try {
				if (download.isM3u()) {
					// The files are closed before merge reads them back.
					stop();
					merge(download);
				}
				// State 0 is set only after merge returns; any failure keeps the error text and
				// sets state 1.
				finish(this, 0);
			} catch (Exception e) {
				MLog.log(e);
				download.setError(e.toString());
				finish(this, 1);
			}
		}

		@Override
		public OkHttpClient getClient() {
			return client;
		}

		/**
		 * The probe has written the task's pieces: run them.
		 */
		@Override
		public void onReloadTask() {
			stop();
			// The row is reloaded so the new pieces are in getItems, and start then picks a
			// SegmentManager.
			download = provider.query(download.getDid());
			start();
		}
	}
}
