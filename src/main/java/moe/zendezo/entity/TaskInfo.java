/*
 * Holds a stored task's fields, paths and pieces; subclasses fill it from a row or copy another
 * instance through setNewInfo. Progress is the sum of the pieces' finished bytes. The output file
 * is name inside dir, and a playlist's pieces wait in a dot-prefixed folder beside it.
 */
package moe.zendezo.entity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import browser.utils.FileUtils;

/**
 * A download task as stored: its file, its source and its pieces. States: 0 done, 1 error,
 * 2 downloading, 3 creating the file, 4 merging, 5 queued, 6 no space, 7 paused, 8 pausing,
 * 9 transcoding, 10 test.
 */
public class TaskInfo {
	protected int id, thread, state;
	protected String did, name, dir, header, contenttype, originalName, md5, url, error;
	protected long time, length;
	protected boolean m3u, useSeq, resume;
	/**
	 * The list is never null as built here, so getFinished gives 0 for a new task.
	 */
	protected List<Item> items = new ArrayList<>();

	protected TaskInfo() {
	}

	protected TaskInfo(TaskInfo info) {
		setNewInfo(info);
	}

	/**
	 * The items list is shared and not copied, so both instances see the same pieces.
	 */
	protected void setNewInfo(TaskInfo info) {
		id = info.id;
		thread = info.thread;
		state = info.state;
		did = info.did;
		name = info.name;
		dir = info.dir;
		header = info.header;
		contenttype = info.contenttype;
		originalName = info.originalName;
		md5 = info.md5;
		url = info.url;
		error = info.error;
		time = info.time;
		length = info.length;
		m3u = info.m3u;
		useSeq = info.useSeq;
		resume = info.resume;
		items = info.items;
	}

	public int getId() {
		return id;
	}

	public String getDid() {
		return did;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public String getUrl() {
		return url;
	}

	public long getLength() {
		return length;
	}

	public boolean isM3u() {
		return m3u;
	}

	public boolean isResume() {
		return resume;
	}

	public List<Item> getItems() {
		return items;
	}

	/**
	 * For example, pieces with 40 and 60 finished bytes give 100.
	 */
	public long getFinished() {
		long finished = 0;
		for (Item item : items) {
			finished += item.getFinished();
		}
		return finished;
	}

	public String getFinallyPath() {
		return new File(dir, name).getAbsolutePath();
	}

	public String getPath() {
		return getFinallyPath();
	}

	/**
	 * The folder that holds a playlist's pieces until they are merged.
	 */
	public String getTempPath() {
		// With dir /sdcard/Download and name a.mp4 this is /sdcard/Download/.a.mp4.
		return new File(dir, "." + name).getAbsolutePath();
	}

	public void deleteM3u8Tmp(boolean keepDir) {
		FileUtils.deleteDir(new File(getTempPath()), !keepDir);
	}

	@Override
	public String toString() {
		// Gives one labelled line per field, with size and downloaded as raw byte counts; the
		// error line appears only when error is set.
		return "名称：" + name + "\n路径：" + getFinallyPath() + "\n链接：" + url + "\n大小：" + length
				+ "\n已下载：" + getFinished() + "\n状态：" + state + (error == null ? "" : "\n错误：" + error);
	}
}
