/*
 * Makes one GET with the task's headers and Range bytes=0-, fills a Result from the reply and
 * hands it to onInfo before any body bytes are written. Only a 200 that is not a playlist is then
 * written in full into the task's file; a 206 is closed after onInfo. onStop sets cancel and
 * closes the response, which ends a blocked read, and a cancelled probe reports no error.
 */
package moe.zendezo.core.segment;

import android.webkit.URLUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.HashMap;
import java.util.List;

import m3u.M3u8;
import moe.zendezo.entity.DownloadItem;
import moe.zendezo.error.ErrorCodeException;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Probes a task's URL. A playlist or a reply to the range request is reported through onInfo and
 * the probe ends; a plain 200 is reported and then downloaded whole into the task's file.
 */
public class QuerySegment implements Seg {
	private final DownloadItem item;
	private final QuerySegmentManager manager;
	private final List<String> headers;
	private Response response;
	private volatile boolean running, finish, cancel;

	public QuerySegment(DownloadItem item, QuerySegmentManager manager) {
		this.item = item;
		this.manager = manager;
		// Headers are taken from a Segment built on the same item, so the probe sends what the
		// range segments send.
		this.headers = new Segment(item, manager).getHeaders();
	}

	@Override
	public void run() {
		running = true;
		finish = false;
		Request.Builder builder = new Request.Builder().url(manager.getDownload().getUrl());
		// headers alternates names and values, so it is stepped by two.
		for (int i = 0; i < headers.size(); i += 2) {
			builder.addHeader(headers.get(i), headers.get(i + 1));
		}
		// header() replaces any Range the task's headers carried, so the probe always asks from
		// byte 0; a server that honours it answers 206 with Content-Range.
		builder.header("Range", "bytes=0-");
		try {
			response = manager.getClient().newCall(builder.build()).execute();
			// Any code other than 200 or 206 becomes an ErrorCodeException, which the catch
			// reports through onError.
			if (response.code() != HttpURLConnection.HTTP_OK && response.code() != HttpURLConnection.HTTP_PARTIAL) {
				throw new ErrorCodeException(response.code());
			}
			Result result = new Result();
			result.code = response.code();
			result.type = response.header("Content-Type", "");
			// Parameters are dropped: "application/vnd.apple.mpegurl; charset=UTF-8" gives
			// "application/vnd.apple.mpegurl".
			result.type = result.type.split(";")[0].trim();
			String range = response.header("Content-Range");
			// The total is the part after the slash, so "bytes 0-999/5000" gives 5000. Without
			// Content-Range the body length is used, which is -1 when unknown.
			result.length = range != null ? Long.parseLong(range.substring(range.indexOf('/') + 1)) : response.body().contentLength();
			result.name = URLUtil.guessFileName(response.request().url().toString(), response.header("Content-Disposition"), result.type);
			result.md5 = response.header("Content-MD5");
			InputStream in = response.body().byteStream();
			// A playlist is recognised by its type alone and parsed straight from the body.
			if (result.type.toLowerCase().contains("mpegurl") || result.type.toLowerCase().contains("m3u8")) {
				result.m3u8 = M3u8.parse(response.request().url().toString(), in, new HashMap<String, String>(), false);
			}
			// A length of 5000 gives end 4999; an unknown length of -1 gives end -2.
			item.setEnd(result.length - 1);
			manager.onInfo(result);
			// Only a plain 200 body is written here; after a 206 the download is left to the range
			// segments.
			if (result.m3u8 == null && result.code == 200) {
				write(in, manager.getFileChannel(item));
			}
			running = false;
			finish = true;
			manager.onSuccess(this);
		} catch (Throwable t) {
			running = false;
			// A stop closes the response, so the read throws; that error is not reported.
			if (!cancel) {
				manager.onError(this, t);
			}
		} finally {
			if (response != null) {
				response.close();
			}
			running = false;
		}
	}

	/**
	 * Each chunk is written at the item's finished offset, which then advances, so the file fills
	 * in order from that offset.
	 */
	private void write(InputStream in, FileChannel channel) throws IOException {
		byte[] buffer = new byte[32 * 1024];
		int len;
		// cancel is checked before each read, so a stop ends the loop at the next chunk.
		while (!cancel && (len = in.read(buffer)) != -1) {
			channel.write(ByteBuffer.wrap(buffer, 0, len), item.getFinished());
			item.setFinished(item.getFinished() + len);
			manager.onProgressChanged(this);
		}
	}

	public boolean isFinish() {
		return finish;
	}

	@Override
	public DownloadItem getItem() {
		return item;
	}

	@Override
	public boolean isRunning() {
		return running;
	}

	@Override
	public long getSpeed() {
		// No speed is measured, so -1 is returned.
		return -1;
	}

	@Override
	public void onUpdateProgress() {
	}

	@Override
	public List<String> getHeaders() {
		return headers;
	}

	@Override
	public void reset() {
		// Clears cancel so the probe can run again.
		cancel = false;
	}

	@Override
	public void onStop() {
		cancel = true;
		if (response != null) {
			response.close();
		}
	}

	public interface Callback {
		void onInfo(Result result);
	}

	/**
	 * What the probe learnt: a playlist, or the file's name, length, type and MD5 with the reply
	 * code.
	 */
	public static class Result {
		public M3u8 m3u8;
		public String name;
		public long length;
		public String type;
		public String md5;
		public int code;
	}
}
