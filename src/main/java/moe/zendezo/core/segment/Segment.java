/*
 * Downloads one byte range of a task over HTTP into the task file at that range's offset. run
 * builds the request from the stored headers plus a Range header and checks the status. onResponse
 * then copies the body into a memory-mapped region when the end is known, or by sequential writes
 * up to the stream's end when it is not. Results go to the callback, but a run stopped by onStop
 * after the request starts returns without reporting. onUpdateProgress, reached through
 * SegmentManager.onUpdateProgress, flushes the mapped region and measures speed.
 */
package moe.zendezo.core.segment;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.nio.ByteBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import moe.zendezo.entity.RangeItem;
import moe.zendezo.error.ErrorCodeException;
import moe.zendezo.error.MultiThreadRejectException;

import okhttp3.Request;
import okhttp3.Response;

import okio.BufferedSource;

import org.json.JSONException;
import org.json.JSONObject;

public class Segment implements Seg {

	private Callback call;
	private RangeItem item;
	private List<String> headers;
	private boolean isUseSeq;

	// 获取响应缓存
	private Response response;
	private boolean loading;
	private boolean running;
	private BufferedSource inputBuffer;

	private boolean finish;
	private volatile boolean isCancel;

	private long oldtime;
	private long oldsize;
	/**
	 * Bytes per second from onUpdateProgress; it stays -1 until a second measurement and goes back
	 * to -1 on onStop.
	 */
	private long speed = -1;
	private MappedByteBuffer writeBuffer;

	public Segment(RangeItem item, Callback call) {
		this.item = item;
		this.call = call;
		this.isUseSeq = call.getDownload().isUseSeq();
		this.headers = new ArrayList<>();
		// The header JSON is flattened into key, value pairs in one list. If parsing fails, the
		// list keeps only the pairs added before the failure, possibly none.
		try {
			JSONObject json = new JSONObject(call.getDownload().getHeader());
			Iterator<String> iter = json.keys();
			while (iter.hasNext()) {
				String key = iter.next();
				String val = json.getString(key);
				this.headers.add(key);
				this.headers.add(val);
			}
		} catch (JSONException e) {
		}
	}

	@Override
	public List<String> getHeaders() {
		return headers;
	}

	@Override
	public void reset() {
		if (running) {
			throw new RuntimeException("任务未停止，禁止重置！");
		}
		loading = false;
		isCancel = false;
		response = null;
		writeBuffer = null;
	}

	@Override
	public String toString() {
		StringBuilder b = new StringBuilder(item.toString());
		b.append("loading:").append(loading).append("\n");
		b.append("running:").append(running).append("\n");
		b.append("speed:").append(speed).append("\n");
		return b.toString();
	}

	public RangeItem getItem() {
		return item;
	}

	@Override
	public void run() {
		response = null;
		finish = false;
		// A piece that is already complete reports success without any request.
		if (item.isFinished()) {
			call.onSuccess(this);
			return;
		}
		if (isCancel()) {
			return;
		}

		running = true;
		Request.Builder builder = new Request.Builder().url(item.getUrl() != null ? item.getUrl() : call.getDownload().getUrl());
		List<String> headers = getHeaders();
		for (int i = 0; i < headers.size(); ) {
			String key = headers.get(i++);
			String val = headers.get(i++);
			// With isUseSeq the piece index is appended to the User-Agent, so value UA on piece 3
			// is sent as UA3.
			if (isUseSeq && "User-Agent".equalsIgnoreCase(key)) {
				builder.addHeader(key, val + item.getIndex());
			} else {
				builder.addHeader(key, val);
			}
		}
		// Start 100, 40 finished and end 199 request bytes=140-199; an end of -1 asks for the rest.
		builder.header("Range", String.format("bytes=%d-%s", item.getStart() + item.getFinished(), item.getEnd() < 0 ? "" : item.getEnd()));
		try {
			response = call.getClient().newCall(builder.build()).execute();
			// A stop during the request ends the run without a callback; the finally block still
			// closes the response.
			if (isCancel()) {
				return;
			}
			switch (response.code()) {
				case HttpURLConnection.HTTP_PARTIAL:
					break;
				case HttpURLConnection.HTTP_OK:
					// A 200 without Content-Range means the Range was ignored. This is accepted
					// only for a piece that starts at 0, and then it restarts from 0.
					if (response.header("Content-Range") == null) {
						if (item.getStart() == 0) {
							item.setFinished(0);
						} else {
							throw new IOException("任务不支持断点续传");
						}
					}
					break;
				// 429 and 503 become MultiThreadRejectException, on which SegmentManager cuts its
				// pool to one thread.
				case 429:
				case 503:
					throw new MultiThreadRejectException();
				default:
					throw new ErrorCodeException(response.code());
			}
			// An open-ended piece gets a fixed end once the body length is known: start 0, 0
			// finished and 500 bytes give end 499, so onResponse takes the mapped path.
			if (item.getEnd() < 0 && response.body().contentLength() >= 0) {
				item.updateEnd(call.getDownload().getProvider(), item.getStart() + item.getFinished() + response.body().contentLength() - 1);
			}
			loading = true;
			onResponse(response.body().source(), call.getFileChannel(item));
			if (isCancel()) {
				return;
			}
			running = false;
			call.onSuccess(this);
		} catch (Throwable t) {
			// Failures caused by onStop closing the stream are dropped here.
			if (isCancel()) {
				return;
			}
			running = false;
			call.onError(this, t);
		} finally {
			try {
				if (response != null) {
					response.close();
				}
			} catch (IllegalStateException e) {
			}
			running = false;
			finish = true;
		}
	}

