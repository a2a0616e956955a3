/*
 * One dialog class serves adding and editing: each show method sets the item field,
 * onDialogViewCreated fills the three fields from it, and onClick writes through the
 * ContentResolver. Every write is followed by JavaScriptManager.refresh and one Callback method:
 * delete and update tell the callback at once, insert only after the manager has reloaded.
 * Callback and item live only in fields, so the dialog must be opened through these show methods
 * on an instance built with a callback.
 */
package browser.app;

import android.app.FragmentManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import browser.empty.JavaScriptEmpty;
import browser.fragment.DialogFragment;
import browser.webkit.JavaScriptManager;

import moe.browser.R;

import provider.DataStore;

/**
 * Adds a JavaScript snippet (name, hosts, code) to DataStore.JavaScript, or edits or deletes one,
 * then reloads JavaScriptManager and tells the Callback.
 */
public class JsAddDialog extends DialogFragment implements View.OnClickListener {
    private Callback callback;
    /**
     * Null for a new snippet; when saving an edit, this object is updated in place, so whoever
     * holds it sees the new values.
     */
    private JavaScriptEmpty item;
    private EditText name, area, js;

    /**
     * Only for the FragmentManager re-creating the dialog; without a callback it closes.
     */
    public JsAddDialog() {
    }

    public JsAddDialog(Callback callback) {
        this.callback = callback;
    }

    /**
     * Opens the dialog for a new snippet.
     */
    public void show(FragmentManager manager) {
        // Cleared so a reused instance does not open on the snippet shown last.
        item = null;
        super.show(manager);
    }

    /**
     * Opens the dialog on an existing snippet.
     */
    public void show(FragmentManager manager, JavaScriptEmpty item) {
        this.item = item;
        super.show(manager);
    }

    @Override
    public View onCreateDialogView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.browser_javascript_add, parent, false);
    }

    @Override
    public void onDialogViewCreated(View view, Bundle savedInstanceState) {
        super.onDialogViewCreated(view, savedInstanceState);
        if (callback == null) {
            dismiss();
            return;
        }
        name = (EditText) view.findViewById(R.id.name);
        area = (EditText) view.findViewById(R.id.area);
        js = (EditText) view.findViewById(R.id.js);
        View delete = view.findViewById(R.id.delete);
        delete.setOnClickListener(this);
        view.findViewById(R.id.save).setOnClickListener(this);
        // The delete button shows only when editing, which is why the delete branch of onClick can
        // use item.
        if (item != null) {
            name.setText(item.name);
            area.setText(item.area);
            js.setText(item.getScript());
            delete.setVisibility(View.VISIBLE);
        } else {
            delete.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        ContentResolver cr = getActivity().getContentResolver();
        JavaScriptManager manager = JavaScriptManager.getInstance(getActivity());
        if (v.getId() == R.id.delete) {
            // Removes the row by its id; the manager is then reloaded and the callback told
            // without waiting for the reload.
            cr.delete(DataStore.JavaScript.CONTENT_URI, DataStore.JavaScript._ID + "=?", new String[]{String.valueOf(item.id)});
            manager.refresh(null);
            callback.onDelete(item);
        } else {
            ContentValues cv = new ContentValues();
            // Name and hosts are trimmed; the code is stored as typed.
            cv.put(DataStore.JavaScript.NAME, name.getText().toString().trim());
            cv.put(DataStore.JavaScript.AREA, area.getText().toString().trim());
            cv.put(DataStore.JavaScript.JS, js.getText().toString());
            if (item == null) {
                cr.insert(DataStore.JavaScript.CONTENT_URI, cv);
                // The dialog's list is read from the manager, so it is told once the manager has
                // read the new row.
                final Callback cb = callback;
                manager.refresh(new Runnable() {
                    @Override
                    public void run() {
                        cb.onInsert();
                    }
                });
            } else {
                cr.update(DataStore.JavaScript.CONTENT_URI, cv, DataStore.JavaScript._ID + "=?", new String[]{String.valueOf(item.id)});
                // The saved values are copied back into item, so it matches the stored row.
                item.name = cv.getAsString(DataStore.JavaScript.NAME);
                item.area = cv.getAsString(DataStore.JavaScript.AREA);
                item.setScript(cv.getAsString(DataStore.JavaScript.JS));
                manager.refresh(null);
                callback.onUpdate(item);
            }
        }
        // Every button closes the dialog after its write.
        dismiss();
    }

    public interface Callback {
        void onDelete(JavaScriptEmpty jse);

        void onInsert();

        void onUpdate(JavaScriptEmpty jse);
    }
}
