/*
 * Tests installing web apps packaged as zip files from the moe:app page through the Moe bridge.
 * Each test starts from a released AppManager and releases it again afterwards, so installed
 * packages do not carry over between tests. The zip helper always writes info.json first, with
 * package hello, title Hello and the given version, then the name/content pairs it is given.
 * install answers the page's document picker with that file. refusal waits for the alert that
 * reports a rejected package, dismisses it and returns its message.
 */
package browser.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import app.AppManager;
import javascript.Moe;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class WebAppTest {
    private App app;
    private Moe moe;

    @Before
    public void openTheAppsPage() {
        // Releasing before building the App clears any manager state left by an earlier test in
        // the same process.
        AppManager.release();
        app = new App();
        app.type("moe:app");
        assertEquals("moe:app", app.page().getUrl());
        // What the page's script calls.
        moe = (Moe) shadowOf(app.page()).getJavascriptInterface("moe");
    }

    @After
    public void release() {
        AppManager.release();
    }

    private static File zip(String name, int version, String... files) throws Exception {
        File zip = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("info.json"));
            out.write(new JSONObject().put("package", "hello").put("title", "Hello").put("version", version).toString().getBytes());
            // files holds pairs, so i steps by two: files[i] is the entry path and files[i+1] its
            // text.
            for (int i = 0; i < files.length; i += 2) {
                out.putNextEntry(new ZipEntry(files[i]));
                out.write(files[i + 1].getBytes());
            }
        }
        return zip;
    }

    /** The page's install button: the user picks the zip. */
    private void install(File zip) {
        moe.installApp();
        // The bridge opens a document picker for zip files; the test answers it with the chosen
        // file.
        ShadowActivity.IntentForResult pick = shadowOf(app.activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.getAction());
        assertEquals("application/zip", pick.intent.getType());
        shadowOf(app.activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(zip)));
    }

    private String refusal() throws InterruptedException {
        // The alert appears only after the package has been examined in the background, so the
        // test polls for it.
        App.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.dismiss();
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void installsListsOpensAndUninstallsAnApp() throws Exception {
        install(zip("hello.zip", 2, "index.html", "<h1>hi</h1>", "js/app.js", "go()"));
        // The success toast begins with the package title from info.json.
        App.waitFor(() -> "Hello安装成功".equals(ShadowToast.getTextOfLatestToast()));
        JSONArray apps = new JSONArray(moe.queryApps());
        assertEquals(1, apps.length());
        assertEquals("moe://hello", apps.getJSONObject(0).getString("href"));
        // The bare root serves index.html, and nested paths map to the matching files in the zip.
        assertEquals("<h1>hi</h1>", app.intercept("moe://hello/"));
        assertEquals("go()", app.intercept("moe://hello/js/app.js"));

        // Only upgrades: an older version of an installed package is refused.
        install(zip("old.zip", 1, "index.html", "<h1>old</h1>"));
        // Version 1 offered over installed version 2 is refused, and the installed page stays as
        // it was.
        assertTrue(refusal().startsWith("只能向高版本升级"));
        assertEquals("<h1>hi</h1>", app.intercept("moe://hello/"));

        // The page uninstalls by package name.
        assertTrue(moe.uninstall("hello"));
        App.waitFor(() -> "[]".equals(moe.queryApps()));
        // Uninstalling also deletes the unpacked folder under the external files app directory.
        assertFalse(new File(RuntimeEnvironment.getApplication().getExternalFilesDir("app"), "hello").exists());
    }

    @Test
    public void aZipThatBreaksWhileUnpackingIsReported() throws Exception {
        StringBuilder big = new StringBuilder();
        // Concatenating 0 to 19999 gives 88,890 characters, so even compressed the second entry
        // spans the middle of the file.
        for (int i = 0; i < 20000; i++) big.append(i);
        File zip = zip("broken.zip", 1, "index.html", big.toString());
        // Cut inside the second entry: info.json still reads, the unpacking fails.
        try (RandomAccessFile file = new RandomAccessFile(zip, "rw")) {
            // Halving the length keeps info.json, written first, but cuts the second entry and the
            // zip's central directory at the end.
            file.setLength(file.length() / 2);
        }
        install(zip);
        assertTrue(refusal().startsWith("解压失败"));
    }
}
