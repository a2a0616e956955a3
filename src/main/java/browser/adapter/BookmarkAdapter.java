/*
 * Binds SimpleEmpty rows to a ListView with one layout, browser_item_menu, whose icon and summary
 * differ by row type. The caller's list and checked map are held by reference, so the caller
 * changes them and calls notifyDataSetChanged; move reorders the list itself. getItemViewType
 * keeps recycled views within one type, which lets getView set the type-specific parts only when
 * it inflates.
 */
package browser.adapter;

import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import browser.empty.SimpleEmpty;

import java.util.List;

import moe.browser.R;

/**
 * Bookmark and folder rows for a ListView. Each item's arg2 is its row type: 0 for a bookmark
 * (title and address), 1 for a folder (title only). Positions in the checked map are highlighted,
 * and each row's menu button, shown while nothing is checked, goes to the OnItemMenuClickListener.
 */
public class BookmarkAdapter extends BaseAdapter {
    /**
     * The caller's list, not a copy; move reorders it in place.
     */
    private List<SimpleEmpty> data;
    /**
     * Keys are row positions; only whether a key is present matters here, and an empty map means
     * no selection.
     */
    private SparseIntArray checked;
    private OnItemMenuClickListener listener;

    public BookmarkAdapter(List<SimpleEmpty> data, SparseIntArray checked) {
        this.data = data;
        this.checked = checked;
    }

    public void setOnItemMenuClickListener(OnItemMenuClickListener l) {
        listener = l;
    }

    /**
     * Moves the row at from to to, shifting the rows between (ItemTouchHelper's drag).
     */
    public void move(int from, int to) {
        // remove runs first, so to indexes the shortened list: moving 0 to 2 in [A,B,C,D] gives
        // [B,C,A,D].
        data.add(to, data.remove(from));
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int position) {
        return data.get(position);
    }

    /**
     * The row's _id, so the ListView hands it to the click listeners.
     */
    @Override
    public long getItemId(int position) {
        return data.get(position)._id;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // arg2 must be 0 or 1, inside getViewTypeCount, so the ListView only hands back a view
        // inflated for the same type.
        return data.get(position).arg2;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        SimpleEmpty item = data.get(position);
        // Icon and summary visibility depend only on the type, so they are set once here and stay
        // right on reuse.
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.browser_item_menu, parent, false);
            ((ImageView) convertView.findViewById(R.id.icon)).setImageResource(item.arg2 == 1 ? R.drawable.folder_star : R.drawable.star);
            convertView.findViewById(R.id.summary).setVisibility(item.arg2 == 1 ? View.GONE : View.VISIBLE);
        }
        ((TextView) convertView.findViewById(R.id.title)).setText(item.text1);
        ((TextView) convertView.findViewById(R.id.summary)).setText(item.text2);
        // Set or cleared on every bind, since a recycled view may still carry another row's
        // highlight.
        if (checked.indexOfKey(position) >= 0) {
            convertView.setBackgroundResource(R.color.highlight);
        } else {
            convertView.setBackground(null);
        }
        View menu = convertView.findViewById(R.id.menu);
        menu.setVisibility(checked.size() == 0 ? View.VISIBLE : View.GONE);
        // A new listener each bind captures this row's position, replacing the one from the view's
        // last use.
        menu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) listener.onItemMenuClick(position, v);
            }
        });
        return convertView;
    }

    public interface OnItemMenuClickListener {
        /**
         * The menu button of the row at index was tapped; v is the button.
         */
        void onItemMenuClick(int index, View v);
    }
}
