/*
 * Binds a list of MediaEmpty, held by reference, to simple_list_item_2 rows. Positions serve as
 * ids, and each bind refreshes the view's tag, so the popup reading it always gets the media
 * shown.
 */
package browser.adapter;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import browser.empty.MediaEmpty;

import java.util.List;

/**
 * The media found in a page, one two-line row each: title (the URL when there is none), then type
 * and URL. Each row view carries its MediaEmpty as tag, which the media popup reads on a click.
 */
public class MediaAdapter extends BaseAdapter {

    private List<MediaEmpty> list;

    public MediaAdapter(List<MediaEmpty> list) {
        super();
        this.list = list;
    }

    @Override
    public int getCount() {
        return this.list.size();
    }

    @Override
    public Object getItem(int position) {
        return this.list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) convertView = LayoutInflater.from(parent.getContext())
                .inflate(android.R.layout.simple_list_item_2, parent, false);

        MediaEmpty media = this.list.get(position);
        // Reset on every bind, since a recycled view still carries its last media.
        convertView.setTag(media);

        ((TextView) convertView.findViewById(android.R.id.text1)).setText(TextUtils.isEmpty(media.title) ? media.url : media.title);
        TextView summary = (TextView) convertView.findViewById(android.R.id.text2);
        summary.setSingleLine(true);
        // The middle ellipsis keeps both the type and the end of a long URL visible.
        summary.setEllipsize(TextUtils.TruncateAt.MIDDLE);
        // With a type, two spaces separate it from the URL.
        summary.setText(media.type == null ? media.url : media.type + "  " + media.url);

        return convertView;
    }
}
