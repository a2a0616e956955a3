/*
 * Holds one parsed HLS playlist, either master or media, as an ordered list of Tag entries plus
 * three flags, and can travel through an Android Parcel. parse reads the text line by line and
 * keeps pending state: the last #EXTINF or #EXT-X-STREAM-INF, the current key and IV, a
 * discontinuity flag, a byte range and the media sequence. That state is applied to the next URI
 * line, so a tag must come before the URI it describes. Relative URIs are resolved against the
 * playlist URL, attribute lists go through attributes, and after the last line markAds may flag a
 * small group of segments.
 */
package m3u;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class M3u8 implements Parcelable {

    /** NAME=value or NAME="quoted, value" in an attribute list. */
    private static final Pattern ATTRIBUTE = Pattern.compile("([A-Z0-9-]+)=(?:\"([^\"]*)\"|([^,]*))");

	/**
	 * Set by parse on any #EXT-X-STREAM-INF or #EXT-X-MEDIA line, even a rendition that is then
	 * skipped for lacking URI.
	 */
	private boolean master;
	/**
	 * Becomes true on the first key tag with a METHOD other than NONE; a later METHOD=NONE does
	 * not clear it.
	 */
	private boolean encrypt;
    /**
     * True once #EXT-X-ENDLIST was read; isLive depends on it.
     */
    private boolean end;

	/**
	 * Entries in playlist order; a master list mixes TagStream and TagMedia, a media list holds
	 * TagInf.
	 */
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
     * The cast is unchecked, so asking for the wrong subtype fails with ClassCastException at the
     * caller's assignment, not here.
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
     * Returns the backing list itself, so changes made through it change this playlist.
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
        // Booleans go out as ints, and this order of fields must match createFromParcel exactly.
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
            // Appends into the new playlist's empty list; the class loader is used to find each
            // element's CREATOR.
            source.readList(m3u8.list, Tag.class.getClassLoader());
            return m3u8;
        }

        @Override
        public M3u8[] newArray(int size) {
            return new M3u8[size];
        }
    };

    public boolean isLive(){
        // A media playlist with no #EXT-X-ENDLIST counts as live; a master playlist never does.
        return !isMaster()&&!end;
    }

    /**
     * Reads a playlist from in. url is the playlist's own address: segment, variant, rendition
     * and key URIs are resolved against it. headerConsumed means the caller has already read the
     * "#EXTM3U" bytes. headers is not used. Renditions without URI are left out, and a
     * byte range without offset follows the previous one. Returns null when the stream does not
     * start with #EXTM3U.
     */
    public static M3u8 parse(String url, InputStream in, Map<String, String> headers, boolean headerConsumed) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        URL base = new URL(url);
        String line;
        if (!headerConsumed) {
            line = reader.readLine();
            // A leading byte order mark and surrounding spaces are dropped before the #EXTM3U
            // check.
            if (line == null || !line.replace("\uFEFF", "").trim().startsWith("#EXTM3U")) return null;
        }
        M3u8 m3u8 = new M3u8();
        TagInf inf = null;
        TagStream stream = null;
        String key = null;
        String iv = null;
        boolean discontinuity = false;
        // -1 means no byte range is pending for the next segment.
        long rangeOffset = -1;
        long rangeLength = 0;
        // Byte just past the previous range, used when a #EXT-X-BYTERANGE has no @offset.
        long nextOffset = 0;
        long sequence = 0;
        while ((line = reader.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty()) continue;
            if (line.startsWith("#EXTINF:")) {
                inf = new TagInf();
                // "#EXTINF:9.009,Title" splits on the first comma or space and yields 9.009; a
                // non-numeric duration throws NumberFormatException.
                inf.setDuration(Double.parseDouble(line.substring(8).trim().split("[,\\s]", 2)[0]));
            } else if (line.startsWith("#EXT-X-STREAM-INF:")) {
                m3u8.setMaster(true);
                Map<String, String> attrs = attributes(line.substring(18));
                stream = new TagStream();
                stream.setBandwidth(number(attrs.get("BANDWIDTH")));
                stream.setAverageBndwidth(number(attrs.get("AVERAGE-BANDWIDTH")));
                stream.setResolution(attrs.get("RESOLUTION"));
                stream.setCodecs(attrs.get("CODECS"));
                stream.setAudio(attrs.get("AUDIO"));
            } else if (line.startsWith("#EXT-X-MEDIA:")) {
                // master is set before the URI check, so a rendition without URI still marks the
                // playlist as master.
                m3u8.setMaster(true);
                Map<String, String> attrs = attributes(line.substring(13));
                if (attrs.get("URI") == null) continue;
                TagMedia media = new TagMedia();
                media.setName(attrs.get("NAME"));
                media.setType(attrs.get("TYPE"));
                media.setGroupId(attrs.get("GROUP-ID"));
                media.setAutoselect(attrs.get("AUTOSELECT"));
                media.setUri(attrs.get("URI"));
                media.setUrl(resolve(base, attrs.get("URI")));
                m3u8.add(media);
            } else if (line.startsWith("#EXT-X-KEY:")) {
                Map<String, String> attrs = attributes(line.substring(11));
                // A missing METHOD or NONE clears the key and IV for all following segments until
                // the next key tag.
                if (attrs.get("METHOD") == null || "NONE".equals(attrs.get("METHOD"))) {
                    key = null;
                    iv = null;
                } else {
                    m3u8.setEncrypt(true);
                    // The key and IV stay in force for every later segment, not only the next one.
                    key = attrs.get("URI") == null ? null : resolve(base, attrs.get("URI"));
                    iv = attrs.get("IV");
                }
            } else if (line.startsWith("#EXT-X-MEDIA-SEQUENCE:")) {
                sequence = Long.parseLong(line.substring(22).trim());
            } else if (line.startsWith("#EXT-X-BYTERANGE:")) {
                String value = line.substring(17).trim();
                int at = value.indexOf("@");
                rangeLength = Long.parseLong(at == -1 ? value : value.substring(0, at));
                // "1000@200" gives length 1000 at offset 200; a plain "1000" after that starts at
                // 1200, the end of the previous range.
                rangeOffset = at == -1 ? nextOffset : Long.parseLong(value.substring(at + 1));
            } else if (line.equals("#EXT-X-DISCONTINUITY")) {
                discontinuity = true;
            } else if (line.equals("#EXT-X-ENDLIST")) {
                m3u8.setEnd(true);
            } else if (!line.startsWith("#")) {
                // A pending variant takes the URI first; a URI line with neither a variant nor an
                // #EXTINF before it is ignored.
                if (stream != null) {
                    stream.setUri(line);
                    stream.setUrl(resolve(base, line));
                    m3u8.add(stream);
                    stream = null;
                } else if (inf != null) {
                    inf.setUri(line);
                    inf.setUrl(resolve(base, line));
                    inf.setKey(key);
                    // a key without IV takes the segment's media sequence number as IV
                    inf.setIv(iv != null || key == null ? iv : "0x" + Long.toHexString(sequence));
                    inf.setDiscontinuity(discontinuity);
                    // The range applies to this segment only; resetting to -1 stops it from
                    // reaching the next one.
                    if (rangeOffset != -1) {
                        inf.setOffset(rangeOffset);
                        inf.setLength(rangeLength);
                        nextOffset = rangeOffset + rangeLength;
                        rangeOffset = -1;
                    }
                    m3u8.add(inf);
                    // Each stored segment advances the sequence, which feeds the derived IV above.
                    sequence++;
                    inf = null;
                    discontinuity = false;
                }
            }
        }
        // Runs only after the whole list is built, since it compares all segments.
        markAds(m3u8);
        return m3u8;
    }

    /**
     * Segments are grouped by url up to the last "/". When there is more than one group, the
     * one smaller than all others is marked as ads if it holds fewer than 20 segments.
     */
    private static void markAds(M3u8 m3u8) {
        // Counts segments per URL directory, keeping the order in which directories first appear.
        Map<String, Integer> count = new LinkedHashMap<>();
        for (Tag t : m3u8.list) {
            if (!(t instanceof TagInf)) continue;
            String prefix = prefix(t.getUrl());
            count.put(prefix, count.containsKey(prefix) ? count.get(prefix) + 1 : 1);
        }
        if (count.size() < 2) return;
        String ad = null;
        int least = Integer.MAX_VALUE;
        // Keeps the key with the unique smallest count: counts 5, 5, 3 pick the 3, while 3, 5, 3
        // leave none because the smallest is tied.
        for (Map.Entry<String, Integer> e : count.entrySet()) {
            if (e.getValue() < least) {
                ad = e.getKey();
                least = e.getValue();
            } else if (e.getValue() == least) {
                ad = null;
            }
        }
        // For example, 120 segments under one directory and 6 under another mark the 6, but a
        // group of 20 or more is left alone.
        if (ad == null || least >= 20) return;
        for (Tag t : m3u8.list) {
            if (t instanceof TagInf && ad.equals(prefix(t.getUrl()))) ((TagInf) t).setAd(true);
        }
    }

    private static String prefix(String url) {
        // A URL with no "/" yields the empty string, so such URLs form one group.
        return url.substring(0, url.lastIndexOf("/") + 1);
    }

    /**
     * A URI that cannot be resolved (an unknown scheme such as skd:) is kept as it is.
     */
    private static String resolve(URL base, String uri) {
        try {
            return new URL(base, uri).toString();
        } catch (MalformedURLException e) {
            return uri;
        }
    }

    /**
     * Quoted values are kept exactly without quotes, unquoted ones are trimmed, and a repeated
     * name keeps its last value.
     */
    private static Map<String, String> attributes(String list) {
        Map<String, String> map = new HashMap<>();
        Matcher m = ATTRIBUTE.matcher(list);
        while (m.find()) {
            map.put(m.group(1), m.group(2) != null ? m.group(2) : m.group(3).trim());
        }
        return map;
    }

    private static int number(String value) {
        // An absent attribute counts as 0; a non-integer or one beyond int range throws
        // NumberFormatException.
        return value == null ? 0 : Integer.parseInt(value.trim());
    }
}
