/*
 * Lists the stored user scripts, lets the user add or edit them through a JsAddDialog and runs one
 * through OnLoadJSListener. The list is created with the adapter in onDialogViewCreated and loaded
 * from JavaScriptManager in onActivityCreated. JsAddDialog callbacks keep it in sync: insert
 * reloads everything, delete removes the item locally and update only redraws.
 */
package browser.app;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import browser.adapter.JsAdapter;
import browser.empty.JavaScriptEmpty;
import browser.fragment.DialogFragment;
import browser.webkit.JavaScriptManager;

import java.util.ArrayList;
import java.util.List;

import moe.browser.R;

public class ScriptDialog extends DialogFragment implements View.OnClickListener,
        JsAdapter.OnItemEditListener,
        JsAdapter.OnItemPlayListener,
        JsAddDialog.Callback
{
    private List<JavaScriptEmpty> list;
    private JsAdapter mJsAdapter;
    @Override
    public View onCreateDialogView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.browser_javascript, parent, false);
    }

    @Override
    public void onDialogViewCreated(View view, Bundle savedInstanceState) {
        super.onDialogViewCreated(view, savedInstanceState);
        ListView listView = (ListView) view.findViewById(R.id.listview);
        // The adapter keeps a reference to this list, so later changes are shown after
        // notifyDataSetChanged.
        listView.setAdapter(mJsAdapter = new JsAdapter(this.list = new ArrayList<>()));
        ImageView add = (ImageView) view.findViewById(R.id.add);
        add.setOnClickListener(this);
        Drawable iconDrawable=add.getDrawable();
        if (iconDrawable!=null){
            // mutate() gives this icon its own drawable state, so the tint does not spread to
            // other uses of the same resource.
            iconDrawable=iconDrawable.mutate();
        }
        iconDrawable.setTint(add.getResources().getColor(R.color.accent));
        add.setImageDrawable(iconDrawable);
        mJsAdapter.setOnItemEditListener(this);
        mJsAdapter.setOnItemPlayListener(this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        refresh();
    }

    @Override
    public void onEdit(JsAdapter.ViewHolder holder) {
        // An existing JsAddDialog found by its class-name tag is reused instead of creating a
        // second one.
        JsAddDialog jad = (JsAddDialog) getFragmentManager().findFragmentByTag(JsAddDialog.class.getName());
        if (jad == null) {
            jad = new JsAddDialog(this);
        }
        // Opens the editor for the script at the row's adapter position.
        jad.show(getFragmentManager(), list.get(holder.getPosition()));
    }

    @Override
    public void onPlay(JsAdapter.ViewHolder holder) {
        if (loadJsListener!=null){
            // The script is wrapped in an immediately invoked function, so its var declarations
            // stay local and a top-level return is allowed.
            loadJsListener.onLoadJs("(function(){" + list.get(holder.getPosition()).getScript() + "})();");
        }
    }

    @Override
    public void onClick(View v) {
        JsAddDialog jad = (JsAddDialog) getFragmentManager().findFragmentByTag(JsAddDialog.class.getName());
        if (jad == null) {
            jad = new JsAddDialog(this);
        }
        jad.show(getFragmentManager());
    }

    @Override
    public void onDelete(JavaScriptEmpty jse) {
        list.remove(jse);
        mJsAdapter.notifyDataSetChanged();
    }

    @Override
    public void onInsert() {
        // After an insert the whole list is reloaded from JavaScriptManager.
        refresh();
    }

    @Override
    public void onUpdate(JavaScriptEmpty jse) {
        // No reload here; the list is only redrawn from the objects it already holds.
        mJsAdapter.notifyDataSetChanged();
    }

    private void refresh() {
        list.clear();
        list.addAll(JavaScriptManager.getInstance(getContext()).getAllScript());
        mJsAdapter.notifyDataSetChanged();
    }

    private OnLoadJSListener loadJsListener;

    public void setOnLoadJSListener(OnLoadJSListener loadJSListener) {
        loadJsListener = loadJSListener;
    }

    public interface OnLoadJSListener{
        void onLoadJs(String js);
    }
}
