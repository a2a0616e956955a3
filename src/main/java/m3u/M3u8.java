package m3u;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * Playlist flags plus tags, kept in insertion order.
 */
public class M3u8 implements Parcelable {

	private boolean master;
	private boolean encrypt;
    private boolean end;

	private ArrayList<Tag> list = new ArrayList<>();

	public void setEncrypt(boolean isEncrypt){
		this.encrypt = isEncrypt;
	}

	public boolean isEmpty() {
		return list.isEmpty();
	}

	public int size(){
		return list.size();
	}

    /**
     * Unchecked cast: asking for the wrong T throws ClassCastException at the caller.
     */
    public <T extends Tag> T get(int index){
        return (T) list.get(index);
    }

	public boolean isEncrypt() {
		return encrypt;
	}

    public void setMaster(boolean isMaster) {
		this.master = isMaster;
	}

	public boolean isMaster() {
		return master;
	}

    public void setEnd(boolean end) {
        this.end = end;
    }

    public boolean isEnd() {
        return end;
    }

    public <T extends Tag> void add(T tag) {
        list.add(tag);
    }

    /**
     * Returns the backing list, not a copy, so edits change this playlist.
     */
    public List<Tag> getList() {
        return list;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(isMaster() ? 1 : 0);
        dest.writeInt(isEncrypt() ? 1 : 0);
        dest.writeInt(isEnd() ? 1 : 0);
        dest.writeList(list);
    }

    public static final Parcelable.Creator<M3u8> CREATOR = new Parcelable.Creator<M3u8>() {

        @Override
        public M3u8 createFromParcel(Parcel source) {
            M3u8 m3u8 = new M3u8();
            m3u8.setMaster(source.readInt() == 1);
            m3u8.setEncrypt(source.readInt() == 1);
            m3u8.setEnd(source.readInt() == 1);
            // Read order must match writeToParcel, and each Tag class needs a public CREATOR.
            source.readList(m3u8.list, Tag.class.getClassLoader());
            return m3u8;
        }

        @Override
        public M3u8[] newArray(int size) {
            return new M3u8[size];
        }
    };

    /**
     * Master playlists are never live, and media playlists stay live until end is set.
     */
    public boolean isLive(){
        return !isMaster()&&!end;
    }


}
