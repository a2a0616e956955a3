/*
 * Opens CreateTaskActivity on a link served by MockWebServer. The activity probes the link in the
 * background, then fills in the filename, size and thread fields. The start menu item records a
 * Download with its pieces in DownloadProvider, starts DownloadService and finishes the activity.
 * Results are posted back to the main looper, so each check first goes through await, which sleeps
 * and idles the looper until its condition holds.
 */
package moe.zendezo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;
import java.util.function.BooleanSupplier;

import moe.zendezo.content.DownloadProvider;
import moe.zendezo.entity.Download;
import moe.zendezo.entity.Item;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;
import utils.FlowUtil;

@RunWith(RobolectricTestRunner.class)
public class CreateTaskActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** Runs the main looper until done holds, for at most ten seconds. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // 500 rounds of 20 ms give the ten-second limit.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            // Idling after each sleep runs the callbacks that background threads posted meanwhile.
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Fails the test if the condition still does not hold after the last round.
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void probesTheLinkAndRecordsTheTaskAndItsPieces() throws Exception {
        // 3 × 1048576 + 5 = 3145733 bytes, a length that does not split evenly into three pieces.
        final byte[] body = new byte[3 * 1024 * 1024 + 5];
        MockWebServer server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // Ignores the requested range and always sends the whole body as a 206.
                return new MockResponse().setResponseCode(206).setHeader("Content-Type", "video/mp4")
                        .setHeader("Content-Range", "bytes 0-" + (body.length - 1) + "/" + body.length)
                        .setBody(new Buffer().write(body));
            }
        });
        server.start();
        try {
            String url = server.url("/files/clip.mp4").toString();
            CreateTaskActivity activity = Robolectric.buildActivity(CreateTaskActivity.class,
                    new Intent(context, CreateTaskActivity.class).setData(Uri.parse(url))).setup().get();
            TextView size = activity.findViewById(R.id.size);
            await(() -> size.length() > 0);

            // The probe asks for the open range from byte 0.
            assertEquals("bytes=0-", server.takeRequest().getHeader("Range"));
            assertEquals("clip.mp4", ((TextView) activity.findViewById(R.id.filename)).getText().toString());
            // The size field joins the formatted size and the content type with "|".
            assertEquals(FlowUtil.getSize(body.length) + "|video/mp4", size.getText().toString());
            assertEquals(View.VISIBLE, activity.findViewById(R.id.threads_layout).getVisibility());
            // For this length the test expects three threads.
            assertEquals("3", ((TextView) activity.findViewById(R.id.threadstips)).getText().toString());

            assertTrue(shadowOf(activity).clickMenuItem(R.id.start));
            await(activity::isFinishing);

            DownloadProvider provider = DownloadProvider.getInstance(context);
            String did = provider.checkName("clip.mp4");
            assertNotNull(did);
            Download task = provider.query(did);
            assertEquals(5, task.getState());
            assertEquals(3, task.getThread());
            assertEquals(body.length, task.getLength());
            assertEquals(url, task.getUrl());
            assertTrue(task.isResume());
            assertFalse(task.isM3u());
            assertTrue(task.getPath().endsWith("MDM/clip.mp4"));
            // seq = 3145733 / 3 = 1048577, so the pieces are 0–1048576, 1048577–2097153 and
            // 2097154–3145732, with the last one taking the remainder.
            long seq = body.length / 3;
            List<Item> items = task.getItems();
            assertEquals(3, items.size());
            for (int i = 0; i < 3; i++) {
                assertEquals(i * seq, items.get(i).getStart());
                assertEquals(i == 2 ? body.length - 1 : (i + 1) * seq - 1, items.get(i).getEnd());
            }
            // Pressing start must also have started DownloadService.
            Intent service = shadowOf(activity).getNextStartedService();
            assertEquals(DownloadService.class.getName(), service.getComponent().getClassName());
        } finally {
            server.shutdown();
        }
    }

    @Test
    public void aRelativeRedirectIsFollowedOnTheSameServer() throws Exception {
        MockWebServer server = new MockWebServer();
        // A relative Location with no leading slash, resolved against an address that has no path.
        server.enqueue(new MockResponse().setResponseCode(302).setHeader("Location", "files/clip.mp4"));
        server.enqueue(new MockResponse().setResponseCode(206).setHeader("Content-Range", "bytes 0-9/10").setBody("0123456789"));
        server.start();
        try {
            // An address with no path, on the server's own port.
            String url = server.url("/").toString().replaceAll("/$", "");
            CreateTaskActivity activity = Robolectric.buildActivity(CreateTaskActivity.class,
                    new Intent(context, CreateTaskActivity.class).setData(Uri.parse(url))).setup().get();
            TextView size = activity.findViewById(R.id.size);
            await(() -> size.length() > 0);
            // Discards the first, redirected request.
            server.takeRequest();
            assertEquals("/files/clip.mp4", server.takeRequest().getPath());
            // The file name is taken from the last segment of the redirected path.
            assertEquals("clip.mp4", ((TextView) activity.findViewById(R.id.filename)).getText().toString());
        } finally {
            server.shutdown();
        }
    }

    @Test
    public void aDataUriThatCannotBeWrittenKeepsTheScreenOpen() throws Exception {
        // A file stands where the MDM folder would be made.
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "MDM");
        folder.getParentFile().mkdirs();
        // Must succeed, so a plain file really occupies the folder's name.
        assertTrue(folder.createNewFile());
        try {
            CreateTaskActivity activity = Robolectric.buildActivity(CreateTaskActivity.class, new Intent(context, CreateTaskActivity.class)
                    .setData(Uri.parse("data:text/plain;base64,aGk=")).putExtra("name", "hi.txt")).setup().get();
            TextView tips = activity.findViewById(R.id.tips);
            String asked = tips.getText().toString();
            assertTrue(shadowOf(activity).clickMenuItem(R.id.start));
            // Waits until the screen either closes or shows a new message in tips.
            await(() -> activity.isFinishing() || !asked.equals(tips.getText().toString()));
            // Writing failed, so the activity reports it in tips and stays open.
            assertFalse(activity.isFinishing());
        } finally {
            // Removes the file so the folder can be made again.
            folder.delete();
        }
    }
}
