/*
 * Runs segments on a fixed-size executor and tracks the ones it holds in a concurrent set that
 * callers and worker threads share. add resets a segment and queues a wrapper that runs it only
 * while it is still held. remove and shutdown drop segments from the set and call onStop, so a
 * queued run is skipped and a running one is told to stop.
 */
package moe.zendezo.core.thread;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import moe.zendezo.core.segment.Seg;

/**
 * Runs a task's segments on a fixed number of threads. A segment counts as held from add until
 * its run returns or it is removed.
 */
public class ThreadPool {
	private final ThreadPoolExecutor executor;
	private final Set<Seg> tasks = ConcurrentHashMap.newKeySet();

	public ThreadPool(int size) {
		// Core and maximum are equal and the queue is unbounded, so at most size segments run at
		// once and the rest wait in arrival order.
		executor = new ThreadPoolExecutor(size, size, 0, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
	}

	public void add(final Seg seg) {
		// A segment that is already held is not queued a second time.
		if (!tasks.add(seg)) {
			return;
		}
		seg.reset();
		executor.execute(new Runnable() {
			@Override
			public void run() {
				try {
					// remove may drop the segment while it still waits in the queue, and then it
					// never runs.
					if (tasks.contains(seg)) {
						seg.run();
					}
				} finally {
					// This also runs when the segment throws, so a failed segment no longer counts
					// as running.
					tasks.remove(seg);
				}
			}
		});
	}

	public void remove(Seg seg) {
		if (tasks.remove(seg)) {
			seg.onStop();
		}
	}

	public boolean contains(Seg seg) {
		return tasks.contains(seg);
	}

	/**
	 * ThreadPoolExecutor rejects a maximum below the core size, so shrinking lowers the core first
	 * and growing raises the maximum first; for example, going from 5 to 3 sets core 3 and then
	 * max 3.
	 */
	public void resizePoolSize(int size) {
		if (size < executor.getCorePoolSize()) {
			executor.setCorePoolSize(size);
			executor.setMaximumPoolSize(size);
		} else {
			executor.setMaximumPoolSize(size);
			executor.setCorePoolSize(size);
		}
	}

	public boolean isRunningTask() {
		return !tasks.isEmpty();
	}

	public int getPoolSize() {
		return executor.getMaximumPoolSize();
	}

	/**
	 * Stops every held segment; the pool takes no more work.
	 */
	public void shutdown() {
		for (Seg seg : tasks) {
			seg.onStop();
		}
		// Clearing the set makes every wrapper still in the queue skip its segment.
		tasks.clear();
		executor.shutdown();
	}

	@Override
	public String toString() {
		return "threads:" + getPoolSize() + " tasks:" + tasks.size() + "\n";
	}
}
