/*
 * One #EXT-X-STREAM-INF variant of a master playlist: bandwidth figures, resolution, codecs and
 * audio group from its attribute list, plus the URI of the following line. M3u8.parse fills the
 * attributes when it reads the tag and the URI when the next non-tag line arrives, only then
 * adding it to the playlist. Fields travel through a Parcel in one order shared by writeToParcel
 * and CREATOR.
 */
package m3u;

import android.os.Parcel;
import android.os.Parcelable;

public class TagStream implements Tag {

    /**
     * BANDWIDTH in bits per second as HLS defines it, or 0 when the attribute is absent.
     */
    private int bandwidth;
    /**
     * AVERAGE-BANDWIDTH, 0 when the playlist leaves it out.
     */
    private int averageBndwidth;
    /**
     * Raw text such as "1920x1080", not split into width and height.
     */
    private String resolution;
    /**
     * The whole quoted CODECS list, commas included, since quoted attribute values are kept whole.
     */
    private String codecs;
    /**
     * Audio group name, matched against TagMedia.getGroupId.
     */
    private String audio;
    /**
     * uri is the line as written; url is the address resolved against the playlist.
     */
    private String uri;
    private String url;

    public void setBandwidth(int bandwidth) {
        this.bandwidth = bandwidth;
    }

    public int getBandwidth() {
        return this.bandwidth;
    }

    public void setAverageBndwidth(int averageBndwidth) {
        this.averageBndwidth = averageBndwidth;
    }

    public int getAverageBndwidth() {
        return this.averageBndwidth;
    }

    public void setResolution(String resolution) {
        this.resolution = resolution;
    }

    public String getResolution() {
        return this.resolution;
    }

    public void setCodecs(String codecs) {
        this.codecs = codecs;
    }

    public String getCodecs() {
        return this.codecs;
    }

    public void setAudio(String audio) {
        this.audio = audio;
    }

    public String getAudio() {
        return this.audio;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public String getUri() {
        return this.uri;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    @Override
    public String getUrl() {
        return this.url;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The two ints come first and then the five strings; CREATOR must read them in this same
        // order.
        dest.writeInt(bandwidth);
        dest.writeInt(averageBndwidth);
        dest.writeString(resolution);
        dest.writeString(codecs);
        dest.writeString(audio);
        dest.writeString(uri);
        dest.writeString(url);
    }

    public static final Parcelable.Creator<TagStream> CREATOR = new Parcelable.Creator<TagStream>() {

        @Override
        public TagStream createFromParcel(Parcel source) {
            TagStream ts = new TagStream();

            ts.setBandwidth(source.readInt());
            ts.setAverageBndwidth(source.readInt());
            ts.setResolution(source.readString());
            ts.setCodecs(source.readString());
            ts.setAudio(source.readString());
            ts.setUri(source.readString());
            ts.setUrl(source.readString());

            return ts;
        }

        @Override
        public TagStream[] newArray(int size) {
            return new TagStream[size];
        }
    };
}
