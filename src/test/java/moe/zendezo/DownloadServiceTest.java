/*
 * Each test writes a Download row and its items straight into DownloadProvider, starts
 * DownloadService, then polls the provider until the task's state settles and checks the bytes on
 * disk. The MockWebServer dispatcher serves a two-segment playlist, its .ts pieces and a chunked
 * body. Any other path gets the slice named in its Range header, and each Range value is recorded
 * in ranges. Actions other than plain starting go through the Downloader binder that onBind
 * returns: delete, reDownload and ffmpeg.
 */
package moe.zendezo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import moe.zendezo.content.DownloadProvider;
import moe.zendezo.entity.Download;
import moe.zendezo.entity.RangeItem;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;
import org.bytedeco.javacpp.Loader;

@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final DownloadProvider provider = DownloadProvider.getInstance(context);
    /**
     * The dispatcher adds entries from server threads while the test reads them, so the list must
     * be thread-safe.
     */
    private final List<String> ranges = new CopyOnWriteArrayList<>();
    private final byte[] body = new byte[3 * 1024 * 1024 + 5];
    private MockWebServer server;
    private ServiceController<DownloadService> service;
    private File dir;

    @Before
    public void setUp() throws Exception {
        // Fills the body with a varying pattern, so a slice written at the wrong offset makes the
        // final comparison fail.
        for (int i = 0; i < body.length; i++) {
            body[i] = (byte) (i * 31 + i / 7);
        }
        server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                String path = request.getPath();
                if (path.endsWith(".m3u8")) {
                    return new MockResponse().setBody("#EXTM3U\n#EXT-X-TARGETDURATION:2\n#EXTINF:2,\na.ts\n#EXTINF:2,\nb.ts\n#EXT-X-ENDLIST\n");
                } else if (path.endsWith(".ts")) {
                    // Different bodies make the merge order visible in the output.
                    return new MockResponse().setBody(path.endsWith("a.ts") ? "first piece," : "second piece");
                } else if (path.endsWith("chunked.bin")) {
                    // Sent in 64 KiB chunks with no Content-Length, so the client cannot know the
                    // total length in advance.
                    return new MockResponse().setChunkedBody(new Buffer().write(body), 64 * 1024);
                }
                String range = request.getHeader("Range");
                ranges.add(range);
                // Accepts "bytes=S-E" or "bytes=S-". For example, "bytes=1049577-2097153" returns
                // those 1048577 bytes, and an empty end means the last byte.
                Matcher m = Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(range);
                m.find();
                int start = Integer.parseInt(m.group(1));
                int end = m.group(2).isEmpty() ? body.length - 1 : Integer.parseInt(m.group(2));
                return new MockResponse().setResponseCode(206)
                        .setHeader("Content-Range", "bytes " + start + "-" + end + "/" + body.length)
                        .setBody(new Buffer().write(body, start, end - start + 1));
            }
        });
        server.start();
        dir = new File(context.getExternalFilesDir(null), "MDM");
        // Only created here; run starts each command.
        service = Robolectric.buildService(DownloadService.class).create();
    }

    @After
    public void tearDown() throws Exception {
        service.destroy();
        server.shutdown();
    }

    /** Runs the queued tasks as CreateTaskActivity's start does, and waits for the task to end. */
    private Download run(String did) throws InterruptedException {
        // Flags 0 and start id 1.
        service.startCommand(0, 1);
        // Polls every 10 ms for up to ten seconds while the state is above 1; states 0 and 1 both
        // end the wait.
        for (int i = 0; i < 1000 && provider.query(did).getState() > 1; i++) {
            Thread.sleep(10);
        }
        return provider.query(did);
    }

    @Test
    public void rangesDownloadAndResumeFromTheirProgress() throws Exception {
        // third = 1048577, so the pieces are 0–1048576, 1048577–2097153 and 2097154–3145732.
        long third = body.length / 3;
        for (int i = 0; i < 3; i++) {
            provider.insertItem("t1", i, i * third, i == 2 ? body.length - 1 : (i + 1) * third - 1);
        }
        provider.insert("t1", "file.bin", dir.getPath(), 3, 5, 1, "{\"User-Agent\":\"test\"}", "application/octet-stream",
                body.length, "file.bin", null, server.url("/file.bin").toString(), false, false, true);
        // The second piece was paused after 1000 bytes.
        Download paused = provider.query("t1");
        ((RangeItem) paused.getItems().get(1)).setFinished(1000);
        // Stores the 1000 finished bytes, so the service resumes the second piece after them.
        provider.updateProgress(paused);
        dir.mkdirs();
        try (RandomAccessFile file = new RandomAccessFile(new File(dir, "file.bin"), "rw")) {
            // Puts those same 1000 bytes in the file at the second piece's start, as a paused
            // download would have left them.
            file.seek(third);
            file.write(body, (int) third, 1000);
        }

        Download done = run("t1");
        assertEquals(0, done.getState());
        assertEquals(body.length, done.getFinished());
        // The resumed request starts at 1048577 + 1000 = 1049577 and ends at the piece end,
        // 2097153.
        assertTrue(ranges.contains("bytes=" + (third + 1000) + "-" + (2 * third - 1)));
        // The whole file matches only if the resumed bytes continue exactly after the pre-written
        // ones.
        assertArrayEquals(body, Files.readAllBytes(new File(dir, "file.bin").toPath()));

        Downloader downloader = Downloader.Stub.asInterface(service.get().onBind(null));
        downloader.delete("t1");
        // Deleting through the binder removes the row, so query gives null.
        assertNull(provider.query("t1"));
    }

    @Test
    public void playlistPiecesDownloadAndMerge() throws Exception {
        String playlist = server.url("/list.m3u8").toString();
        provider.insertItem("t2", server.url("/a.ts").toString(), 0, 0, -1, null, null, 2, false);
        provider.insertItem("t2", server.url("/b.ts").toString(), 1, 0, -1, null, null, 2, false);
        provider.insert("t2", "video.ts", dir.getPath(), 32, 5, 2, "{}", "application/x-mpegURL", 0, "list.m3u8", null,
                playlist, true, false, false);
        Download done = run("t2");
        assertEquals(0, done.getState());
        // The pieces are joined in index order, a.ts first.
        assertEquals("first piece,second piece", new String(Files.readAllBytes(new File(dir, "video.ts").toPath())));
        // The temporary pieces are removed once merged.
        assertTrue(!new File(done.getTempPath()).exists());
    }

    @Test
    public void aReplyOfUnknownLengthDownloadsToItsEnd() throws Exception {
        // End -1 here and length -1 on the task leave the size unknown until the reply ends.
        provider.insertItem("t4", 0, 0, -1);
        provider.insert("t4", "chunked.bin", dir.getPath(), 1, 5, 4, "{}", null, -1, "chunked.bin", null,
                server.url("/chunked.bin").toString(), false, false, false);
        Download done = run("t4");
        assertEquals(0, done.getState());
        assertArrayEquals(body, Files.readAllBytes(new File(dir, "chunked.bin").toPath()));
        // The task's length is set to the bytes actually received.
        assertEquals(body.length, done.getLength());
    }

    @Test
    public void reDownloadProbesTheAddressAgain() throws Exception {
        // Inserted with no items; reDownload has to probe the address and create them.
        provider.insert("t3", "again.bin", dir.getPath(), 1, 0, 3, "{}", null, 0, "again.bin", null,
                server.url("/again.bin").toString(), false, false, false);
        Downloader downloader = Downloader.Stub.asInterface(service.get().onBind(null));
        downloader.reDownload("t3");
        Download done = provider.query("t3");
        // Items only appear after the probe, so the wait also requires at least two of them
        // besides state 0.
        for (int i = 0; i < 1000 && (done.getState() != 0 || done.getItems().size() < 2); i++) {
            Thread.sleep(10);
            done = provider.query("t3");
        }
        assertEquals(0, done.getState());
        // The probe splits this length into three pieces.
        assertEquals(3, done.getItems().size());
        assertArrayEquals(body, Files.readAllBytes(new File(dir, "again.bin").toPath()));
    }

    @Test
    public void mergedPlaylistTranscodesToMp4() throws Exception {
        dir.mkdirs();
        File merged = new File(dir, "stream.m3u8");
        // Uses the ffmpeg binary bundled through JavaCPP to write two seconds of test video and a
        // sine tone as MPEG-TS under the .m3u8 name.
        assertEquals(0, new ProcessBuilder(Loader.load(org.bytedeco.ffmpeg.ffmpeg.class), "-nostdin", "-v", "error", "-f", "lavfi", "-i", "testsrc=duration=2:size=160x120",
                "-f", "lavfi", "-i", "sine=duration=2", "-f", "mpegts", "-y", merged.getPath()).start().waitFor());
        provider.insert("t5", "stream.m3u8", dir.getPath(), 32, 0, 4, "{}", "application/x-mpegURL", merged.length(), "list.m3u8", null,
                server.url("/list.m3u8").toString(), true, false, false);
        Downloader downloader = Downloader.Stub.asInterface(service.get().onBind(null));
        downloader.ffmpeg("t5");
        Download done = provider.query("t5");
        // State 9 holds while the conversion runs.
        for (int i = 0; i < 1000 && done.getState() == 9; i++) {
            Thread.sleep(10);
            done = provider.query("t5");
        }
        assertEquals(0, done.getState());
        // The finished task is renamed with the .mp4 extension.
        assertEquals("stream.mp4", done.getName());
        Process probe = new ProcessBuilder(Loader.load(org.bytedeco.ffmpeg.ffprobe.class), "-v", "error", "-show_entries", "format=nb_streams,format_name,duration",
                "-of", "default=nw=1", done.getFinallyPath()).start();
        String format = new String(probe.getInputStream().readAllBytes());
        // ffprobe must report both streams and an MP4-family container.
        assertTrue(format, format.contains("nb_streams=2\nformat_name=mov,mp4"));
        Matcher duration = Pattern.compile("duration=([\\d.]+)").matcher(format);
        assertTrue(format, duration.find());
        // The converted duration must be within 0.1 s of the two-second source.
        assertEquals(2, Double.parseDouble(duration.group(1)), 0.1);
    }
}
