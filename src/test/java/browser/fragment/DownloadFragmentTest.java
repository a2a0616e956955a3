/*
 * Runs DownloadFragment in Robolectric against a real DownloadService binder and the
 * DownloadProvider store. It checks that a row's checkbox moves a throttled download between
 * states, and that the long-press rename changes both the file on disk and the stored name. Each
 * test seeds the provider, calls open() to bind the service and attach the fragment, then acts on
 * a list row and reads the provider back. Waiting mixes real sleeps with main-looper idling, so
 * background transfer progress and queued main-thread work can both advance.
 */
package browser.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import moe.zendezo.DownloadService;
import moe.zendezo.R;
import moe.zendezo.content.DownloadProvider;
import moe.zendezo.entity.Download;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

@RunWith(RobolectricTestRunner.class)
public class DownloadFragmentTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Polls the provider up to 500 times at 10 ms, about 5 s, until the task has the given state
     * and a nonzero finished count. It returns the last row it read even on timeout, so the
     * caller's assertion is what reports a failure.
     */
    private Download waitFor(String did, int state) throws InterruptedException {
        Download download = DownloadProvider.getInstance(context).query(did);
        for (int i = 0; i < 500 && (download.getState() != state || download.getFinished() == 0); i++) {
            Thread.sleep(10);
            // Idling after each sleep lets anything queued on the main looper run before the next
            // read.
            shadowOf(Looper.getMainLooper()).idle();
            download = DownloadProvider.getInstance(context).query(did);
        }
        return download;
    }

    /** Opens the downloads screen on a bound service. */
    private DownloadFragment open() {
        // Registering the service's binder for its ComponentName makes a bindService call for
        // DownloadService connect to this instance inside the test, without a real service
        // process.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(context, DownloadService.class),
                Robolectric.buildService(DownloadService.class).create().get().onBind(null));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DownloadFragment fragment = new DownloadFragment();
        // commitNow attaches the fragment synchronously, so getListView works straight away; the
        // idle then runs anything the attach queued.
        activity.getFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        return fragment;
    }

    @Test
    public void rowCheckBoxStartsAndPausesTheTask() throws Exception {
        MockWebServer server = new MockWebServer();
        // A 206 reply whose Content-Range covers all 65536 bytes, throttled to 4096 bytes per 100
        // ms: 65536 / 4096 = 16 chunks, about 1.6 s, which leaves time to uncheck the row while
        // bytes are still arriving.
        server.enqueue(new MockResponse().setResponseCode(206).setHeader("Content-Range", "bytes 0-65535/65536")
                .setBody(new Buffer().write(new byte[65536])).throttleBody(4096, 100, TimeUnit.MILLISECONDS));
        server.start();
        DownloadProvider provider = DownloadProvider.getInstance(context);
        provider.insertItem("d1", 0, 0, 65535);
        // Both rows share the id d1; the task points at the mock server's URL and saves slow.bin
        // under the app's external files dir.
        provider.insert("d1", "slow.bin", context.getExternalFilesDir(null).getPath(), 1, 7, 1, "{}", null, 65536,
                "slow.bin", null, server.url("/slow.bin").toString(), false, false, true);
        ListView list = open().getListView();
        assertEquals(1, list.getAdapter().getCount());
        // getView with no convertView builds a fresh row, and its checkbox is the control under
        // test.
        View row = list.getAdapter().getView(0, null, list);
        CheckBox check = row.findViewById(R.id.stateCheck);

        check.setChecked(true);
        // waitFor also requires finished > 0, so this passes only once bytes have landed, not on
        // the state change alone.
        assertEquals(2, waitFor("d1", 2).getState());
        check.setChecked(false);
        Download paused = waitFor("d1", 7);
        assertEquals(7, paused.getState());
        // A finished count strictly between 0 and 65536 shows the transfer stopped part way rather
        // than after it completed.
        assertTrue(paused.getFinished() > 0 && paused.getFinished() < 65536);
        server.shutdown();
    }

    @Test
    public void renameFromTheLongPressMenuRenamesTheFileAndTask() throws Exception {
        File dir = context.getExternalFilesDir(null);
        // A one-byte file, so the rename has a real file on disk to move.
        Files.write(new File(dir, "old.bin").toPath(), new byte[]{1});
        DownloadProvider provider = DownloadProvider.getInstance(context);
        provider.insert("d2", "old.bin", dir.getPath(), 1, 0, System.currentTimeMillis(), "{}", null, 1, "old.bin", null, null, false, false, false);
        DownloadFragment fragment = open();
        ListView list = fragment.getListView();
        // The long-click and menu handlers are called directly, which skips touch dispatch; the
        // popup shadow hands back the menu that the long click showed.
        fragment.onItemLongClick(list, list.getAdapter().getView(0, null, list), 0, 0);
        fragment.onMenuItemClick(ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(R.id.rename));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) shadowOf(dialog).getView()).setText("new.bin");
        // The positive button applies the name typed into the dialog's EditText; idling lets
        // queued work finish before disk and provider are checked.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(new File(dir, "new.bin").exists());
        assertEquals("new.bin", provider.query("d2").getName());
    }
}
