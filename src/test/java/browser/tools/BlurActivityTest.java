/*
 * Checks the blur editor end to end. It must read a picture that a content provider only lends for
 * reading, and show a blurred, brightened copy when a seek bar is released. The shown bitmap must
 * stay usable while the next one is made, and the result must be written to the EXTRA_OUTPUT file
 * only when that file can be opened. The test paints a flat grey PNG and serves it through
 * Gallery, registered under gallery.test. It drives the activity through its bar callbacks and
 * options menu. Native graphics mode makes bitmaps really blur, compress and decode.
 */
package browser.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.widget.ImageView;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.Arrays;

import moe.BlurActivity;
import moe.browser.R;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BlurActivityTest {
    /**
     * Static so that Gallery, which Robolectric creates itself, can reach the file the test wrote.
     */
    private static File picture;

    /** A gallery that lends its pictures for reading only. */
    public static class Gallery extends ContentProvider {
        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Any mode other than read makes the open fail, so the activity would fail if it asked
            // to write the source.
            if (!"r".equals(mode)) throw new SecurityException("read only");
            return ParcelFileDescriptor.open(picture, ParcelFileDescriptor.MODE_READ_ONLY);
        }

        public boolean onCreate() { return true; }
        public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        public String getType(Uri uri) { return "image/png"; }
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String s, String[] a) { return 0; }
        public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void blursAndBrightensAReadOnlyPictureIntoTheOutput() throws Exception {
        picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "in.png");
        // A flat 40 by 30 grey keeps the same value after any blur, so the saved centre pixel's
        // red level reflects only the brightening: it starts at 60 and must end between 100 and
        // 140.
        Bitmap grey = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        grey.eraseColor(Color.rgb(60, 60, 60));
        try (FileOutputStream out = new FileOutputStream(picture)) {
            grey.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Robolectric.setupContentProvider(Gallery.class, "gallery.test");
        File output = new File(RuntimeEnvironment.getApplication().getCacheDir(), "out.webp");
        BlurActivity activity = open(output);
        ImageView image = activity.findViewById(R.id.blur_image);

        // Releasing a bar shows the blurred, brightened picture.
        Object shown = image.getDrawable();
        SeekBar blur = activity.findViewById(R.id.blur_blur);
        SeekBar light = activity.findViewById(R.id.blur_light);
        // Both bars are set first, so the run started by releasing one of them sees both values.
        blur.setProgress(200);
        light.setProgress(500);
        activity.onStopTrackingTouch(light);
        // The drawable changes identity once the background run posts its result, which the looper
        // idling in waitFor lets through.
        App.waitFor(() -> image.getDrawable() != shown);

        // Released again, the shown blur stays drawable while the next one is made (the run
        // waits here on the bar, whose getProgress is synchronized), and save state tapped
        // meanwhile leaves the picture the run draws from.
        Bitmap first = ((BitmapDrawable) image.getDrawable()).getBitmap();
        // Holding the bar's monitor blocks the run's synchronized getProgress call, freezing it
        // part-way so the checks below happen while a blur is pending.
        synchronized (blur) {
            activity.onStopTrackingTouch(blur);
            // Waits until some thread is BLOCKED with BlurActivity in its stack, meaning the run
            // has reached the bar.
            App.waitFor(() -> Thread.getAllStackTraces().entrySet().stream().anyMatch(e -> e.getKey().getState()
                    == Thread.State.BLOCKED && Arrays.toString(e.getValue()).contains("BlurActivity")));
            assertFalse(first.isRecycled());
            // Item 0 is tapped while the run is held; leaving the synchronized block then releases
            // the run.
            select(activity, 0);
        }
        App.waitFor(() -> ((BitmapDrawable) image.getDrawable()).getBitmap() != first);
        assertFalse(((BitmapDrawable) image.getDrawable()).getBitmap().isRecycled());

        // The action bar's save.
        save(activity);
        // save waits for finish, so the result code is final here.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Bitmap saved = BitmapFactory.decodeFile(output.getPath());
        assertEquals(40, saved.getWidth());
        assertEquals(30, saved.getHeight());
        int pixel = saved.getPixel(20, 15);
        // With grey 60 going in, the range 100 to 140 tolerates blur and WebP loss without
        // depending on an exact brightening factor.
        assertTrue(Color.red(pixel) > 100 && Color.red(pixel) < 140);

        // An output that cannot be opened is not reported as saved.
        BlurActivity failing = open(new File(output.getParentFile(), "missing/out.webp"));
        save(failing);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(failing).getResultCode());
    }

    private static BlurActivity open(File output) throws InterruptedException {
        // ACTION_EDIT carries the gallery Uri as data and a file Uri as EXTRA_OUTPUT, which is
        // where the save writes.
        BlurActivity activity = Robolectric.buildActivity(BlurActivity.class, new Intent(Intent.ACTION_EDIT)
                .setData(Uri.parse("content://gallery.test/pictures/1"))
                .putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(output))).setup().get();
        ImageView image = activity.findViewById(R.id.blur_image);
        // Loading runs off the main thread; a non-null drawable shows that the first picture is
        // up.
        App.waitFor(() -> image.getDrawable() != null);
        return activity;
    }

    private static void save(BlurActivity activity) throws InterruptedException {
        select(activity, 1);
        // Saving ends with finish, so isFinishing marks the write as complete.
        App.waitFor(activity::isFinishing);
    }

    private static void select(BlurActivity activity, int item) {
        // A fresh RoboMenu each time, filled by the activity's own onCreateOptionsMenu, so item
        // ids 0 and 1 are the activity's own items.
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onOptionsItemSelected(menu.findItem(item));
    }
}
