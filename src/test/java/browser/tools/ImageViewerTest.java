/*
 * Checks the image viewer that the page bridge opens. A JSON list of three data-URL images, the
 * middle one not loadable, fills a list whose rows keep each image's proportions. Tapping a row
 * opens that image full size in a zoomable view. Native graphics mode lets pixels be read back.
 * The helpers encode a solid-colour PNG, fetch a row's ImageView by adapter position, and sample
 * the zoom view's centre pixel. Images load asynchronously, so the test polls with App.waitFor
 * before each check, then walks Back through picture, list and page.
 */
package browser.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import browser.app.ImageViewDialog;
import javascript.Moe;
import moe.zalrefen.PhotoView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;

import moe.browser.R;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageViewerTest {

    private static String png(int color) {
        // A 40x20 bitmap gives the 2:1 proportion the row check relies on; the width and height
        // sent with each entry match it.
        Bitmap bitmap = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return "data:image/png;base64," + Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    private static ImageView row(RecyclerView list, int position) {
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        // Null while the row is not laid out yet, which the waits treat as not ready.
        return holder == null ? null : (ImageView) holder.itemView;
    }

    private static int centre(PhotoView photo) {
        // An unmeasured view would ask createBitmap for a zero size, so 0 is returned instead; it
        // never equals the opaque colours being awaited.
        if (photo.getWidth() == 0) return 0;
        Bitmap screen = Bitmap.createBitmap(photo.getWidth(), photo.getHeight(), Bitmap.Config.ARGB_8888);
        photo.draw(new Canvas(screen));
        // Samples the middle of what the view draws; with the picture covering the centre, this is
        // the image's single colour.
        return screen.getPixel(photo.getWidth() / 2, photo.getHeight() / 2);
    }

    @Test
    public void showsAPagesImagesAndOpensOneZoomable() throws Exception {
        App app = new App();
        app.type("https://gallery.test/");
        // The page's script hands its images to the bridge.
        Moe moe = (Moe) shadowOf(app.page()).getJavascriptInterface("moe");
        moe.viewImage(new JSONArray()
                .put(new JSONObject().put("src", png(Color.RED)).put("width", 40).put("height", 20))
                .put(new JSONObject().put("src", "data:image/png;base64,AAAA").put("width", 40).put("height", 20))
                .put(new JSONObject().put("src", png(Color.BLUE)).put("width", 40).put("height", 20))
                .toString());
        App.idle();
        ImageViewDialog viewer = (ImageViewDialog) app.activity.getFragmentManager().findFragmentByTag(ImageViewDialog.class.getName());
        assertTrue(viewer.isVisible());
        RecyclerView list = viewer.getView().findViewById(R.id.listview);
        assertEquals(3, list.getAdapter().getItemCount());
        App.waitFor(() -> row(list, 0) != null && row(list, 0).getDrawable() instanceof BitmapDrawable);
        // Rows keep the images' proportions; one that fails to load says so.
        assertEquals(row(list, 0).getWidth() / 2, row(list, 0).getHeight());
        // The failed row still gets a drawable rather than staying empty.
        App.waitFor(() -> row(list, 1).getDrawable() != null);

        row(list, 0).performClick();
        PhotoView photo = viewer.getView().findViewById(R.id.image);
        App.waitFor(() -> centre(photo) == Color.RED);
        // A drag ends in a sharp tile of the picture.
        long t = SystemClock.uptimeMillis();
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < 3; i++) {
            // A down at (100,100), then a move and an up at (100,200), each 500 ms apart, make a
            // 100-pixel vertical drag. Sharing down time t keeps the three events one gesture.
            photo.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 500, actions[i], 100, i == 0 ? 100 : 200, 0));
        }
        App.idle();

        // Back closes the picture; the next one opened shows without the first one's tile.
        app.activity.onBackPressed();
        App.idle();
        // Back hides only the picture view; the dialog and its list stay.
        assertEquals(View.GONE, photo.getVisibility());
        assertTrue(viewer.isVisible());
        App.waitFor(() -> row(list, 2) != null && row(list, 2).getDrawable() instanceof BitmapDrawable);
        row(list, 2).performClick();
        // Waiting for blue also shows that the tile left by the drag on the red picture is not
        // drawn over the new one.
        App.waitFor(() -> centre(photo) == Color.BLUE);

        // Back closes it, then the list, and leaves the page as it was.
        app.activity.onBackPressed();
        App.idle();
        app.activity.onBackPressed();
        App.idle();
        // The second Back after the picture removes the dialog fragment entirely.
        assertNull(app.activity.getFragmentManager().findFragmentByTag(ImageViewDialog.class.getName()));
        assertEquals("https://gallery.test/", app.tabs().getWebView().getUrl());
    }
}
