/*
 * A playlist piece row: adds key and iv strings to a ranged piece, and set fills every stored
 * column at once and returns the item for chaining.
 */
package moe.zendezo.entity;

public class DownloadItem extends RangeItem {
	/**
	 * These are package-private and assigned only in set, so they come only from a stored row.
	 */
	String key, iv;
	double duration;
	boolean discontinuity;

	public void setId(int id) {
		this.id = id;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	public void setEnd(long end) {
		this.end = end;
	}

	public String getKey() {
		return key;
	}

	public String getIv() {
		return iv;
	}

	/**
	 * Fills a piece read from a stored row.
	 */
	public DownloadItem set(int id, String tag, int index, long start, long end, long finished, String url, String key, String iv) {
		this.id = id;
		this.tag = tag;
		this.index = index;
		this.start = start;
		this.end = end;
		this.finished = finished;
		this.url = url;
		this.key = key;
		this.iv = iv;
		return this;
	}
}
