/*
 * Range bookkeeping shared by all pieces; remain and finished are computed from the start, end and
 * finished byte counts.
 */
package moe.zendezo.entity;

/**
 * One piece of a task: the inclusive byte range start..end of its source, of which finished
 * bytes are done. An end of -1 means the piece runs to the end of its source.
 */
public class Item {
	int id;
	String tag;
	int index;
	long start, end = -1, finished;

	public String getTag() {
		return tag;
	}

	public long getStart() {
		return start;
	}

	public long getEnd() {
		return end;
	}

	public long getFinished() {
		return finished;
	}

	/**
	 * The end is inclusive, so start 0, end 99 and finished 40 leave 100 - 40 = 60 bytes.
	 */
	public long getRemain() {
		return end + 1 - start - finished;
	}

	public boolean isFinished() {
		// An open piece with end -1, start 0 and nothing done has remain 0, and the end check
		// keeps it from counting as finished.
		return end >= 0 && getRemain() <= 0;
	}

	@Override
	public String toString() {
		return "index:" + index + "\nstart:" + start + "\nend:" + end + "\nfinished:" + finished + "\n";
	}
}
