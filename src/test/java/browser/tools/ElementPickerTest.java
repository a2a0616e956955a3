/*
 * Drives the element picker end to end through the App helper. A page is opened and block mode is
 * turned on from the toolbox. The page's message port then delivers an element's HTML, and the
 * picker turns it into a stored element-hiding rule. Order matters: the port exists only after
 * block mode starts, the selector arrives through the evaluate-JavaScript callback, and the rule
 * dialog must be confirmed before the database and the CSS interception show it. The test ends by
 * recreating the activity with the picker open.
 */
package browser.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.database.Cursor;
import android.view.View;
import android.webkit.WebMessage;
import android.widget.ActionMenuView;
import android.widget.EditText;

import browser.app.ReviewElementDialog;
import browser.webkit.MoeWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboWebMessagePort;
import org.robolectric.shadows.ShadowDialog;

import moe.browser.R;
import provider.DataStore;

@RunWith(RobolectricTestRunner.class)
public class ElementPickerTest {

    @Test
    public void picksAnElementAndBlocksItOnItsSite() throws Exception {
        App app = new App();
        app.type("https://ads.test/page");
        MoeWebView page = app.page();
        app.tapToolbox(R.id.block_mode);
        ReviewElementDialog picker = (ReviewElementDialog) app.activity.getFragmentManager().findFragmentByTag(ReviewElementDialog.class.getName());
        assertTrue(picker.isVisible());
        assertTrue(page.isBlockMode());
        // R.raw.mark is in the page; its end of the channel sends the chosen element's HTML.
        RoboWebMessagePort[] ports = shadowOf(page).getCreatedPorts().get(0);
        // Posting on the second port of the first created pair delivers to the app's end, as the
        // page's script would.
        ports[1].postMessage(new WebMessage("<div class=\"ad\"><p>buy</p></div>"));
        App.idle();
        EditText html = picker.getView().findViewById(R.id.textarea);
        // The expected text shows how the HTML is laid out: every tag and text node gets its own
        // line ending in a newline. Each nesting level adds four tabs, so p sits at four tabs and
        // its text at eight.
        assertEquals("<div class=\"ad\">\n\t\t\t\t<p>\n\t\t\t\t\t\t\t\tbuy\n\t\t\t\t</p>\n</div>\n", html.getText().toString());
        // Back closes the HTML editor first.
        app.activity.onBackPressed();
        App.idle();
        assertEquals(View.GONE, html.getVisibility());
        assertTrue(picker.isVisible());

        // Block asks the page's mask for the element's selector, then offers it as a rule.
        ((ActionMenuView) picker.getView().findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.block, 0);
        assertEquals("(function(){return window.mask.block();})();", shadowOf(page).getLastEvaluatedJavascript());
        // The value arrives JSON-quoted, as evaluateJavascript results do. The stored rule checked
        // below shows the quotes removed and the page's host prefixed with ##.
        shadowOf(page).getLastEvaluatedJavascriptCallback().onReceiveValue("\"div.ad\"");
        AlertDialog rule = (AlertDialog) ShadowDialog.getLatestDialog();
        rule.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        App.idle();

        // Only the pattern column is read. The first row is expected to be the new rule, so the
        // test relies on the AD table starting empty.
        Cursor cursor = app.activity.getContentResolver().query(DataStore.AD.CONTENT_URI, new String[]{"pattern"}, null, null, null);
        assertTrue(cursor.moveToFirst());
        assertEquals("ads.test##div.ad", cursor.getString(0));
        cursor.close();
        assertFalse(rule.isShowing());
        assertFalse(picker.isVisible());
        assertFalse(page.isBlockMode());
        // Blocking leaves the tab on the page it was showing.
        assertEquals("https://ads.test/page", app.tabs().getWebView().getUrl());
        // The site's pages load with the element hidden.
        shadowOf(page).getWebViewClient().onPageStarted(page, "https://ads.test/other", null);
        // Starting another page on the same host makes the injected stylesheet carry the stored
        // selector with a forced display:none.
        assertTrue(app.intercept("https://ads.test/moe_block.css").contains("div.ad{display:none!important}"));

        // turned with the picker open, the screen comes back
        app.tapToolbox(R.id.block_mode);
        // Recreating goes through the configuration-change path while block mode and the picker
        // are active again.
        app.controller.recreate();
        App.idle();
        assertTrue(app.controller.get().findViewById(R.id.bottom).isShown());
    }
}
