/*
 * Reorders bookmark rows by drag. attach makes this object the ListView's touch listener.
 * ACTION_DOWN on a row's icon strip records the dragged position, and each ACTION_MOVE over
 * another row asks the BookmarkAdapter to move the row there, scrolling when near an edge.
 * ACTION_UP or ACTION_CANCEL ends the drag and calls save. mPosition is the only state between
 * events; while it is INVALID_POSITION every event is returned unhandled, so the list scrolls and
 * clicks as usual.
 */
package browser.widget;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Rect;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import browser.adapter.BookmarkAdapter;

import java.util.Arrays;

import moe.app.Promise;
import moe.browser.R;

import provider.DataStore;

/**
 * Drag to reorder the rows of a bookmark list: a row is picked up by its icon, follows the finger
 * and, when let go, the new order is saved in the rows' ordernum. Bookmarks sort by
 * ifnull(ordernum, time), newest first; a drop hands the rows' own sort keys out again in the new
 * order, so the moved rows keep their place among the others and new bookmarks still come first.
 */
public class ItemTouchHelper implements View.OnTouchListener {
    private ListView mListView;
    /**
     * Adapter position of the dragged row while a drag is in progress, INVALID_POSITION otherwise.
     */
    private int mPosition = AdapterView.INVALID_POSITION;

    public void attach(ListView listView) {
        mListView = listView;
        listView.setOnTouchListener(this);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int x = (int) event.getX();
        int y = (int) event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Checked rows are kept by position, so rows don't move while some are checked.
                if (mListView.getChoiceMode() != AbsListView.CHOICE_MODE_NONE) return false;
                int position = mListView.pointToPosition(x, y);
                if (position == AdapterView.INVALID_POSITION) return false;
                // pointToPosition gives an adapter position, and subtracting the first visible
                // position turns it into a child index; rows without an icon view cannot be
                // dragged.
                View handle = mListView.getChildAt(position - mListView.getFirstVisiblePosition()).findViewById(R.id.icon);
                if (handle == null) return false;
                Rect rect = new Rect();
                handle.getDrawingRect(rect);
                mListView.offsetDescendantRectToMyCoords(handle, rect);
                // The handle is the strip left of the icon's right edge.
                if (x > rect.right) return false;
                mPosition = position;
                // Returning true keeps this down event from the list's own touch handling, so it
                // starts neither a scroll nor a click.
                return true;
            case MotionEvent.ACTION_MOVE:
                if (mPosition == AdapterView.INVALID_POSITION) return false;
                int to = mListView.pointToPosition(x, y);
                // pointToPosition gives INVALID_POSITION between rows or past the last one;
                // otherwise the row moves to the place under the finger, and mPosition follows so
                // the next move starts from there.
                if (to != AdapterView.INVALID_POSITION && to != mPosition) {
                    ((BookmarkAdapter) mListView.getAdapter()).move(mPosition, to);
                    mPosition = to;
                }
                // Near the top or bottom edge the list scrolls on, so rows can go past the screen.
                int edge = mListView.getHeight() / 8;
                // In a list 1600 pixels high the band is 200 pixels, and each move event inside it
                // scrolls by 50, so the speed depends on how often move events arrive.
                if (y < edge) {
                    mListView.scrollListBy(-edge / 4);
                } else if (y > mListView.getHeight() - edge) {
                    mListView.scrollListBy(edge / 4);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mPosition == AdapterView.INVALID_POSITION) return false;
                mPosition = AdapterView.INVALID_POSITION;
                // The order is saved once per drag, when the finger lifts, not on every move.
                save();
                return true;
        }
        return false;
    }

    /**
     * Writes the order shown into ordernum: the rows' sort keys, largest first, one per row from
     * the top, each kept below the one above it.
     */
    private void save() {
        ListAdapter adapter = mListView.getAdapter();
        // The ids are taken here in the order the list now shows; the deferred work gets only this
        // array and the resolver.
        final String[] ids = new String[adapter.getCount()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = String.valueOf(adapter.getItemId(i));
        }
        final ContentResolver cr = mListView.getContext().getContentResolver();
        Promise.async(new Runnable() {
            @Override
            public void run() {
                long[] keys = new long[ids.length];
                Cursor cursor = cr.query(DataStore.Bookmarks.CONTENT_URI, new String[]{"ifnull(ordernum, time)"},
                        "_id in (" + TextUtils.join(",", ids) + ")", null, null);
                // Without a cursor nothing is written.
                if (cursor == null) return;
                for (int i = 0; i < keys.length && cursor.moveToNext(); i++) {
                    keys[i] = cursor.getLong(0);
                }
                cursor.close();
                // The keys form a pool with no link to the rows they came from: after sorting, the
                // i-th row from the top gets the i-th largest key.
                Arrays.sort(keys);
                ContentValues cv = new ContentValues();
                long key = Long.MAX_VALUE;
                for (int i = 0; i < ids.length; i++) {
                    // Each key is kept at least one below the previous one, so the keys strictly
                    // decrease even when some are equal: keys 5, 9, 9 give the rows 9, 8 and 5.
                    key = Math.min(keys[keys.length - 1 - i], key - 1);
                    // One ContentValues is reused, and each update overwrites its ORDER_NUM.
                    cv.put(DataStore.Bookmarks.ORDER_NUM, key);
                    cr.update(DataStore.Bookmarks.CONTENT_URI, cv, "_id=?", new String[]{ids[i]});
                }
            }
        });
    }
}
