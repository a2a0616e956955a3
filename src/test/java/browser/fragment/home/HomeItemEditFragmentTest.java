/*
 * Checks the home tile editor and its helpers. HomeItemEditFragment loads a tile, keeps its fields
 * across hide and show, gets a new icon through a document pick followed by CropActivity, and
 * writes name, address and icon back to the Home table. HomeItemAdapter lists the tiles followed
 * by the add tile, and CropActivity returns a cropped, scaled bitmap. Native graphics mode gives
 * real Bitmap pixels and PNG encoding, which the crop test reads back. Results of started
 * activities are fed straight to onActivityResult, and each step is checked through the next
 * Intent the activity records.
 */
package browser.fragment.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toolbar;

import browser.empty.HomeEmpty;
import browser.list.adapter.HomeItemAdapter;
import browser.utils.FragmentUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import moe.CropActivity;
import moe.browser.R;
import moe.zalrefen.CircleImageView;
import provider.DataStore;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeItemEditFragmentTest {
    private final ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();

    /**
     * Up to 300 rounds of a 5 ms sleep and 20 ms of looper time, then a hard assertion on the
     * condition.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void editsATilesNameAddressAndIcon() throws InterruptedException {
        ContentValues cv = new ContentValues();
        cv.put("name", "Old");
        cv.put("uri", "https://old/");
        // In a fresh database this first row gets _id 1, which the HomeEmpty below and the final
        // query both depend on.
        cr.insert(DataStore.Home.CONTENT_URI, cv);
        HomeEmpty tile = new HomeEmpty();
        tile._id = 1;
        tile.title = "Old";
        tile.url = "https://old/";

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // setData is called before the looper is idled; the assertions below show the fields hold
        // the tile's values once it is.
        HomeItemEditFragment fragment = FragmentUtils.open(activity.getFragmentManager(), HomeItemEditFragment.class, (Bundle) null);
        fragment.setData(tile);
        shadowOf(Looper.getMainLooper()).idle();
        EditText name = fragment.getView().findViewById(R.id.text1);
        EditText uri = fragment.getView().findViewById(R.id.text2);
        assertEquals("Old", name.getText().toString());
        assertEquals("https://old/", uri.getText().toString());
        // Hiding and then showing through separately committed transactions checks that the name
        // field keeps its text instead of being reset.
        activity.getFragmentManager().beginTransaction().hide(fragment).commitNow();
        activity.getFragmentManager().beginTransaction().show(fragment).commitNow();
        assertEquals("Old", name.getText().toString());

        // The icon's row picks a picture, which goes to CropActivity, whose crop comes back.
        CircleImageView icon = fragment.getView().findViewById(R.id.icon);
        ((android.view.View) icon.getParent()).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        assertEquals("image/*", pick.getType());
        // Answering with code 518 and a picture URI is what starts the crop step, as the next
        // recorded Intent shows.
        fragment.onActivityResult(518, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://pictures/1")));
        Intent crop = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(CropActivity.class.getName(), crop.getComponent().getClassName());
        // aspectX 1 and a positive outputX are the crop settings checked here; the crop test below
        // sends the same keys.
        assertEquals(1, crop.getIntExtra("aspectX", 0));
        assertTrue(crop.getIntExtra("outputX", 0) > 0);
        // The crop comes back under code 7481 as a Bitmap in EXTRA_STREAM; a blank 8×8 bitmap is
        // enough to give the icon an image.
        fragment.onActivityResult(7481, Activity.RESULT_OK,
                new Intent().putExtra(Intent.EXTRA_STREAM, Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)));
        assertNotNull(icon.getImage());

        name.setText("New");
        uri.setText("https://new/");
        ((Toolbar) fragment.getView().findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.check, 0);
        // The save ends in Activity.onBackPressed, which Robolectric's shadow turns into finish().
        waitFor(activity::isFinishing);
        // Reads the saved row back by _id 1; the icon column must now hold a blob taken from the
        // cropped bitmap.
        Cursor cursor = cr.query(DataStore.Home.CONTENT_URI, new String[]{"name", "uri", "icon"}, "_id=1", null, null);
        assertTrue(cursor.moveToFirst());
        assertEquals("New", cursor.getString(0));
        assertEquals("https://new/", cursor.getString(1));
        assertNotNull(cursor.getBlob(2));
        cursor.close();
    }

    @Test
    public void homeItemAdapterShowsTheTilesThenTheAddTile() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        HomeEmpty tile = new HomeEmpty();
        tile.title = "Site";
        tile.url = "https://site/";
        RecyclerView view = new RecyclerView(activity);
        // Four columns leave room for both items, so both are laid out as children.
        view.setLayoutManager(new GridLayoutManager(activity, 4));
        view.setAdapter(new HomeItemAdapter(Collections.singletonList(tile)));
        activity.setContentView(view);
        shadowOf(Looper.getMainLooper()).idle();
        // One tile plus the add tile gives two children.
        assertEquals(2, view.getChildCount());
        assertEquals("Site", ((TextView) view.getChildAt(0).findViewById(R.id.title)).getText().toString());
        // Without an icon the name shows in its place.
        assertEquals("Site", ((TextView) view.getChildAt(0).findViewById(R.id.alt)).getText().toString());
        assertEquals("添加", ((TextView) view.getChildAt(1).findViewById(R.id.title)).getText().toString());
    }

    @Test
    public void cropActivityReturnsTheFramedPartAtTheAskedSize() throws Exception {
        // A 200×100 picture in solid red, so every pixel of any square the crop frames is red.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picture.png");
        Bitmap picture = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Intent intent = new Intent(Intent.ACTION_EDIT).setData(Uri.fromFile(file))
                .putExtra("aspectX", 1).putExtra("aspectY", 1).putExtra("outputX", 32).putExtra("outputY", 32);
        Activity activity = Robolectric.buildActivity(CropActivity.class, intent).setup().get();
        // Clicking menu item 0 on every round means the test doesn't depend on when the first
        // click takes effect; the loop ends once the activity finishes.
        waitFor(() -> {
            shadowOf(activity).clickMenuItem(0);
            return activity.isFinishing();
        });
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Bitmap result = shadowOf(activity).getResultIntent().getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(32, result.getWidth());
        assertEquals(32, result.getHeight());
        // (16, 16) is the centre of the 32×32 result; it stays pure red because the source is a
        // single colour and PNG is lossless.
        assertEquals(Color.RED, result.getPixel(16, 16));
    }
}
