/*
 * Casts a URL through DlnaActivity to a separate renderer process started for each test, and
 * checks the search, the device list and the requests the renderer logs. The renderer prints one
 * line per event; a reader thread queues those lines and next() takes them in order, so the
 * assertions also check the order of requests. The first line gives the port, which goes into the
 * dlna_address setting before the activity starts searching.
 */
package browser.media;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import browser.DlnaActivity;
import moe.velsania.Settings;

/**
 * Casting against the stand-in renderer (stubs/DlnaRenderer.java), run on this machine on a free
 * port that the "dlna_address" setting points the search at.
 */
@RunWith(RobolectricTestRunner.class)
public class DlnaTest {
    private Process renderer;
    private final BlockingQueue<String> got = new LinkedBlockingQueue<>();

    @Before
    public void startRenderer() throws Exception {
        // Runs the renderer's single source file with the same Java runtime the tests use, through
        // the source-file launcher; the 0 argument is passed on to it and stderr is dropped.
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        renderer = new ProcessBuilder(java, "stubs/DlnaRenderer.java", "0").redirectError(ProcessBuilder.Redirect.DISCARD).start();
        final BufferedReader out = new BufferedReader(new InputStreamReader(renderer.getInputStream(), "UTF-8"));
        // Reads lines until the stream ends; errors, such as the stream closing when the process
        // is destroyed, end the thread quietly.
        new Thread() {
            @Override
            public void run() {
                try {
                    for (String line; (line = out.readLine()) != null; ) got.add(line);
                } catch (Exception e) {
                }
            }
        }.start();
    }

    @After
    public void stopRenderer() {
        renderer.destroy();
    }

    private String next() throws InterruptedException {
        // Waits up to 30 s and returns null on timeout, which then fails the following
        // assertEquals or substring call.
        return got.poll(30, TimeUnit.SECONDS);
    }

    @Test
    public void castingSendsTheUrlToTheRendererFound() throws Exception {
        String ready = next();
        // The first line has the form "ssdp <port>"; stripping the prefix leaves the port, and the
        // search is pointed at loopback on that port.
        Settings.put("dlna_address", "127.0.0.1:" + ready.substring("ssdp ".length()));
        // The & in the query checks that the URL reaches the renderer unchanged.
        String film = "http://media.test/film.mp4?a=1&b=2";
        DlnaActivity activity = Robolectric.buildActivity(DlnaActivity.class, new Intent().setData(Uri.parse(film))).setup().get();
        // The activity's root view holds the message at child 1 and the device list at child 2.
        ViewGroup screen = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        TextView message = (TextView) screen.getChildAt(1);
        ListView list = (ListView) screen.getChildAt(2);
        // Up to 100 rounds of a 50 ms sleep and 100 ms of looper time, until the message asks the
        // user to choose a casting device, which marks the search as finished.
        for (int i = 0; i < 100 && !"选择投屏设备".contentEquals(message.getText()); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        // The renderer received the M-SEARCH, and its single device is the only one listed.
        assertEquals("M-SEARCH", next());
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Stand-in renderer", list.getAdapter().getItem(0).toString());

        // Choosing the device sends the URI first and Play after it.
        list.performItemClick(null, 0, 0);
        assertEquals("SetAVTransportURI " + film, next());
        assertEquals("Play", next());
        // The same wait again, now until the message reports the cast.
        for (int i = 0; i < 100 && !message.getText().toString().startsWith("已投屏"); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertEquals("已投屏到 Stand-in renderer", message.getText().toString());
    }
}
