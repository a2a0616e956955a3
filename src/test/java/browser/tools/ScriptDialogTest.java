/*
 * Exercises the user-script dialog. A snippet is added through the JsAddDialog editor, edited in
 * place, and run from its row. It is then run again automatically when a page of its host starts.
 * Row views are taken straight from the list adapter. The dialog's load listener records what
 * would run, so the wrapped code can be compared as text.
 */
package browser.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import browser.app.JsAddDialog;
import browser.app.ScriptDialog;
import javascript.Moe;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import moe.browser.R;

@RunWith(RobolectricTestRunner.class)
public class ScriptDialogTest {

    private static void fill(View editor, String name, String area, String js) {
        ((EditText) editor.findViewById(R.id.name)).setText(name);
        ((EditText) editor.findViewById(R.id.area)).setText(area);
        ((EditText) editor.findViewById(R.id.js)).setText(js);
        // Save is clicked only after all three fields are set, so the editor reads the final
        // values.
        editor.findViewById(R.id.save).performClick();
    }

    @Test
    public void addsEditsAndRunsASnippet() throws Exception {
        App app = new App();
        app.type("https://run.test/");
        ScriptDialog dialog = new ScriptDialog();
        List<String> ran = new ArrayList<>();
        // Collects each script the dialog hands out for running, instead of evaluating it.
        dialog.setOnLoadJSListener(ran::add);
        dialog.show(app.activity.getFragmentManager());
        App.idle();
        ListView list = dialog.getView().findViewById(R.id.listview);

        dialog.getView().findViewById(R.id.add).performClick();
        App.idle();
        View editor = app.activity.getFragmentManager().findFragmentByTag(JsAddDialog.class.getName()).getView();
        fill(editor, "Dark", "run.test", "document.body.style.background='#000'");
        // Saving completes asynchronously; the wait ends once the list shows one entry.
        App.waitFor(() -> list.getAdapter().getCount() == 1);
        // Builds a fresh row view from the adapter; later edits are seen only through another
        // getView call.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Dark", ((TextView) row.findViewById(R.id.title)).getText().toString());

        row.findViewById(R.id.edit).performClick();
        App.idle();
        editor = app.activity.getFragmentManager().findFragmentByTag(JsAddDialog.class.getName()).getView();
        assertEquals("document.body.style.background='#000'", ((EditText) editor.findViewById(R.id.js)).getText().toString());
        fill(editor, "Dark", "run.test", "document.body.style.background='#111'");
        App.idle();

        row = list.getAdapter().getView(0, null, list);
        row.findViewById(R.id.play).performClick();
        // Play wraps the saved body in an immediately invoked function, so x becomes
        // (function(){x})();.
        assertEquals("(function(){document.body.style.background='#111'})();", ran.get(0));
        // The page of its host runs it when it starts.
        Moe moe = (Moe) shadowOf(app.page()).getJavascriptInterface("moe");
        // onStart is retried until it returns true for the host the snippet names.
        App.waitFor(() -> moe.onStart("run.test"));
        App.idle();
        // The page evaluates the edited colour, not the first one.
        assertTrue(shadowOf(app.page()).getLastEvaluatedJavascript().contains("'#111'"));
    }
}
