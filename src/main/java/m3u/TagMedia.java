/*
 * One #EXT-X-MEDIA rendition of a master playlist, holding its attribute values as strings and its
 * URI both as written and resolved against the playlist. M3u8.parse creates it only when the tag
 * has a URI. Fields travel through a Parcel in the order that writeToParcel and CREATOR share.
 */
package m3u;

import android.os.Parcel;
import android.os.Parcelable;

public class TagMedia implements Tag {

    private String name;
    /**
     * TYPE attribute as written, with no check against the values HLS allows.
     */
    private String type;
    /**
     * GROUP-ID, which a variant's AUDIO attribute refers to.
     */
    private String groupId;
    /**
     * Kept as the raw attribute text, not turned into a boolean, and null when the attribute is
     * absent.
     */
    private String autoselect;
    /**
     * uri is the text from the tag; url is that text resolved against the playlist, or unchanged
     * when it cannot be resolved.
     */
    private String uri;
    private String url;

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return this.name;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getType() {
        return this.type;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getGroupId() {
        return this.groupId;
    }

    public void setAutoselect(String autoselect) {
        this.autoselect = autoselect;
    }

    public String getAutoselect() {
        return this.autoselect;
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
        // Any change to this order must be mirrored in CREATOR, or the strings come back in the
        // wrong fields.
        dest.writeString(name);
        dest.writeString(type);
        dest.writeString(groupId);
        dest.writeString(autoselect);
        dest.writeString(uri);
        dest.writeString(url);
    }

    public static final Parcelable.Creator<TagMedia> CREATOR = new Parcelable.Creator<TagMedia>() {

        @Override
        public TagMedia createFromParcel(Parcel source) {
            TagMedia tm = new TagMedia();
            tm.setName(source.readString());
            tm.setType(source.readString());
            tm.setGroupId(source.readString());
            tm.setAutoselect(source.readString());
            tm.setUri(source.readString());
            tm.setUrl(source.readString());
            return tm;
        }

        @Override
        public TagMedia[] newArray(int size) {
            return new TagMedia[size];
        }
    };

}
