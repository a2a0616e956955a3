/*
 * Learns what a download is before fetching data. When the download has no items,
 * checkUnrunningTask queues one probe QuerySegment, whose result reaches onInfo. onInfo posts the
 * result to the handler thread under one of four codes. handleMessage then writes pieces and row
 * values through the download's provider and, for playlists and ranged answers, asks the callback
 * to reload the task. A playlist without an end is refused with an error; probe failures set the
 * error and state 1 here, and other messages and segments go to SegmentManager.
 */
package moe.zendezo.core.segment;

import android.content.ContentValues;
import android.os.Message;

import java.net.HttpURLConnection;

import m3u.M3u8;
import m3u.TagInf;

import moe.zendezo.content.DownloadProvider;
import moe.zendezo.entity.Download;
import moe.zendezo.entity.DownloadItem;
import moe.zendezo.entity.Item;

public class QuerySegmentManager extends SegmentManager implements QuerySegment.Callback {
	/**
	 * Codes start at 1000 so they do not clash with the base codes 1 to 4, which the default case
	 * forwards.
	 */
	private static final int M3U8 = 1000;
	private static final int M3U8NOEND = 1001;
	private static final int CODE200 = 1002;
	private static final int CODE206 = 1003;

	private QuerySegmentManager.Callback call;