	private void onResponse(BufferedSource input, FileChannel fileChannel) throws IOException {
		this.inputBuffer = input;
		input.timeout().timeout(1000, TimeUnit.MILLISECONDS);
		if (item.getEnd() < 0) {
			// Of unknown length: the stream is written up to its end, which becomes the piece's end
			// and, with the bytes the file now holds, the task's length.
			fileChannel.position(item.getStart() + item.getFinished());
			ByteBuffer buffer = ByteBuffer.allocate(8192);
			// Each pass fills the buffer, flips it for writing and clears it in the update step;
			// len is the count read and then written.
			for (int len; (len = input.read(buffer)) != -1 && !isCancel(); buffer.clear()) {
				buffer.flip();
				fileChannel.write(buffer);
				item.setFinished(item.getFinished() + len);
				call.onProgressChanged(this);
			}
			if (!isCancel()) {
				item.updateEnd(call.getDownload().getProvider(), item.getStart() + item.getFinished() - 1);
				call.getDownload().updateLength(fileChannel.size());
			}
			return;
		}
		// Only what is left is mapped: start 0, end 999 and 200 finished map 800 bytes from offset
		// 200.
		MappedByteBuffer mbb = fileChannel.map(FileChannel.MapMode.READ_WRITE, item.getStart() + item.getFinished(), item.getEnd() + 1 - item.getStart() - item.getFinished());
		this.writeBuffer = mbb;
		int len = 0;
		while ((len = input.read(mbb)) != -1) {
			item.setFinished(item.getFinished() + len);
			call.onProgressChanged(this);
			// The loop stops at end of stream, on stop, or once the item counts itself finished.
			if (isCancel() || item.isFinished()) {
				break;
			}
		}
		// The mapped bytes are pushed to the file before the buffer is dropped; after that,
		// onUpdateProgress no longer forces it.
		mbb.force();
		this.writeBuffer = null;
	}

	@Override
	public long getSpeed() {
		return speed;
	}

	@Override
	public void onUpdateProgress() {
		MappedByteBuffer writeBuffer = this.writeBuffer;
		if (writeBuffer != null) {
			writeBuffer.force();
		}
		if (isCancel()) {
			return;
		}
		// The first call only sets a baseline. Later calls divide the bytes since the last call by
		// the time passed, so 50000 bytes over 500 ms gives 100000.
		if (oldtime == 0)
			oldtime = System.currentTimeMillis();
		else {
			speed = (long) ((item.getFinished() - oldsize) * 1000.0 / (System.currentTimeMillis() - oldtime));
		}
		oldtime = System.currentTimeMillis();
		oldsize = item.getFinished();
	}

	@Override
	public void onStop() {
		this.isCancel = true;
		this.speed = -1;
		// Closing the source and response unblocks a read in run, whose resulting error is then
		// dropped by run's cancel check.
		try {
			if (inputBuffer != null) {
				inputBuffer.close();
			}
		} catch (Exception e) {
		}
		Response res = response;
		if (res != null) {
			try {
				res.close();
			} catch (IllegalStateException e) {
			}
		}
	}

	public boolean isCancel() {
		return this.isCancel;
	}

	@Override
	public boolean isRunning() {
		return running;
	}

	public boolean isFinish() {
		return finish;
	}
}
