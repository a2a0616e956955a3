/*
 * Shows home-page shortcuts as tiles, plus a trailing "添加" add tile outside sort mode. setSort
 * switches the mode and rebinds every row; in sort mode the add tile leaves the count and each
 * tile gets a rounded background. A tile whose item has no icon data shows its title as alt text
 * in place of an image. Click handling comes from BaseAdapter.
 */
package browser.list.adapter;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import browser.empty.HomeEmpty;

import java.util.List;

import moe.browser.R;

public class HomeItemAdapter extends BaseAdapter<HomeItemAdapter.ViewHolder> {

    private List<HomeEmpty> data;
    private boolean sortMode = false;

    public HomeItemAdapter(List<HomeEmpty> data) {
        this.data = data;
    }

    public void setSort(boolean sortMode) {
        this.sortMode = sortMode;
        notifyDataSetChanged();
    }

    @Override
    public HomeItemAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new HomeItemAdapter.ViewHolder(
            LayoutInflater.from(parent.getContext())
                .inflate(R.layout.browser_home_item, parent, false));
    }

    @Override
    public void onBindViewHolder(HomeItemAdapter.ViewHolder holder, int position) {
        int index = holder.getAdapterPosition();
        // The position one past the data is the add tile; for example, 5 shortcuts sit at
        // positions 0 to 4 and the add tile at 5, which exists only outside sort mode.
        if(index == this.data.size()) {
            holder.title.setText("添加");
            holder.icon.setImageResource(R.drawable.plus);
            holder.alt.setText(null);
        } else {
            HomeEmpty item = this.data.get(holder.getAdapterPosition());
            holder.title.setText(item.title);
            // With no icon_blob the image is cleared and the title is shown in alt; otherwise the
            // decoded icon is shown and alt is cleared.
            holder.icon.setImageBitmap(item.icon_blob == null ? null : item.getIcon());
            holder.alt.setText(
                item.icon_blob == null ? item.title : null);
        }
        // Both branches set the background, so a recycled tile never keeps the look of the other
        // mode.
        if(this.sortMode) {
            holder.itemView.setBackgroundResource(R.drawable.round_background);
        } else {
            holder.itemView.setBackgroundColor(Color.TRANSPARENT);
        }
    }

    @Override
    public int getItemCount() {
        // One extra row for the add tile, except in sort mode.
        return this.data.size() + (this.sortMode ? 0 : 1);
    }

    class ViewHolder extends BaseAdapter.ViewHolder {

        TextView title;
        TextView alt;
        ImageView icon;
        View edit;

        ViewHolder(View v) {
            super(v);
            title = (TextView) v.findViewById(R.id.title);
            alt = (TextView) v.findViewById(R.id.alt);
            icon = (ImageView) v.findViewById(R.id.icon);
            edit = v.findViewById(R.id.edit);
        }
    }
}
