/*
 * Plain data holder for one playlist item (segment or variant) with public fields and Parcel
 * support. Its private constructor reads the fields back in the same order that writeToParcel
 * writes them.
 */
package m3u;

import android.os.Parcel;
import android.os.Parcelable;

class M3uItem implements Parcelable {
	public M3uItem() {

	}

	public String seg;
	public String key;
	public String iv;
	public String url;

	/**码率*/
	public int bandwidth;

	public double duration;

	/** 是否不连续开始 */
	public boolean discontinuity;

	public long offset;
	public long length;

	public int index;

	public boolean ad;

	public String resolution;

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Any field added here must be read at the same position in the private constructor, or
		// every later field comes back shifted.
		dest.writeInt(index);
		dest.writeInt(bandwidth);
		dest.writeDouble(duration);
		dest.writeString(url);
		dest.writeString(key);
		dest.writeString(iv);
		dest.writeString(resolution);
		dest.writeString(seg);
		dest.writeInt(discontinuity ? 1 : 0);
		dest.writeLong(offset);
		dest.writeLong(length);
		dest.writeInt(ad ? 1 : 0);
	}

	public static final Parcelable.Creator<M3uItem> CREATOR = new Parcelable.Creator<M3uItem>() {

		@Override
		public M3uItem createFromParcel(Parcel source) {
			return new M3uItem(source);
		}

		@Override
		public M3uItem[] newArray(int size) {
			return new M3uItem[size];
		}
	};

	private M3uItem(Parcel p) {
		this.index = p.readInt();
		this.bandwidth = p.readInt();
		this.duration = p.readDouble();
		this.url = p.readString();
		this.key = p.readString();
		this.iv = p.readString();
		this.resolution = p.readString();
		this.seg = p.readString();
		this.discontinuity = p.readInt() == 1;
		this.offset = p.readLong();
		this.length = p.readLong();
		this.ad = p.readInt() == 1;
	}
}
