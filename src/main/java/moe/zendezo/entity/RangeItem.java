/*
 * Adds a per-piece source url and the setters the engine uses while it downloads a piece.
 */
package moe.zendezo.entity;

import moe.zendezo.content.DownloadProvider;

/**
 * A piece the engine downloads. A playlist's pieces each have their own url.
 */
public class RangeItem extends Item {
	String url;

	public int getId() {
		return id;
	}

	public int getIndex() {
		return index;
	}

	public String getUrl() {
		return url;
	}

	public void setFinished(long finished) {
		this.finished = finished;
	}

	/**
	 * setFinished changes memory only, but this method also stores the whole item through the
	 * provider.
	 */
	public void updateEnd(DownloadProvider provider, long end) {
		this.end = end;
		provider.updateItem(this);
	}
}
