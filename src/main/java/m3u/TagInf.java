/*
 * One media segment as built by M3u8.parse: its duration, raw and resolved URI, the key and IV in
 * force when it was read, a discontinuity flag, an optional byte range and an ad mark set
 * afterward by markAds. writeToParcel and CREATOR move the fields in one shared order.
 */
package m3u;

import android.os.Parcel;
import android.os.Parcelable;

public class TagInf implements Tag {

    private double duration;
    private String url;
    /**
     * Resolved URI of the key tag in force, or null when the segment is not encrypted.
     */
    private String key;
    /**
     * Either the IV attribute as written or "0x" plus the hexadecimal media sequence when the key
     * had none.
     */
    private String iv;
    private String uri;
    private boolean discontinuity;
    private boolean ad;
    /**
     * offset and length stay 0 unless a #EXT-X-BYTERANGE line came before this segment.
     */
    private long offset;
    private long length;
    /**
     * M3u8.parse never sets this, so parsed segments keep 0.
     */
    private int bandwidth;

    public void setBandwidth(int bandwidth) {
        this.bandwidth = bandwidth;
    }

    public int getBandwidth() {
        return bandwidth;
    }

    public void setDuration(double duration) {
        this.duration = duration;
    }

    public double getDuration() {
        return this.duration;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    @Override
    public String getUrl() {
        return this.url;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getKey() {
        return this.key;
    }

    public void setIv(String iv) {
        this.iv = iv;
    }

    public String getIv() {
        return this.iv;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public String getUri() {
        return this.uri;
    }

    public void setDiscontinuity(boolean discontinuity) {
        this.discontinuity = discontinuity;
    }

    public boolean isDiscontinuity() {
        return this.discontinuity;
    }

    public void setAd(boolean ad) {
        this.ad = ad;
    }

    public boolean isAd() {
        return this.ad;
    }

    public void setOffset(long offset) {
        this.offset = offset;
    }

    public long getOffset() {
        return this.offset;
    }

    public void setLength(long length) {
        this.length = length;
    }

    public long getLength() {
        return this.length;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order here must match the reads in CREATOR; booleans travel as ints.
        dest.writeDouble(duration);
        dest.writeString(url);
        dest.writeString(key);
        dest.writeString(iv);
        dest.writeString(uri);
        dest.writeInt(discontinuity ? 1 : 0);
        dest.writeInt(ad ? 1 : 0);
        dest.writeLong(offset);
        dest.writeLong(length);
        dest.writeInt(bandwidth);
    }

    public static final Parcelable.Creator<TagInf> CREATOR = new Parcelable.Creator<TagInf>() {

        @Override
        public TagInf createFromParcel(Parcel source) {
            TagInf ti = new TagInf();
            ti.setDuration(source.readDouble());
            ti.setUrl(source.readString());
            ti.setKey(source.readString());
            ti.setIv(source.readString());
            ti.setUri(source.readString());
            ti.setDiscontinuity(source.readInt() == 1);
            ti.setAd(source.readInt() == 1);
            ti.setOffset(source.readLong());
            ti.setLength(source.readLong());
            ti.setBandwidth(source.readInt());

            return ti;
        }

        @Override
        public TagInf[] newArray(int size) {
            return new TagInf[size];
        }
    };
}
