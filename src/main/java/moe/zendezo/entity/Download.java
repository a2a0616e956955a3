/*
 * Holds a task loaded from storage and copies each change to its state, error, url, thread count
 * or length into the stored row through the provider, which finds the row by did. set fills every
 * field from a row and writes nothing back. Only the setters and updateLength here save, each with
 * one provider update; inherited setters such as setName change memory only.
 */
package moe.zendezo.entity;

import android.content.ContentValues;

import moe.zendezo.content.DownloadProvider;

/**
 * A task the engine runs. Its setters write through to the provider, so the screens see each
 * change.
 */
public class Download extends TaskInfo {
	private final DownloadProvider provider;

	public Download(DownloadProvider provider) {
		this.provider = provider;
	}

	/**
	 * Fills a task read from its stored row.
	 */
	public void set(int id, String did, String name, String dir, int thread, int state, long time, String header, String contenttype, long length, String originalName, String md5, String url, boolean m3u, boolean useSeq, boolean resume, String error) {
		this.id = id;
		this.did = did;
		this.name = name;
		this.dir = dir;
		this.thread = thread;
		this.state = state;
		this.time = time;
		this.header = header;
		this.contenttype = contenttype;
		this.length = length;
		this.originalName = originalName;
		this.md5 = md5;
		this.url = url;
		this.m3u = m3u;
		this.useSeq = useSeq;
		this.resume = resume;
		this.error = error;
	}

	public DownloadProvider getProvider() {
		return provider;
	}

	public String getHeader() {
		return header;
	}

	public int getThread() {
		return thread;
	}

	public boolean isUseSeq() {
		return useSeq;
	}

	/**
	 * Every value is stored as its String.valueOf text, one column per call, and the row is found
	 * by did, so did must already be filled by set.
	 */
	private void save(String key, Object value) {
		ContentValues values = new ContentValues();
		values.put(key, String.valueOf(value));
		provider.update(values, did);
	}

	/**
	 * Overrides the in-memory setter so that state changes also reach storage.
	 */
	@Override
	public void setState(int state) {
		this.state = state;
		save("state", state);
	}

	public void setError(String error) {
		this.error = error;
		save("error", error);
	}

	public void setUrl(String url) {
		this.url = url;
		save("url", url);
	}

	public void setThread(int thread) {
		this.thread = thread;
		save("thread", thread);
	}

	public void updateLength(long length) {
		this.length = length;
		save("length", length);
	}
}
