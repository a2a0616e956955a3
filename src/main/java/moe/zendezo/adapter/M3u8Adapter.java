/*
 * Backs a Spinner with a list of playlist tags. The closed view and the drop-down rows are single
 * TextViews from the platform's spinner layouts, filled by getText. Rows are recycled through
 * convertView, and a tag's id is its position. The list is stored as given, not copied.
 */
package moe.zendezo.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import m3u.Tag;
import m3u.TagMedia;
import m3u.TagStream;

/**
 * The entries of a master playlist for a Spinner: a variant shows its resolution and bandwidth, a
 * rendition its type and name.
 */
public class M3u8Adapter extends BaseAdapter {
    private List<Tag> list;

    public M3u8Adapter(List<Tag> list) {
        this.list = list;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Tag getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return bind(position, convertView, parent, android.R.layout.simple_spinner_item);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return bind(position, convertView, parent, android.R.layout.simple_spinner_dropdown_item);
    }

    private View bind(int position, View convertView, ViewGroup parent, int layout) {
        TextView view = (TextView) (convertView != null ? convertView
                : LayoutInflater.from(parent.getContext()).inflate(layout, parent, false));
        view.setText(getText(getItem(position)));
        return view;
    }

    /**
     * E.g. "1280x720 2.5Mbps", "AUDIO 中文", or the url for anything else.
     */
    private static String getText(Tag tag) {
        if (tag instanceof TagStream) {
            TagStream ts = (TagStream) tag;
            StringBuilder sb = new StringBuilder();
            if (ts.getResolution() != null) sb.append(ts.getResolution()).append(" ");
            // Bandwidth in bits per second is shown as Mbps to one decimal: 2500000 gives
            // "2.5Mbps".
            if (ts.getBandwidth() > 0) sb.append(String.format("%.1fMbps", ts.getBandwidth() / 1000000f));
            // With neither resolution nor bandwidth, the builder stays empty and the URL is shown
            // instead. trim drops the trailing space of a resolution shown without bandwidth.
            return sb.length() == 0 ? ts.getUrl() : sb.toString().trim();
        } else if (tag instanceof TagMedia) {
            TagMedia tm = (TagMedia) tag;
            // A missing type adds no prefix, and a missing name falls back to the URL.
            return (tm.getType() == null ? "" : tm.getType() + " ") + (tm.getName() == null ? tm.getUrl() : tm.getName());
        }
        return tag.getUrl();
    }
}
