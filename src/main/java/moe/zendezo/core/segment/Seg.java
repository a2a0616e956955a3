package moe.zendezo.core.segment;

import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.List;

import moe.zendezo.core.thread.DownloadRunnable;
import moe.zendezo.entity.Download;
import moe.zendezo.entity.Item;
import moe.zendezo.entity.RangeItem;

import okhttp3.OkHttpClient;

/**
 * One unit of download work run by the pool. The callback supplies the shared client, the download
 * and the file channel an item is written to.
 */
public interface Seg extends DownloadRunnable {
	Item getItem();

	@Override
	boolean isRunning();

	long getSpeed();

	void onUpdateProgress();

	/**
	 * Flat list of alternating header names and values.
	 */
	List<String> getHeaders();

	public interface Callback {
		void onProgressChanged(Seg segment);

		void onSuccess(Seg segment);

		void onError(Seg segment, Throwable tr);

		OkHttpClient getClient();

		Download getDownload();

		FileChannel getFileChannel(RangeItem item) throws IOException;
	}
}
