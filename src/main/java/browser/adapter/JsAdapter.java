/*
 * Supplies one browser_javascript_item row per JavaScriptEmpty, wiring each row's play and edit
 * buttons once to a ViewHolder kept as the view's tag. Each bind updates the holder's position, so
 * a tap hands the listeners a holder whose getPosition names the row now shown. The holder is an
 * inner class, which lets it reach the adapter's two listeners directly.
 */
package browser.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import browser.empty.JavaScriptEmpty;

import java.util.List;

import moe.browser.R;

/**
 * The rows of ScriptDialog: each snippet's name and hosts, with a run and an edit button. The list
 * is held by reference, so changes to it show after notifyDataSetChanged().
 */
public class JsAdapter extends BaseAdapter {
    private List<JavaScriptEmpty> list;
    private OnItemEditListener editListener;
    private OnItemPlayListener playListener;

    public JsAdapter(List<JavaScriptEmpty> list) {
        this.list = list;
    }

    public void setOnItemEditListener(OnItemEditListener listener) {
        editListener = listener;
    }

    public void setOnItemPlayListener(OnItemPlayListener listener) {
        playListener = listener;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public JavaScriptEmpty getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The snippet's id, not its position, so the ListView reports the stored row.
        return list.get(position).id;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.browser_javascript_item, parent, false);
            // Buttons are wired here, once per inflated view; later binds only change text and
            // position.
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Must be set on every bind, since the holder travels with a recycled view.
        holder.position = position;
        JavaScriptEmpty js = list.get(position);
        holder.title.setText(js.name);
        holder.summary.setText(js.area);
        return convertView;
    }

    public class ViewHolder implements View.OnClickListener {
        private TextView title, summary;
        private int position;

        ViewHolder(View view) {
            title = (TextView) view.findViewById(R.id.title);
            summary = (TextView) view.findViewById(R.id.summary);
            view.findViewById(R.id.play).setOnClickListener(this);
            view.findViewById(R.id.edit).setOnClickListener(this);
        }

        /**
         * The row's place in the list.
         */
        public int getPosition() {
            return position;
        }

        @Override
        public void onClick(View v) {
            // Only the play and edit buttons use this listener, so any view other than play means
            // edit.
            if (v.getId() == R.id.play) {
                if (playListener != null) playListener.onPlay(this);
            } else if (editListener != null) {
                editListener.onEdit(this);
            }
        }
    }

    public interface OnItemEditListener {
        void onEdit(ViewHolder holder);
    }

    public interface OnItemPlayListener {
        void onPlay(ViewHolder holder);
    }
}
