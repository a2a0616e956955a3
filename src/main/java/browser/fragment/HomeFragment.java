/*
 * Shows the Home table in a four-column grid. load queries the table off the main thread, sorted
 * by time, and replaces the tiles list before notifying the adapter. A ContentObserver registered
 * in onViewCreated and removed in onDestroyView calls load on each change, so edits from the tile
 * editor or the add dialog refresh the grid. Taps arrive two ways: the adapter's listener for a
 * whole tile, and this fragment as the click listener of each tile's edit view. Both treat the
 * position one past the last stored tile as the add tile.
 */
package browser.fragment;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import browser.BrowserActivity;
import browser.empty.HomeEmpty;
import browser.fragment.home.HomeItemEditFragment;
import browser.list.adapter.BaseAdapter;
import browser.list.adapter.HomeItemAdapter;
import browser.utils.BackReport;
import browser.utils.FragmentUtils;
import browser.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import moe.app.Promise;
import moe.browser.R;

import provider.DataStore;

/**
 * The moe:home page: the home tiles (DataStore.Home) in a grid, in the order they were added,
 * then the "添加" tile. A tile opens its page in the current tab; its edit view opens the editor.
 * The grid reloads whenever the table changes.
 */
public class HomeFragment extends Fragment implements BackReport, BaseAdapter.OnClickListener, View.OnClickListener {
    private final List<HomeEmpty> tiles = new ArrayList<>();
    private RecyclerView mList;
    private HomeItemAdapter mAdapter;
    /**
     * The Handler on the main looper makes onChange, and so each call to load, start on the main
     * thread.
     */
    private final ContentObserver mObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
        @Override
        public void onChange(boolean selfChange) {
            load();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mList = new RecyclerView(inflater.getContext());
        mList.setLayoutManager(new GridLayoutManager(inflater.getContext(), 4));
        mList.setAdapter(mAdapter = new HomeItemAdapter(tiles));
        mAdapter.setOnClickListener(this);
        // The adapter leaves the tiles' edit views to its user.
        mList.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewAttachedToWindow(View view) {
                // Done on every attach, so both recycled and newly created tiles get this fragment
                // as their edit listener.
                view.findViewById(R.id.edit).setOnClickListener(HomeFragment.this);
            }

            @Override
            public void onChildViewDetachedFromWindow(View view) {
            }
        });
        return mList;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // With false, only changes notified on this exact URI or its ancestors trigger a reload,
        // not those on a row URI below it.
        getActivity().getContentResolver().registerContentObserver(DataStore.Home.CONTENT_URI, false, mObserver);
        // The first load runs here, and later loads come from the observer.
        load();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with the registration in onViewCreated, so no reload starts for a view that is
        // gone.
        getActivity().getContentResolver().unregisterContentObserver(mObserver);
    }

    private void load() {
        // The resolver is taken on the calling thread, so the background supplier never calls
        // getActivity.
        final ContentResolver resolver = getActivity().getContentResolver();
        Promise.supply(new Supplier<List<HomeEmpty>>() {
            @Override
            public List<HomeEmpty> get() {
                List<HomeEmpty> list = new ArrayList<>();
                // Sorted by the time column, so new tiles come last, just before the add tile.
                Cursor cursor = resolver.query(DataStore.Home.CONTENT_URI, new String[]{DataStore.Home._ID, DataStore.Home.NAME, DataStore.Home.URI, DataStore.Home.ICON}, null, null, DataStore.Home.TIME);
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        HomeEmpty tile = new HomeEmpty();
                        tile._id = cursor.getLong(0);
                        // A tile without a name shows its address.
                        tile.title = cursor.isNull(1) ? cursor.getString(2) : cursor.getString(1);
                        tile.url = cursor.getString(2);
                        // The icon blob may be null and is passed on as read.
                        tile.icon_blob = cursor.getBlob(3);
                        list.add(tile);
                    }
                    cursor.close();
                }
                return list;
            }
        }).then(new Consumer<List<HomeEmpty>>() {
            @Override
            public void accept(List<HomeEmpty> list) {
                // Cleared and refilled in one callback, just before the notify, so the adapter's
                // count changes only once.
                tiles.clear();
                tiles.addAll(list);
                mAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * A tap on a tile opens its page; on the last tile it adds one.
     */
    @Override
    public void onClick(RecyclerView.Adapter adapter, RecyclerView.ViewHolder vh) {
        // Example: with 3 stored tiles, positions 0 to 2 open pages and position 3 is the add
        // tile.
        int position = vh.getAdapterPosition();
        if (position == tiles.size()) {
            add();
        } else {
            ((BrowserActivity) getActivity()).openUrl(tiles.get(position).url);
        }
    }

    /**
     * A tap on a tile's edit view opens the editor; on the last tile it adds one.
     */
    @Override
    public void onClick(View v) {
        // Relies on the edit view being a direct child of the tile's root view, whose adapter
        // position is then looked up.
        int position = mList.getChildAdapterPosition((View) v.getParent());
        if (position == tiles.size()) {
            add();
        } else {
            // The editor goes over the main screen, whose manager is not this child fragment's, so
            // this fragment cannot be its target; the grid learns of the change by its observer.
            FragmentUtils.open(getActivity().getFragmentManager(), HomeItemEditFragment.class, (Bundle) null).setData(tiles.get(position));
        }
    }

    /**
     * Asks for a name and an address; with both, the tile is stored with the site's favicon.
     */
    private void add() {
        final Context context = getActivity();
        final EditText name = new EditText(context);
        name.setHint("名称");
        name.setSingleLine();
        final EditText uri = new EditText(context);
        uri.setHint("网址");
        uri.setSingleLine();
        uri.setText("http://");
        LinearLayout form = new LinearLayout(context);
        form.setOrientation(LinearLayout.VERTICAL);
        form.addView(name);
        form.addView(uri);
        new AlertDialog.Builder(context)
                .setTitle("添加")
                .setView(form)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String title = name.getText().toString().trim();
                        String url = uri.getText().toString().trim();
                        // Both trimmed fields must be non-empty, or the dialog closes with nothing
                        // saved; null is passed as the last argument.
                        if (!TextUtils.isEmpty(title) && !TextUtils.isEmpty(url)) {
                            Utils.saveHome(context, title, url, null);
                        }
                    }
                })
                .show();
    }

    /**
     * The grid has nothing of its own to close, so Back goes on to the page.
     */
    @Override
    public boolean onBackPressed() {
        return false;
    }
}
