/*
 * Downloads one byte range of a file over HTTP on its own thread and records progress in the
 * shared DownloadItem. The constructor parses the download's header JSON. run() opens a connection
 * and requests the range from start+finished to end, then branches on the status code: 200 streams
 * the body in order, 206 writes through a memory-mapped region, and redirects and some 4xx codes
 * re-enter run() with a changed URL or header set. Results go to the Callback as success or one of
 * three error kinds, and cancel() sets a flag that the read loops check between chunks.
 */
package moe.zendezo.core;

import android.os.Message;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URI;
import java.net.URL;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;
import java.util.Iterator;

import javax.net.ssl.HttpsURLConnection;

import moe.zendezo.entity.Download;
import moe.zendezo.entity.DownloadItem;
import moe.zendezo.util.SslSocketUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class DownloadThread extends Thread {

	private Download download;
	private DownloadItem di;
	private Message msg;
	/**
	 * Volatile so that a cancel() call from another thread is seen by the read loops in run().
	 */
	private volatile boolean cancel;
	private Callback callback;
	private JSONObject header;
	private String referer;
	private String origin;
	/**
	 * Not reset between the nested run() calls, so it counts every redirect hop taken by this
	 * thread.
	 */
	private int redirects;

	private static final int MAX_REDIRECTS = 20;

	public DownloadThread(Download download, DownloadItem di, Callback callback, Message msg) {
		this.di = di;
		this.download = download;
		this.msg = msg;
		this.callback = callback;
		this.setPriority(Thread.MAX_PRIORITY);
		String headerJson = download.getHeader();
		try {
			if (headerJson != null) {
				this.header = new JSONObject(headerJson);
			}
			else {
				this.header = new JSONObject();
			}
			// For isM3u downloads Referer and Origin are held aside, not sent at first; the
			// 403/404/471/474 branch adds them back one at a time on retry.
			if (download.isM3u()) {
				referer = (String) this.header.remove("Referer");
				origin = (String) this.header.remove("Origin");
			}
		}
		catch (JSONException e) {
		}
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("线程索引：").append(di.getIndex()).append('\n');
		builder.append("start：").append(di.getStart()).append('\n');
		builder.append("finished：").append(di.getFinished()).append('\n');
		builder.append("end：").append(di.getEnd()).append('\n');
		return builder.toString();
	}

	@Override
	public void run() {
		HttpURLConnection conn = null;
		RandomAccessFile raf = null;
		FileChannel fileChannel = null;
		ReadableByteChannel readableByteChannel = null;
		MappedByteBuffer mappedByteBuffer = null;
		try {
			String filePath = download.getPath();
			File temp = new File(filePath);
			File parentDir = temp.getParentFile();
			if (!parentDir.exists()) {
				parentDir.mkdirs();
			}
			if (download.isM3u()) {
				// Each segment gets its own file named name.index inside a tmp folder beside the
				// target path.
				filePath = download.getName() + "." + di.getIndex();
				temp = new File(new File(parentDir, "tmp"), filePath);
			}
			// The "rwd" mode writes file content to the device synchronously on each update.
			raf = new RandomAccessFile(temp, "rwd");
			// The item's URL wins over the download URL because redirects store the resolved
			// location into the item before run() is re-entered.
			String url = (di.getUrl() != null ? di.getUrl() : download.getUrl());
			conn = (HttpURLConnection) new URL(url).openConnection();
			if (conn instanceof HttpsURLConnection) {
				((HttpsURLConnection) conn).setSSLSocketFactory(SslSocketUtils.getSSLSocketFactory());
			}
			// Redirects are followed by hand below so the headers are sent again and the hop count
			// stays bounded.
			conn.setInstanceFollowRedirects(false);
			conn.setUseCaches(false);
			conn.setConnectTimeout(60000);
			conn.setReadTimeout(30000);
			if (header != null) {
				for (Iterator<String> iter = header.keys(); iter.hasNext(); ) {
					String key = iter.next();
					String value = header.getString(key);
					if (TextUtils.isEmpty(value)) {
						continue;
					}
					conn.setRequestProperty(key, value);
					if ("Referer".equals(key)) {
						conn.setRequestProperty("Origin", value);
					}
				}
			}
			conn.setRequestProperty("Connection", "close");
			// Identity encoding keeps the received byte counts equal to the file offsets that the
			// Range request uses.
			conn.setRequestProperty("Accept-Encoding", "identity");
			conn.setRequestProperty("Accept", "*/*");
			// For example, start 1000, finished 200, end 1999 gives "bytes=1200-1999"; an end of 0
			// or less gives the open "bytes=1200-".
			conn.setRequestProperty("Range", String.format("bytes=%d-%s", di.getStart() + di.getFinished(), di.getEnd() <= 0 ? "" : String.valueOf(di.getEnd())));
			int responseCode = conn.getResponseCode();
			// Returning from inside try still runs the finally block.
			if (isCancel()) {
				if (mappedByteBuffer != null) {
					try {
						Field cleaner = mappedByteBuffer.getClass().getDeclaredField("cleaner");
						cleaner.setAccessible(true);
						Object cleanerObj = cleaner.get(mappedByteBuffer);
						Method cleanerClearMethod = cleanerObj.getClass().getMethod("clean");
						cleanerClearMethod.invoke(cleanerObj);
					}
					catch (Exception e) {
						e.printStackTrace();
					}
				}
				if (fileChannel != null) {
					try {
						fileChannel.close();
					}
					catch (IOException e) {
					}
				}
				if (readableByteChannel != null) {
					try {
						readableByteChannel.close();
					}
					catch (IOException e) {
					}
				}
				if (raf != null) {
					try {
						raf.close();
					}
					catch (IOException e) {
					}
				}
				if (conn != null) {
					conn.disconnect();
				}
				return;
			}
			switch (responseCode) {
				// A 200 means the server ignored Range and sends the whole body from byte 0, so
				// progress restarts at zero.
				case 200: {
					// The message is sent once, on the first success response; for isM3u it
					// carries the header set that finally worked.
					if (msg != null) {
						if (download.isM3u()) {
							msg.obj = header;
						}
						msg.sendToTarget();
					}
					di.setFinished(0);
					// Items other than index 0, in a multi-thread download without their own URL,
					// can't use a full body; this lands in the generic onError.
					if (di.getIndex() != 0 && download.getThread() > 1 && di.getUrl() == null) {
						throw new IllegalAccessException("任务不支持断点续传");
					}
					else {
						InputStream in = conn.getInputStream();
						long finished = di.getFinished();
						byte[] buffer = new byte[(download.isM3u() ? 64 : 8) * 1024];
						int byteread = -1;
						while (!cancel && (byteread = in.read(buffer)) != -1) {
							// A new RandomAccessFile starts at position 0, which matches the reset
							// progress.
							raf.write(buffer, 0, byteread);
							finished += byteread;
							di.setFinished(finished, true);
						}
						in.close();
						if (callback != null && !isCancel()) {
							// The end is taken from the bytes actually received: start 0 and
							// finished 5000 give end 4999.
							di.setEnd(di.getStart() + di.getFinished() - 1);
							callback.onSuccess(di);
						}
					}
					break;
				}
				case 206: {
					if (msg != null) {
						if (download.isM3u()) {
							msg.obj = header;
						}
						msg.sendToTarget();
					}
					InputStream in = conn.getInputStream();
					fileChannel = raf.getChannel();
					if (di.getEnd() <= 0) {
						String contentRange = conn.getHeaderField("Content-Range");
						// For example, "bytes 100-1999/5000" yields end 1999.
						long end = Long.parseLong(contentRange.substring(contentRange.indexOf("-") + 1, contentRange.indexOf("/")));
						di.setEnd(end);
					}
					// Maps only what is still missing: start 0, finished 200, end 999 maps 800
					// bytes at offset 200.
					mappedByteBuffer = fileChannel.map(FileChannel.MapMode.READ_WRITE, di.getStart() + di.getFinished(), di.getEnd() + 1 - di.getStart() - di.getFinished());
					long finished = di.getFinished();
					byte[] buffer = new byte[(download.isM3u() ? 64 : 32) * 1024];
					int byteread = -1;
					while (!cancel && (byteread = in.read(buffer)) != -1) {
						mappedByteBuffer.put(buffer, 0, byteread);
						// Flushing each chunk keeps the recorded progress in step with what is in
						// the file.
						mappedByteBuffer.force();
						finished += byteread;
						di.setFinished(finished, true);
					}
					in.close();
					if (callback != null && !isCancel()) {
						di.setEnd(di.getStart() + di.getFinished() - 1);
						callback.onSuccess(di);
					}
					break;
				}
				case 301:
				case 302:
				case 307:
				case 308: {
					if (++redirects > MAX_REDIRECTS) {
						throw new ProtocolException("Too many redirects: " + redirects);
					}
					url = conn.getHeaderField("Location");
					// A protocol-relative "//host/x" takes the current scheme, a path "/x" gets
					// the scheme and authority, and anything else is used as given.
					if (url.startsWith("//")) {
						url = conn.getURL().toURI().getScheme() + ":" + url;
					}
					else if (url.startsWith("/")) {
						URI u = conn.getURL().toURI();
						url = u.getScheme() + "://" + u.getAuthority() + url;
					}
					di.setUrl(url);
					// The nested call does the whole download; this frame's finally then closes
					// the old connection.
					run();
					break;
				}
				case 403:
				case 404:
				case 471:
				case 474: {
					// isM3u retries add Referer first, then Origin; other downloads drop Referer
					// once; any further failure throws the code.
					if (download.isM3u()) {
						if (referer != null && !header.has("Referer")) {
							header.put("Referer", referer);
							run();
							break;
						}
						if (origin != null && !header.has("Origin")) {
							header.put("Origin", origin);
							run();
							break;
						}
					}
					else if (header.has("Referer")) {
						header.remove("Referer");
						run();
						break;
					}
					throw new ErrorCodeException(responseCode);
				}
				case 503: {
					// Reported separately so the caller can tell a rejected parallel connection
					// apart from other status codes.
					throw new MultiThreadRejectException();
				}
				default: {
					throw new ErrorCodeException(responseCode);
				}
			}
		}
		catch (ErrorCodeException e) {
			if (callback != null) {
				// The checked flag is true only when this thread was given a message to send.
				callback.onError(e, msg != null, di);
			}
		}
		catch (MultiThreadRejectException e) {
			if (callback != null) {
				callback.onError(e, msg != null, di);
			}
		}
		catch (Exception e) {
			if (callback != null) {
				callback.onError(di, e);
			}
		}
		finally {
			// The mapping is released through the buffer's "cleaner" field by reflection; any
			// failure is only printed.
			if (mappedByteBuffer != null) {
				try {
					Field cleaner = mappedByteBuffer.getClass().getDeclaredField("cleaner");
					cleaner.setAccessible(true);
					Object cleanerObj = cleaner.get(mappedByteBuffer);
					Method cleanerClearMethod = cleanerObj.getClass().getMethod("clean");
					cleanerClearMethod.invoke(cleanerObj);
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
			if (fileChannel != null) {
				try {
					fileChannel.close();
				}
				catch (IOException e) {
				}
			}
			if (readableByteChannel != null) {
				try {
					readableByteChannel.close();
				}
				catch (IOException e) {
				}
			}
			if (raf != null) {
				try {
					raf.close();
				}
				catch (IOException e) {
				}
			}
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	public boolean isCancel() {
		return cancel;
	}

	public void cancel() {
		cancel = true;
	}

	public interface Callback {

		void onSuccess(DownloadItem di);

		void onError(final ErrorCodeException e, final boolean checked, final DownloadItem di);

		void onError(final MultiThreadRejectException e, final boolean checked, final DownloadItem di);

		void onError(final DownloadItem di, final Exception e);

	}

	/**
	 * Non-static inner class, so instances are created through a DownloadThread instance.
	 */
	public class MultiThreadRejectException extends Exception {

	}

	public class ErrorCodeException extends Exception {
		public ErrorCodeException(int code) {
			super("http状态码：" + code);
		}
	}
}
