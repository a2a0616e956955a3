/*
 * Builds its list off the main thread. It loads every folder row sorted by title and works out
 * which keys to leave out, and on completion it replaces the folders and names lists and notifies
 * the adapter. folders and names stay index-aligned, so a click position picks the matching
 * folder. checked must be set before onViewCreated, because the moved ids are read only there; the
 * default empty array leaves nothing out.
 */
package browser.fragment;

import android.app.Fragment;
import android.content.ContentResolver;
import android.database.Cursor;
import android.os.Bundle;
import android.util.SparseIntArray;
import android.view.MenuItem;
import android.view.View;
import android.webkit.ValueCallback;
import android.widget.AdapterView;

import browser.adapter.SimpleTextAdapter;
import browser.empty.SimpleEmpty;
import browser.utils.FragmentUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Supplier;

import moe.browser.R;
import moe.app.Promise;

import provider.DataStore;

/**
 * Picks the folder to move checked bookmarks to: the top level first, then every folder but the
 * moved ones and those inside them. The pick goes to the target fragment, a
 * ValueCallback&lt;SimpleEmpty&gt;, as a folder whose text2 is its key (null for the top level).
 * The target is hidden while this is open and shown again when it closes.
 */
public class BookmarkFolderFragment extends ListFragment {
    /**
     * The values are bookmark _ids; the keys are list positions and are not used here.
     */
    private SparseIntArray checked = new SparseIntArray();
    private final List<SimpleEmpty> folders = new ArrayList<>();
    private final List<String> names = new ArrayList<>();
    private SimpleTextAdapter mAdapter;

    /**
     * The bookmarks being moved: positions mapped to row _ids.
     */
    public void setData(SparseIntArray checked) {
        this.checked = checked;
    }

    @Override
    public int getTitle() {
        return R.string.folder_select;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getTargetFragment() != null) {
            FragmentUtils.commit(getFragmentManager().beginTransaction().hide(getTargetFragment()));
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getToolbar().inflateMenu(R.menu.menu_close);
        getListView().setAdapter(mAdapter = new SimpleTextAdapter(names, R.layout.list_item_view));
        // The ids become strings so they can be compared with the string form of each folder's
        // _id.
        final Set<String> moved = new HashSet<>();
        for (int i = 0; i < checked.size(); i++) {
            moved.add(String.valueOf(checked.valueAt(i)));
        }
        final ContentResolver resolver = getActivity().getContentResolver();
        final String top = getString(R.string.bookmark);
        Promise.supply(new Supplier<List<SimpleEmpty>>() {
            @Override
            public List<SimpleEmpty> get() {
                List<SimpleEmpty> all = new ArrayList<>();
                Cursor cursor = resolver.query(DataStore.Bookmarks.CONTENT_URI,
                        new String[]{DataStore.Bookmarks._ID, DataStore.Bookmarks.TITLE, DataStore.Bookmarks.URL, DataStore.Bookmarks.PARENT},
                        DataStore.Bookmarks.TYPE + "=1", null, DataStore.Bookmarks.TITLE);
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        SimpleEmpty folder = new SimpleEmpty();
                        folder._id = cursor.getInt(0);
                        folder.text1 = cursor.getString(1);
                        folder.text2 = cursor.getString(2);
                        folder.text3 = cursor.getString(3);
                        folder.arg2 = 1;
                        all.add(folder);
                    }
                    cursor.close();
                }
                // A folder can't go into itself or a folder inside it.
                Set<String> skipped = new HashSet<>();
                // Seeds the excluded set with the keys of moved folders; moved plain bookmarks
                // match no folder id and add nothing.
                for (SimpleEmpty folder : all) {
                    if (moved.contains(String.valueOf(folder._id))) skipped.add(folder.text2);
                }
                // Repeats passes until one adds nothing, because rows sorted by title may list a
                // child before its parent is left out. Example: when moving A with child B and
                // grandchild C, pass one adds B, and also C if C comes after B; otherwise pass two
                // adds C, and a final pass adds nothing and ends the loop.
                for (boolean more = true; more; ) {
                    more = false;
                    for (SimpleEmpty folder : all) {
                        // skipped.add returns false for a key already present, so a pass counts as
                        // progress only when it leaves out a new folder; this limits the number of
                        // passes to the number of folders.
                        if (folder.text3 != null && skipped.contains(folder.text3) && skipped.add(folder.text2)) more = true;
                    }
                }
                List<SimpleEmpty> list = new ArrayList<>();
                // The top-level entry keeps _id 0 and a null text2 and is always first, so
                // position 0 picks it.
                SimpleEmpty root = new SimpleEmpty();
                root.text1 = top;
                root.arg2 = 1;
                list.add(root);
                for (SimpleEmpty folder : all) {
                    if (!skipped.contains(folder.text2)) list.add(folder);
                }
                return list;
            }
        }).then(new Consumer<List<SimpleEmpty>>() {
            @Override
            public void accept(List<SimpleEmpty> list) {
                // Both lists are refilled in the same callback so their positions stay aligned
                // with what the adapter shows.
                folders.clear();
                folders.addAll(list);
                names.clear();
                for (SimpleEmpty folder : list) {
                    names.add(folder.text1);
                }
                mAdapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ((ValueCallback<SimpleEmpty>) getTargetFragment()).onReceiveValue(folders.get(position));
        // The target gets the folder before this fragment is popped, while the target is still
        // added.
        getFragmentManager().popBackStack();
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        if (item.getItemId() == R.id.exit) {
            getFragmentManager().popBackStack();
        }
        return true;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Fragment target = getTargetFragment();
        // Shows the target again only on a real removal, not on a view teardown, and only while it
        // is still in its manager.
        if (isRemoving() && target != null && target.isAdded()) {
            FragmentUtils.commit(getFragmentManager().beginTransaction().show(target));
        }
    }
}
