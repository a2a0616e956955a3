/*
 * Adds to Runnable the run state and the reset and stop hooks that a task run more than once
 * needs.
 */
package moe.zendezo.core.thread;

/**
 * Work the pool can run again: reset readies it for another run, onStop cancels a running one.
 */
public interface DownloadRunnable extends Runnable {
	boolean isRunning();

	void reset();

	void onStop();
}
