/*
 * Loads a bookmark into two text fields and checks them when the check item is tapped. It then
 * writes the trimmed title and address back to the Bookmarks provider by row id and pops itself
 * off the back stack. setData may run before or after the view exists, because onViewCreated
 * replays the stored data once the fields are found. The target is hidden in onCreate and shown
 * again in onDestroyView only on a real removal, so tearing down the view alone leaves it hidden.
 */
package browser.fragment;

import android.app.Fragment;
import android.content.ContentValues;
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

import provider.DataStore;

/**
 * Edits a bookmark's title and address (a BookmarkFragment row: _id, text1 title, text2 url). It
 * hides the screen that opened it (its target) while open and shows it again when it closes, so
 * that screen reloads its list.
 */
public class BookmarkEditFragment extends AnimeFragment implements Toolbar.OnMenuItemClickListener {
    private SimpleEmpty data;
    private EditText title;
    private EditText url;

    /**
     * The bookmark to edit; may come before the view exists.
     */
    public void setData(SimpleEmpty se) {
        data = se;
        // title stands for both fields, because onViewCreated always assigns the two together.
        if (title != null) {
            title.setText(se.text1);
            url.setText(se.text2);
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
        toolbar.setTitle(R.string.edit);
        toolbar.inflateMenu(R.menu.menu_check);
        toolbar.inflateMenu(R.menu.menu_close);
        toolbar.setOnMenuItemClickListener(this);
        title = (EditText) view.findViewById(R.id.text1);
        url = (EditText) view.findViewById(R.id.text2);
        // Replays a setData call that ran before the view was inflated.
        if (data != null) {
            setData(data);
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.check:
                // Both fields are trimmed, so input of only spaces counts as empty and shows the
                // matching toast without saving.
                String title = this.title.getText().toString().trim();
                String url = this.url.getText().toString().trim();
                if (TextUtils.isEmpty(title)) {
                    Toast.makeText(getActivity(), R.string.name_must_not_null, Toast.LENGTH_SHORT).show();
                    // break leaves the switch without popping, so the editor stays open for
                    // correction.
                    break;
                }
                if (TextUtils.isEmpty(url)) {
                    Toast.makeText(getActivity(), R.string.url_must_not_null, Toast.LENGTH_SHORT).show();
                    break;
                }
                ContentValues cv = new ContentValues();
                cv.put(DataStore.Bookmarks.TITLE, title);
                cv.put(DataStore.Bookmarks.URL, url);
                // The row is matched by its _id alone, and its other columns, such as its parent
                // folder, are left as they were.
                getActivity().getContentResolver().update(DataStore.Bookmarks.CONTENT_URI, cv, "_id=?", new String[]{data._id + ""});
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
        // isRemoving separates a real close from a view teardown, and isAdded avoids a transaction
        // on a target that has already left its manager.
        if (isRemoving() && target != null && target.isAdded()) {
            FragmentUtils.commit(getFragmentManager().beginTransaction().show(target));
        }
    }
}
