/*
 * Keeps its own list, filled by copying in refresh and emptied by clear, and binds each String[]
 * to search_history_item_view by its length. The adapter listens to the delete buttons: it finds
 * the row through the array stored as the button's tag, drops it from the list, then passes the
 * search key to the OnItemDeleteListener.
 */
package browser.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import moe.browser.R;

/**
 * The address field's suggestions. Each item is a String[]: {key} for a past search, which has a
 * delete button, or {title,url} for a bookmark or history entry.
 */
public class SearchHistoryAdapter extends BaseAdapter implements View.OnClickListener {
    /**
     * The adapter's own list; refresh copies data in, so later changes to the caller's list have
     * no effect here.
     */
    private final List<String[]> list = new ArrayList<>();
    private OnItemDeleteListener mOnItemDeleteListener;

    /**
     * Replaces the items with data.
     */
    public void refresh(List<String[]> data) {
        list.clear();
        list.addAll(data);
        notifyDataSetChanged();
    }

    public void clear() {
        list.clear();
        notifyDataSetChanged();
    }

    public void setOnItemDeleteListener(OnItemDeleteListener listener) {
        mOnItemDeleteListener = listener;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public String[] getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.search_history_item_view, parent, false);
            // Wired once per inflated view; the row is found later through the tag set on each
            // bind.
            convertView.findViewById(R.id.delete).setOnClickListener(this);
        }
        String[] item = getItem(position);
        TextView title = convertView.findViewById(R.id.title);
        TextView summary = convertView.findViewById(R.id.summary);
        View delete = convertView.findViewById(R.id.delete);
        if (item.length == 1) {
            title.setText(item[0]);
            summary.setVisibility(View.GONE);
            delete.setVisibility(View.VISIBLE);
            // Only search rows get a tag; bookmark rows hide the button, so a stale tag there is
            // never read.
            delete.setTag(item);
        } else {
            title.setText(item[0]);
            summary.setText(item[1]);
            summary.setVisibility(View.VISIBLE);
            delete.setVisibility(View.GONE);
        }
        return convertView;
    }

    /**
     * The delete button of a search row: the row leaves the list and the listener removes the
     * search from storage.
     */
    @Override
    public void onClick(View view) {
        String[] item = (String[]) view.getTag();
        // Arrays compare by identity, so this removes exactly the tapped array even if another
        // holds the same key.
        list.remove(item);
        notifyDataSetChanged();
        // The key is passed on after the row has left the list.
        if (mOnItemDeleteListener != null)
            mOnItemDeleteListener.onItemDelete(item[0]);
    }

    public interface OnItemDeleteListener {
        void onItemDelete(String key);
    }
}
