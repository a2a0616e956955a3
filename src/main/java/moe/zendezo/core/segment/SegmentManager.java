/*
 * Coordinates the pieces of one download on its own handler thread. Pieces run in a ThreadPool and
 * report through onSuccess and onError, which only post messages. List changes, retries and
 * splitting therefore happen one message at a time on this thread. START and each success queue
 * idle pieces. While there are fewer than 8 pieces and fewer than the pool size, the slowest
 * running piece is split in two. The callback gets onSuccess when no pieces remain, and onError
 * when a failure leaves no running task in the pool.
 */
package moe.zendezo.core.segment;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import java.io.IOException;
import java.net.SocketException;
import java.nio.channels.FileChannel;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import moe.zendezo.core.thread.ThreadPool;
import moe.zendezo.entity.Download;
import moe.zendezo.entity.Item;
import moe.zendezo.entity.RangeItem;
import moe.zendezo.error.MultiThreadRejectException;

import okhttp3.OkHttpClient;

public class SegmentManager extends HandlerThread implements Seg.Callback, Handler.Callback {
	private static final int SUCCESS = 1;
	private static final int ERROR = 2;
	private static final int START = 3;
	private static final int STOP = 4;

	private ThreadPool pool;
	/**
	 * Pieces still to finish; a piece leaves on success or through removeTask.
	 */
	private List<Seg> segs = new CopyOnWriteArrayList<>();
	private Download download;
	private Callback call;
	private boolean starting;
	private boolean checking;
	/**
	 * Shared by all pieces: after three retries in total, the error path stops re-queuing failed
	 * pieces.
	 */
	private int retryCount = 0;
	private boolean unsupportMultiThread = false;
	private Handler mHandler;

	public SegmentManager(Download download, Callback call) {
		super(download.getName());
		this.download = download;
		this.call = call;
		pool = new ThreadPool(download.getThread());
		for (Item i : download.getItems()) {
			RangeItem ri = (RangeItem) i;
			if (ri.isFinished())
				continue;
			segs.add(new Segment(ri, this));
		}
		// start is overridden below to post START, so the thread is launched through
		// super.start(); getLooper then waits until the looper exists.
		super.start();
		mHandler = new Handler(getLooper(), this);
	}

	public Handler getHandler() {
		return mHandler;
	}

	public void post(Runnable run) {
		mHandler.post(run);
	}

	protected void addTask(Seg seg) {
		if (!segs.contains(seg)) {
			segs.add(seg);
		}
		pool.add(seg);
	}

	protected void removeTask(Seg seg) {
		segs.remove(seg);
		pool.remove(seg);
	}

	@Override
	public boolean handleMessage(Message msg) {
		Seg seg = null;
		switch (msg.what) {
			case SUCCESS:
				seg = (Seg) msg.obj;
				synchronized (segs) {
					segs.remove(seg);
				}
				// After stopTask the piece is still removed, but the call returns before anything
				// is queued or reported.
				if (!starting) {
					return false;
				}
				// Splitting is tried only when no idle piece was queued and no multi-thread
				// rejection has been seen.
				if (!checkUnrunningTask() && !unsupportMultiThread) {
					checkSlowSegment();
				}
				if (segs.isEmpty()) {
					call.onSuccess();
				}
				break;
			case ERROR:
				Object[] objs = (Object[]) msg.obj;
				seg = (Seg) objs[0];
				Throwable tr = (Throwable) objs[1];
				try {
					// Polls every 100 ms, blocking this thread, until the pool no longer holds the
					// failed piece.
					while (pool.contains(seg)) {
						sleep(100);
					}
				} catch (InterruptedException e) {
				}
				// A rejection shrinks the pool to one thread and marks the task. Socket errors are
				// recorded but not retried.
				if (tr instanceof MultiThreadRejectException) {
					unsupportMultiThread = true;
					pool.resizePoolSize(1);
					download.setError("多线程拒绝");
				} else if (tr instanceof SocketException) {
					download.setError(tr.toString());
				} else if (starting) {
					if (retryCount < 3) {
						download.setError(tr.toString());
						retryCount++;
						addTask(seg);
					}
				}
				// The callback hears of the error only once nothing is running in the pool.
				if (!pool.isRunningTask()) {
					call.onError(tr);
				}
				break;
			case START:
				download.setState(2);
				if (checkUnrunningTask()) {
					checkSlowSegment();
				}
				if (segs.isEmpty()) {
					call.onSuccess();
				}
				break;
			case STOP:
				pool.shutdown();
				break;
		}
		return false;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(pool.toString());
		sb.append(Arrays.toString(segs.toArray()));
		return sb.toString();
	}

