/*
 * Feeds hand-written playlists to M3u8.parse and checks the parsed entries through get, size and
 * the list-level flags. A master list gives its #EXT-X-MEDIA and #EXT-X-STREAM-INF tags as
 * TagMedia and TagStream entries in file order. A media list gives one TagInf per segment,
 * carrying the key, IV, byte range and discontinuity in force when that segment was read. The
 * first argument is the playlist address, and relative URIs are resolved against it. The third
 * argument is always null, and the last is false except in the media test.
 */
package m3u;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class M3u8Test {

    /**
     * Encodes as UTF-8 so parse reads bytes, as it would from a response body.
     */
    private static InputStream stream(String text) {
        return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void masterListsVariantsAndRenditions() throws IOException {
        M3u8 m3u8 = M3u8.parse("https://a.example/live/master.m3u8", stream("#EXTM3U\n"
                + "#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"aud\",NAME=\"English\",AUTOSELECT=YES,URI=\"audio/en.m3u8\"\n"
                + "#EXT-X-STREAM-INF:BANDWIDTH=1280000,AVERAGE-BANDWIDTH=1000000,RESOLUTION=640x360,CODECS=\"avc1.4d401e,mp4a.40.2\",AUDIO=\"aud\"\n"
                + "low/index.m3u8\n"
                + "#EXT-X-STREAM-INF:BANDWIDTH=2560000,RESOLUTION=1280x720\n"
                + "https://b.example/high/index.m3u8\n"), null, false);
        assertTrue(m3u8.isMaster());
        // A master list without #EXT-X-ENDLIST is still expected not to be live.
        assertFalse(m3u8.isLive());
        // Three entries: the one media rendition plus two variants, with the rendition first
        // because it comes first in the text.
        assertEquals(3, m3u8.size());
        TagMedia media = m3u8.get(0);
        assertEquals("AUDIO", media.getType());
        assertEquals("aud", media.getGroupId());
        assertEquals("English", media.getName());
        assertEquals("YES", media.getAutoselect());
        assertEquals("audio/en.m3u8", media.getUri());
        // "audio/en.m3u8" replaces the last path segment of ".../live/master.m3u8", giving
        // ".../live/audio/en.m3u8".
        assertEquals("https://a.example/live/audio/en.m3u8", media.getUrl());
        TagStream low = m3u8.get(1);
        assertEquals(1280000, low.getBandwidth());
        assertEquals(1000000, low.getAverageBndwidth());
        assertEquals("640x360", low.getResolution());
        assertEquals("avc1.4d401e,mp4a.40.2", low.getCodecs());
        assertEquals("aud", low.getAudio());
        assertEquals("low/index.m3u8", low.getUri());
        assertEquals("https://a.example/live/low/index.m3u8", low.getUrl());
        TagStream high = m3u8.get(2);
        assertEquals(2560000, high.getBandwidth());
        // An absolute URI on another host is kept unchanged.
        assertEquals("https://b.example/high/index.m3u8", high.getUrl());
    }

    @Test
    public void mediaListsSegments() throws IOException {
        // The caller has already read "#EXTM3U", as Query does after sniffing.
        M3u8 m3u8 = M3u8.parse("https://a.example/v/index.m3u8", stream("\n"
                + "#EXT-X-VERSION:4\n"
                + "#EXT-X-TARGETDURATION:10\n"
                + "#EXT-X-KEY:METHOD=AES-128,URI=\"../keys/k1.key\",IV=0x0102\n"
                + "#EXTINF:9.5,\n"
                + "#EXT-X-BYTERANGE:1000@0\n"
                + "seg.ts\n"
                + "#EXTINF:10.0,title\n"
                + "#EXT-X-BYTERANGE:500\n"
                + "seg.ts\n"
                + "#EXT-X-DISCONTINUITY\n"
                + "#EXT-X-KEY:METHOD=NONE\n"
                + "#EXTINF:5,\n"
                + "https://ads.example/ad/0.ts\n"
                + "#EXTINF:4.0,\n"
                + "/v/2.ts\n"
                + "#EXT-X-ENDLIST\n"), null, true);
        assertFalse(m3u8.isMaster());
        // isEnd comes from #EXT-X-ENDLIST, and with it the list is not live.
        assertTrue(m3u8.isEnd());
        assertFalse(m3u8.isLive());
        // Still true although a later key is METHOD=NONE: one AES-128 key anywhere is enough.
        assertTrue(m3u8.isEncrypt());
        assertEquals(4, m3u8.size());

        TagInf first = m3u8.get(0);
        assertEquals(9.5, first.getDuration(), 0);
        assertEquals("seg.ts", first.getUri());
        assertEquals("https://a.example/v/seg.ts", first.getUrl());
        // "../keys/k1.key" against "/v/index.m3u8" drops the "v" segment, giving "/keys/k1.key".
        assertEquals("https://a.example/keys/k1.key", first.getKey());
        assertEquals("0x0102", first.getIv());
        assertEquals(0, first.getOffset());
        assertEquals(1000, first.getLength());
        assertFalse(first.isDiscontinuity());
        assertFalse(first.isAd());

        TagInf second = m3u8.get(1);
        // "500" has no "@offset", so it continues where the previous range ended: 0 + 1000 = 1000.
        assertEquals(1000, second.getOffset());
        assertEquals(500, second.getLength());
        // The key carries over to later segments until another #EXT-X-KEY replaces it.
        assertEquals("https://a.example/keys/k1.key", second.getKey());

        TagInf ad = m3u8.get(2);
        assertEquals("https://ads.example/ad/0.ts", ad.getUrl());
        assertTrue(ad.isDiscontinuity());
        // METHOD=NONE clears both key and IV for the segments after it.
        assertNull(ad.getKey());
        assertNull(ad.getIv());
        // A segment without #EXT-X-BYTERANGE has length 0.
        assertEquals(0, ad.getLength());
        // The test expects this segment on another host, after a discontinuity, to be marked as an
        // ad.
        assertTrue(ad.isAd());

        TagInf last = m3u8.get(3);
        assertEquals("/v/2.ts", last.getUri());
        // A root-relative URI keeps the playlist's scheme and host.
        assertEquals("https://a.example/v/2.ts", last.getUrl());
        // The discontinuity flag applies only to the segment right after the tag.
        assertFalse(last.isDiscontinuity());
        assertFalse(last.isAd());

        // Input that does not start as a playlist gives null rather than an exception.
        assertNull(M3u8.parse("https://a.example/x", stream("<html>"), null, false));
    }

    @Test
    public void aKeyWithoutIvTakesTheMediaSequenceNumber() throws IOException {
        M3u8 m3u8 = M3u8.parse("https://a.example/v/index.m3u8", stream("#EXTM3U\n"
                + "#EXT-X-MEDIA-SEQUENCE:10\n"
                + "#EXT-X-KEY:METHOD=AES-128,URI=\"k.key\"\n"
                + "#EXTINF:2,\n0.ts\n#EXTINF:2,\n1.ts\n"), null, false);
        // Without an IV attribute, each segment's IV is its media sequence number in hex after
        // "0x": 10 for the first segment and 11 for the next.
        assertEquals(10, Long.parseLong(((TagInf) m3u8.get(0)).getIv().substring(2), 16));
        assertEquals(11, Long.parseLong(((TagInf) m3u8.get(1)).getIv().substring(2), 16));
    }
}
