package browser.fragment;

import android.app.Fragment;
import android.content.ContentResolver;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import browser.BrowserActivity;
import browser.adapter.SimpleTextAdapter;
import browser.utils.BackReport;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import moe.app.Promise;
import moe.browser.R;

import provider.DataStore;

/**
 * The moe:home page: the home tiles (DataStore.Home) as a list of their names, in the order they
 * were added. A tile opens its page in the current tab.
 */
public class HomeFragment extends Fragment implements BackReport, AdapterView.OnItemClickListener {
    private final List<String> names = new ArrayList<>();
    private final List<String> urls = new ArrayList<>();
    private SimpleTextAdapter mAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView listView = new ListView(inflater.getContext());
        listView.setAdapter(mAdapter = new SimpleTextAdapter(names, R.layout.list_item_view));
        listView.setOnItemClickListener(this);
        return listView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final ContentResolver resolver = getActivity().getContentResolver();
        Promise.supply(new Supplier<List<String[]>>() {
            @Override
            public List<String[]> get() {
                List<String[]> tiles = new ArrayList<>();
                Cursor cursor = resolver.query(DataStore.Home.CONTENT_URI, new String[]{DataStore.Home.NAME, DataStore.Home.URI}, null, null, DataStore.Home.TIME);
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        tiles.add(new String[]{cursor.getString(0), cursor.getString(1)});
                    }
                    cursor.close();
                }
                return tiles;
            }
        }).then(new Consumer<List<String[]>>() {
            @Override
            public void accept(List<String[]> tiles) {
                names.clear();
                urls.clear();
                for (String[] tile : tiles) {
                    // A tile without a name shows its address.
                    names.add(tile[0] != null ? tile[0] : tile[1]);
                    urls.add(tile[1]);
                }
                mAdapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ((BrowserActivity) getActivity()).openUrl(urls.get(position));
    }

    /**
     * The list has nothing of its own to close, so Back goes on to the page.
     */
    @Override
    public boolean onBackPressed() {
        return false;
    }
}
