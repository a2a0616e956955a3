/*
 * Builds one single-choice list from two sources: the built-in engines from resources and the rows
 * of the search engine table. It keeps their address templates in uris, in the same order as the
 * rows. The current setting decides which row starts checked, and a click stores that row's
 * template.
 */
package browser.settings;

import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import browser.fragment.ListFragment;

import java.util.ArrayList;

import moe.browser.R;
import moe.velsania.Settings;

import provider.DataStore;

/**
 * Chooses the search engine: the built-in ones (R.array.search_engine names with the
 * R.array.search_engine_list addresses), then the rows of the engines table. The chosen address
 * template is saved as the "search_engine" setting and the screen closes.
 */
public class SearchEngineFragment extends ListFragment {
    /**
     * Parallel to the adapter's names: row i's template is uris.get(i).
     */
    private final ArrayList<String> uris = new ArrayList<>();

    @Override
    public int getTitle() {
        return R.string.search_engine;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ArrayList<String> names = new ArrayList<>();
        String[] builtInNames = getResources().getStringArray(R.array.search_engine);
        String[] builtInUris = getResources().getStringArray(R.array.search_engine_list);
        // The loop stops at the shorter array, so unequal resource arrays never overrun either
        // one.
        for (int i = 0; i < builtInNames.length && i < builtInUris.length; i++) {
            // the custom entry (an empty address) has no template to choose
            if (!builtInUris[i].isEmpty()) {
                names.add(builtInNames[i]);
                uris.add(builtInUris[i]);
            }
        }
        // Table rows are appended after the built-in ones, so their positions follow straight on.
        Cursor cursor = getActivity().getContentResolver().query(DataStore.SearchEngine.CONTENT_URI,
                new String[]{DataStore.SearchEngine.NAME, DataStore.SearchEngine.URI}, null, null, null);
        while (cursor.moveToNext()) {
            // Column 0 is the name and column 1 the address, in the order of the projection.
            names.add(cursor.getString(0));
            uris.add(cursor.getString(1));
        }
        cursor.close();
        ListView listView = getListView();
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_single_choice, names));
        // The saved template is looked up among the kept addresses, with the first built-in
        // address as the default. For example, a template equal to the second kept address checks
        // row 1.
        listView.setItemChecked(uris.indexOf(Settings.getString(getActivity().getContentResolver(), "search_engine", builtInUris[0])), true);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Because names and uris were filled together, the clicked position maps straight to its
        // template.
        Settings.put("search_engine", uris.get(position));
        // Leaving the back stack closes this screen once the choice is saved.
        getFragmentManager().popBackStack();
    }
}
