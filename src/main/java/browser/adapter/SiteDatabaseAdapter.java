/*
 * Shows a list of SimpleEmpty entries as rows in a list view, reusing row views where it can. Each
 * row puts the entry's text1 in the title and its arg1, formatted by FlowUtil.format, in the
 * summary.
 */
package browser.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import browser.empty.SimpleEmpty;

import java.util.List;

import moe.browser.R;

import utils.FlowUtil;

public class SiteDatabaseAdapter extends BaseAdapter {

    /**
     * This is the caller's own list, not a copy, and getCount and getView read it again on every
     * call.
     */
    private List<SimpleEmpty> list;

    public SiteDatabaseAdapter(List<SimpleEmpty> list) {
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
        // The position doubles as the id, so an id is not tied to an entry once the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) convertView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.browser_site_database_item, parent, false);

        final SimpleEmpty site = this.list.get(position);

        ((TextView) convertView.findViewById(R.id.title)).setText(site.text1);
        ((TextView) convertView.findViewById(R.id.summary)).setText(FlowUtil.format(convertView.getContext(), site.arg1));

        return convertView;
    }
}
