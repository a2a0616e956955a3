/*
 * Binds strings to TextViews, sharing one bind routine between a Spinner's shown item and its
 * drop-down rows, which differ only in the layout inflated. Positions serve as ids.
 */
package browser.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;

/**
 * Shows each string in a layout whose text view has the id android.R.id.text1. The list is held by
 * reference, so changes to it show after notifyDataSetChanged().
 */
public class SimpleTextAdapter extends BaseAdapter {
    private List<String> list;
    private int layout, dropDownLayout;

    /**
     * For a Spinner: layout shows the chosen item, dropDownLayout the rows of the open list.
     */
    public SimpleTextAdapter(String[] list, int layout, int dropDownLayout) {
        // Arrays.asList wraps the array: the list has a fixed size, and writes to it change the
        // array.
        this.list = Arrays.asList(list);
        this.layout = layout;
        this.dropDownLayout = dropDownLayout;
    }

    public SimpleTextAdapter(List<String> list, int layout) {
        this.list = list;
        this.layout = layout;
        // One layout for both uses, as for a plain list.
        this.dropDownLayout = layout;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public String getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return bind(position, convertView, parent, layout);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return bind(position, convertView, parent, dropDownLayout);
    }

    private View bind(int position, View convertView, ViewGroup parent, int res) {
        // A recycled view is reused as given, so it must come from the same layout; getView and
        // getDropDownView recycle separately.
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(res, parent, false);
        }
        ((TextView) convertView.findViewById(android.R.id.text1)).setText(list.get(position));
        return convertView;
    }
}