	public void start() {
		this.starting = true;
		mHandler.obtainMessage(START).sendToTarget();
	}

	public void stopTask() {
		this.starting = false;
		mHandler.obtainMessage(STOP).sendToTarget();
	}

	public void onProgressChanged(Seg segment) {
		call.onProgressChanged(segment);
	}

	public void onUpdateProgress() {
		download.getProvider().updateProgress(download);
		synchronized (segs) {
			Iterator<Seg> i = segs.iterator();
			while (i.hasNext()) {
				i.next().onUpdateProgress();
			}
		}
	}

	public synchronized void checkSlowSegment() {
		if (checking) {
			return;
		}
		checking = true;
		while (true) {
			// Splitting stops at 8 pieces, at as many pieces as pool threads, or when no piece
			// qualifies.
			if (segs.size() < 8 && segs.size() < pool.getPoolSize()) {
				synchronized (segs) {
					Seg slow = findSlowSeg();
					if (slow != null) {
						splitSeg(slow);
						continue;
					} else {
						break;
					}
				}
			} else {
				break;
			}
		}
		checking = false;
	}

	private void splitSeg(Seg slow) {
		RangeItem slowItem = (RangeItem) slow.getItem();
		long oldEnd = slowItem.getEnd();
		// Halves what is left: start 0, 200 finished and 800 remaining move the slow end to 600,
		// and the new piece covers 601 to the old end.
		long splitEnd = slowItem.getStart() + slowItem.getFinished() + slowItem.getRemain() / 2;
		slowItem.updateEnd(download.getProvider(), splitEnd);
		RangeItem newItem = download.getProvider().insertNewItem(slowItem.getTag(), download.getItems().size(), splitEnd + 1, oldEnd);
		// With no new item from the provider, the old end is restored and the slow piece is queued
		// again if it had left the list.
		if (newItem == null) {
			slowItem.updateEnd(download.getProvider(), oldEnd);
			if (!segs.contains(slow)) {
				segs.add(slow);
				addTask(slow);
			}
		} else {
			download.getItems().add(newItem);
			Segment newSeg = new Segment(newItem, this);
			segs.add(newSeg);
			addTask(newSeg);
		}
	}

	private Seg findSlowSeg() {
		Seg slow = null;
		long speed = Integer.MAX_VALUE;
		for (Seg s : segs) {
			RangeItem rItem = (RangeItem) s.getItem();
			// Candidates have at least 128 KiB left, are running and have a measured speed under
			// 128 KiB/s; the slowest wins, and ties keep the first one found.
			if (rItem.getRemain() < 128 * 1024) {
				continue;
			}
			if (!s.isRunning()) {
				continue;
			}
			if (s.getSpeed() <= -1 || s.getSpeed() >= 128 * 1024) {
				continue;
			}
			if (s.getSpeed() >= speed) {
				continue;
			}
			slow = s;
			speed = s.getSpeed();
		}
		return slow;
	}

	public Download getDownload() {
		return download;
	}

	public FileChannel getFileChannel(RangeItem item) throws IOException {
		return call.getFileChannel(item);
	}

	@Override
	public OkHttpClient getClient() {
		return call.getClient();
	}

	public boolean checkUnrunningTask() {
		boolean queued = false;
		Iterator<Seg> i = segs.iterator();
		while (i.hasNext()) {
			Seg seg = i.next();
			if (seg.isRunning())
				continue;
			if (pool.contains(seg))
				continue;
			queued = true;
			addTask(seg);
			// After a multi-thread rejection, only one idle piece is queued per call.
			if (unsupportMultiThread) {
				return queued;
			}
		}
		return queued;
	}

	@Override
	public void onSuccess(Seg segment) {
		mHandler.obtainMessage(SUCCESS, segment).sendToTarget();
	}

	@Override
	public void onError(Seg segment, Throwable tr) {
		mHandler.obtainMessage(ERROR, new Object[]{segment, tr}).sendToTarget();
	}

	public interface Callback {
		void onProgressChanged(Seg segment);

		void onError(Throwable tr);

		void onSuccess();

		OkHttpClient getClient();

		FileChannel getFileChannel(RangeItem item) throws IOException;

	}

}
