/*
 * Adapts a Download to the TaskInfo base; both the constructor and setNewInfo hand everything to
 * TaskInfo unchanged.
 */
package download.adapter;

import moe.zendezo.entity.Download;
import moe.zendezo.entity.TaskInfo;

/**
 * A row of the downloads screen, refreshed from the task it shows.
 */
public class DownloadInfo extends TaskInfo {
	public DownloadInfo(Download download) {
		super(download);
	}

	@Override
	public void setNewInfo(TaskInfo info) {
		super.setNewInfo(info);
	}
}
