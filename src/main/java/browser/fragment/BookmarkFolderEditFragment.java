/*
 * Checks a folder name and turns it into a key, "/" plus EncodeUtils.encode of the name. It then
 * either inserts a new folder row or updates an existing one and rewrites the parent column of its
 * children. Before writing, it queries for any row whose url equals the key and refuses if one is
 * found, except on a rename that keeps the same key. The data field picks the mode: null means
 * create.
 */
package browser.fragment;

import android.app.Fragment;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;
import android.widget.Toolbar;

import browser.empty.SimpleEmpty;
import browser.utils.FragmentUtils;

import moe.browser.R;
import moe.utils.EncodeUtils;

import provider.DataStore;

/**
 * Makes a bookmark folder (add) or renames one (setData). A folder's key, kept in its url column
 * and in its children's parent column, is "/" plus its encoded name, so renaming moves the
 * children to the new key, and two folders can't share a name. Like BookmarkEditFragment it hides
 * its target while open and shows it again when it closes.
 */
public class BookmarkFolderEditFragment extends AnimeFragment implements Toolbar.OnMenuItemClickListener {
    private String parent;
    private SimpleEmpty data;
    private EditText name;

    /**
     * A new folder in the folder with this key, or at the top level for null.
     */
    public void add(String parentKey) {
        parent = parentKey;
        // Clearing data matters when the instance is reused after a rename, because both the title
        // and the save path choose create mode when data is null.
        data = null;
    }

    /**
     * The folder to rename (a BookmarkFragment row: _id, text1 title, text2 key).
     */
    public void setData(SimpleEmpty se) {
        data = se;
        if (name != null) {
            name.setText(se.text1);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getTargetFragment() != null) {
            FragmentUtils.commit(getFragmentManager().beginTransaction().hide(getTargetFragment()));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.browser_edit, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        // The mode is read only here, so add or setData must come before the view is created for
        // the title to match.
        toolbar.setTitle(data == null ? R.string.create_folder : R.string.edit);
        toolbar.inflateMenu(R.menu.menu_check);
        toolbar.inflateMenu(R.menu.menu_close);
        toolbar.setOnMenuItemClickListener(this);
        name = (EditText) view.findViewById(R.id.text1);
        // A folder has only a name, so the address field of the shared layout is hidden.
        view.findViewById(R.id.text2).setVisibility(View.GONE);
        if (data != null) {
            setData(data);
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.check:
                String title = name.getText().toString().trim();
                if (TextUtils.isEmpty(title)) {
                    Toast.makeText(getActivity(), R.string.name_must_not_null, Toast.LENGTH_SHORT).show();
                    break;
                }
                String key = "/" + EncodeUtils.encode(title);
                ContentResolver cr = getActivity().getContentResolver();
                // A rename that keeps its key skips the check, because otherwise the folder would
                // find itself and refuse. Example: renaming "News" to "News " trims back to
                // "News", the key is equal, and the save goes ahead.
                if (data == null || !key.equals(data.text2)) {
                    Cursor cursor = cr.query(DataStore.Bookmarks.CONTENT_URI, new String[]{DataStore.Bookmarks._ID}, DataStore.Bookmarks.URL + "=?", new String[]{key}, null);
                    // Any matching row blocks the save, including a plain bookmark whose url
                    // happens to equal the key.
                    boolean exists = cursor != null && cursor.moveToFirst();
                    if (cursor != null) cursor.close();
                    if (exists) {
                        Toast.makeText(getActivity(), "已有同名文件夹", Toast.LENGTH_SHORT).show();
                        break;
                    }
                }
                ContentValues cv = new ContentValues();
                cv.put(DataStore.Bookmarks.TITLE, title);
                cv.put(DataStore.Bookmarks.URL, key);
                if (data == null) {
                    // A null parent puts the new folder at the top level.
                    cv.put(DataStore.Bookmarks.PARENT, parent);
                    // Type 1 marks the row as a folder; BookmarkFolderFragment lists only rows of
                    // this type.
                    cv.put(DataStore.Bookmarks.TYPE, 1);
                    cv.put(DataStore.Bookmarks.TIME, System.currentTimeMillis());
                    cr.insert(DataStore.Bookmarks.CONTENT_URI, cv);
                } else {
                    // The folder row is updated first, and its children are then found by the old
                    // key still held in data.text2.
                    cr.update(DataStore.Bookmarks.CONTENT_URI, cv, "_id=?", new String[]{data._id + ""});
                    ContentValues children = new ContentValues();
                    children.put(DataStore.Bookmarks.PARENT, key);
                    // Only direct children carry this folder's key as their parent, so folders
                    // nested deeper keep their own keys and need no change.
                    cr.update(DataStore.Bookmarks.CONTENT_URI, children, DataStore.Bookmarks.PARENT + "=?", new String[]{data.text2});
                }
                getFragmentManager().popBackStack();
                break;
            case R.id.exit:
                getFragmentManager().popBackStack();
                break;
        }
        return true;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Fragment target = getTargetFragment();
        if (isRemoving() && target != null && target.isAdded()) {
            FragmentUtils.commit(getFragmentManager().beginTransaction().show(target));
        }
    }
}
