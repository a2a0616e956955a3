/*
 * Starts BrowserActivity on its home page and checks the tile grid held by ContentFragment's home
 * child fragment. A stored tile shows and opens its address, editing one through
 * HomeItemEditFragment updates the grid, and the add tile's dialog stores a new tile.
 * startWithTile writes the Home row through the ContentResolver before launch, so the grid loads
 * it at startup, and waitFor polls until the RecyclerView lays out the expected children. The
 * activity field holds the launched activity for content() and tabs(), which look up the fragment
 * and the current tab afresh on each call.
 */
package browser.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toolbar;

import browser.BrowserActivity;
import browser.content.ContentFragment;
import browser.fragment.home.HomeItemEditFragment;
import browser.webkit.WebViewManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import moe.browser.R;
import provider.DataStore;

@RunWith(RobolectricTestRunner.class)
public class HomeFragmentTest {
    private BrowserActivity activity;

    /**
     * Advances the main looper clock by a full second, so delayed posts run as well as pending
     * ones.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /**
     * Gives background work up to 300 rounds of a 5 ms sleep plus 20 ms of looper time, then
     * asserts, so a condition that is still false fails the test here.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Stores a tile, starts the app on moe:home and waits for the grid to show it. */
    private RecyclerView startWithTile(String name, String uri) throws InterruptedException {
        ContentValues cv = new ContentValues();
        cv.put("name", name);
        cv.put("uri", uri);
        cv.put("time", 1);
        RuntimeEnvironment.getApplication().getContentResolver().insert(DataStore.Home.CONTENT_URI, cv);
        activity = Robolectric.buildActivity(BrowserActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        idle();
        // The home fragment's root view is the RecyclerView itself; two children means the stored
        // tile plus the trailing add tile labelled 添加.
        final RecyclerView grid = (RecyclerView) content().getChildFragmentManager().findFragmentByTag("home").getView();
        waitFor(() -> grid.getChildCount() == 2);
        return grid;
    }

    private ContentFragment content() {
        return (ContentFragment) activity.getFragmentManager().findFragmentByTag(ContentFragment.class.getName());
    }

    private WebViewManager tabs() {
        return content().getContentHandler().getWebViewManager();
    }

    /**
     * The child index matches the adapter position here only because the few tiles all fit on
     * screen.
     */
    private static String title(RecyclerView grid, int position) {
        return ((TextView) grid.getChildAt(position).findViewById(R.id.title)).getText().toString();
    }

    @Test
    public void aStoredTileShowsAndOpensItsPage() throws InterruptedException {
        RecyclerView grid = startWithTile("Site", "https://site.test/");
        assertEquals("Site", title(grid, 0));
        assertEquals("添加", title(grid, 1));
        grid.getChildAt(0).performClick();
        idle();
        assertEquals("https://site.test/", tabs().getWebView().getUrl());
        // Opening a tile loads its address in the current tab and removes the home fragment.
        assertNull(content().getChildFragmentManager().findFragmentByTag("home"));
    }

    @Test
    public void anEditedTileReachesTheGrid() throws InterruptedException {
        final RecyclerView grid = startWithTile("Old", "https://old.test/");
        // The tile's edit button opens HomeItemEditFragment in the activity's own fragment
        // manager, not among ContentFragment's children.
        grid.getChildAt(0).findViewById(R.id.edit).performClick();
        idle();
        HomeItemEditFragment editor = (HomeItemEditFragment) activity.getFragmentManager()
                .findFragmentByTag(HomeItemEditFragment.class.getName());
        EditText name = editor.getView().findViewById(R.id.text1);
        assertEquals("Old", name.getText().toString());
        name.setText("New");
        ((Toolbar) editor.getView().findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.check, 0);
        // Both conditions are needed: an empty back stack shows the editor closed, and the new
        // title shows the grid reloaded, and either may happen first.
        waitFor(() -> activity.getFragmentManager().getBackStackEntryCount() == 0 && "New".equals(title(grid, 0)));
        // The tab is still on moe:home, so saving the edit did not navigate.
        assertEquals("moe:home", tabs().getWebView().getUrl());
    }

    @Test
    public void theAddTileStoresANewTile() throws InterruptedException {
        final RecyclerView grid = startWithTile("Site", "https://site.test/");
        grid.getChildAt(1).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog's view holds two EditText fields, the name first and the address second.
        ViewGroup form = (ViewGroup) shadowOf(dialog).getView();
        ((EditText) form.getChildAt(0)).setText("Added");
        ((EditText) form.getChildAt(1)).setText("https://added.invalid/");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> grid.getChildCount() == 3);
        // The new tile lands at position 1, after the existing tile and before the add tile.
        assertEquals("Added", title(grid, 1));
        assertEquals("添加", title(grid, 2));
    }
}