	public QuerySegmentManager(Download download, QuerySegmentManager.Callback call) {
		super(download, call);
		this.call = call;
	}

	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
			case M3U8: {
				QuerySegment.Result result = (QuerySegment.Result) msg.obj;
				M3u8 m3u8 = result.m3u8;
				Download download = getDownload();
				DownloadProvider writer = download.getProvider();
				ContentValues values = new ContentValues();
				// The stored name is replaced only when it has no dot or ends in .bin, so "file"
				// or "a.bin" is replaced but "clip.mp4" is kept; original_name always takes the
				// probe's name.
				if (!download.getName().contains(".") || download.getName().endsWith(".bin")) {
					values.put("name", result.name);
				}
				values.put("original_name", result.name);
				values.put("length", result.length);
				values.put("contenttype", result.type);
				values.put("type", 0);
				values.put("thread", 32);
				values.put("m3u", true);
				values.put("state", 2);
				writer.removeProcess(download.getDid());
				// Each playlist entry becomes piece i. A zero length gives end -1, read to the
				// end; offset 100 with length 50 gives end 149.
				for (int i = 0; i < m3u8.size(); i++) {
					TagInf mi = m3u8.get(i);
					writer.insertItem(download.getDid(), mi.getUrl(), i, mi.getOffset(), mi.getLength() == 0 ? -1 : mi.getOffset() + mi.getLength() - 1, mi.getKey(), mi.getIv(), mi.getDuration(), mi.isDiscontinuity());
				}
				writer.update(values, download.getDid());
				if(call != null) {
					call.onReloadTask();
				}
			}
			break;
			case M3U8NOEND:
				getDownload().setError("该m3u8文件不支持直接下载");
				if (call != null) {
					call.onError(null);
				}
				break;
			case CODE200: {
				QuerySegment.Result result = (QuerySegment.Result) msg.obj;
				Download download = getDownload();
				ContentValues values = new ContentValues();
				if (!download.getName().contains(".") || download.getName().endsWith(".bin")) {
					values.put("name", result.name);
				}
				values.put("original_name", result.name);
				values.put("length", result.length);
				values.put("type", 0);
				values.put("thread", 1);
				values.put("md5", result.md5);
				values.put("contenttype", result.type);
				values.put("state", 2);
				getDownload().getProvider().update(values, getDownload().getDid());
				// The probe item added by checkUnrunningTask is stored through insertQueryItem and
				// takes the id it returns.
				for (Item i : getDownload().getItems()) {
					DownloadItem item = (DownloadItem) i;
					item.setId(getDownload().getProvider().insertQueryItem(item.getTag(), item.getEnd()));
				}
			}
			break;
			case CODE206: {
				QuerySegment.Result result = (QuerySegment.Result) msg.obj;
				Download download = getDownload();
				int thread = 1;
				DownloadProvider writer = download.getProvider();
				String did = download.getDid();
				if (result.code == HttpURLConnection.HTTP_PARTIAL) {
					// The thread count follows the size in MiB: 32 MiB or more gives 32, 10 MiB
					// gives 10, and under 1 MiB gives max(1, 0) = 1.
					if (result.length >= 32 * 1048576) {
						thread = 32;
					} else {
						thread = Math.max(1, (int) (result.length / (1024f * 1024f)));
					}
				}
				if (thread > 1) {
					// Pieces are equal, and the last takes the remainder: length 10 over 3 threads
					// gives block 3 and ranges 0-2, 3-5 and 6-9.
					long block = result.length / thread;
					int index = 0;
					long start = 0;
					for (int i = 0; i < thread - 1; i++) {
						start = i * block;
						long end = start + block - 1;
						writer.insertItem(did, index++, start, end);
					}
					start = (thread - 1) * block;
					long end = result.length - 1;
					writer.insertItem(did, index++, start, end);
				} else {
					long start = 0;
					long end = result.length - 1;
					writer.insertItem(did, 0, start, end);
				}
				ContentValues values = new ContentValues();
				if (!download.getName().contains(".") || download.getName().endsWith(".bin")) {
					values.put("name", result.name);
				}
				values.put("original_name", result.name);
				values.put("length", result.length);
				values.put("type", 0);
				values.put("thread", thread);
				values.put("md5", result.md5);
				values.put("contenttype", result.type);
				values.put("state", 2);
				values.put("resume", true);
				getDownload().getProvider().update(values, did);
				if(call != null) {
					call.onReloadTask();
				}
			}
			break;
			default:
				return super.handleMessage(msg);
		}
		return true;
	}

	@Override
	public void onInfo(QuerySegment.Result result) {
		M3u8 m3u8 = result.m3u8;
		if (m3u8 != null) {
			// Posting the result means handleMessage handles it on the handler thread. Playlists
			// are told apart by isEnd, other answers by whether the code was 206.
			getHandler().obtainMessage(m3u8.isEnd() ? M3U8 : M3U8NOEND, result).sendToTarget();
		} else {
			getHandler().obtainMessage(result.code == HttpURLConnection.HTTP_PARTIAL ? CODE206 : CODE200, result).sendToTarget();
		}
	}

	@Override
	public boolean checkUnrunningTask() {
		Download download = getDownload();
		// With no items yet, one probe item tagged with the download id is created and queued.
		// Returning true lets the base START handling go on to checkSlowSegment.
		if (download.getItems().isEmpty()) {
			DownloadItem item = new DownloadItem();
			item.setTag(download.getDid());
			download.getItems().add(item);
			addTask(new QuerySegment(item, this));
			return true;
		} else {
			return super.checkUnrunningTask();
		}
	}

	@Override
	public void onSuccess(Seg segment) {
		if (segment instanceof QuerySegment) {
			// A finished probe updates the download length from its item's end, then takes the
			// base success path; an unfinished one is only removed.
			if (((QuerySegment) segment).isFinish()) {
				getDownload().updateLength(segment.getItem().getEnd() - 1);
				super.onSuccess(segment);
			} else {
				removeTask(segment);
			}
		} else {
			super.onSuccess(segment);
		}
	}

	@Override
	public void onError(Seg segment, Throwable tr) {
		// Probe failures stop here: the task is removed and the download gets the error and state
		// 1, without the base retry or the callback's onError.
		if (segment instanceof QuerySegment) {
			removeTask(segment);
			getDownload().setError(tr.toString());
			getDownload().setState(1);
		} else {
			super.onError(segment, tr);
		}
	}

	public interface Callback extends SegmentManager.Callback {
		void onReloadTask();

	}
}
