/*
 * Runs find-in-page on the WebView passed to the constructor, and the WebView reports its counts
 * back through onFindResultReceived. onDialogViewCreated registers the dialog as the WebView's
 * find listener. onDestroyView removes the listener, clears the highlights and nulls mResult, so a
 * result that arrives later writes nothing. A dialog re-created without a WebView dismisses itself
 * before any listener is wired, so the handlers that use mWebView are never reached.
 */
package browser.app;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import browser.fragment.DialogFragment;

import moe.browser.R;

/**
 * Find in page: typing searches the page (WebView.findAllAsync), the previous and next buttons and
 * the IME action move between the matches, and the match count shows as "current/total". Closing
 * the dialog clears the highlights.
 */
public class SearchDialog extends DialogFragment implements TextWatcher, View.OnClickListener,
        TextView.OnEditorActionListener, WebView.FindListener {
    private WebView mWebView;
    private TextView mResult;

    /**
     * Only for the FragmentManager re-creating the dialog; without a page it closes.
     */
    public SearchDialog() {
    }

    public SearchDialog(WebView webView) {
        mWebView = webView;
    }

    @Override
    public View onCreateDialogView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.web_search_view, parent, false);
    }

    @Override
    public void onDialogViewCreated(View view, Bundle savedInstanceState) {
        super.onDialogViewCreated(view, savedInstanceState);
        // The page stays clear behind the panel, so its highlighted matches can be seen.
        setDimBehiend(0);
        // A re-created dialog has no page, so it closes here, before any listener that would use
        // mWebView is set.
        if (mWebView == null) {
            dismiss();
            return;
        }
        mResult = (TextView) view.findViewById(R.id.find_result);
        TextView key = (TextView) view.findViewById(R.id.search_key);
        key.addTextChangedListener(this);
        key.setOnEditorActionListener(this);
        view.findViewById(R.id.find_pre).setOnClickListener(this);
        view.findViewById(R.id.find_next).setOnClickListener(this);
        // The counts for the searches started below arrive through this listener, which
        // onDestroyView removes.
        mWebView.setFindListener(this);
        key.requestFocus();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Searches for the whole field text after every edit, not just the changed part, so each
        // keystroke starts a new count.
        mWebView.findAllAsync(s.toString());
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Any IME action steps forward, whatever actionId is, and returning true marks the action
        // as handled.
        mWebView.findNext(true);
        return true;
    }

    @Override
    public void onClick(View v) {
        // find_next steps forward, and any other view with this listener, here find_pre, steps
        // backward.
        mWebView.findNext(v.getId() == R.id.find_next);
    }

    @Override
    public void onFindResultReceived(int activeMatchOrdinal, int numberOfMatches, boolean isDoneCounting) {
        // activeMatchOrdinal is zero-based, so the first of 5 matches shows "1/5", and no match
        // shows "0/0". mResult is null once the view is destroyed, so a late result is dropped.
        if (mResult != null)
            mResult.setText(numberOfMatches == 0 ? "0/0" : (activeMatchOrdinal + 1) + "/" + numberOfMatches);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (mWebView != null) {
            // The listener is removed first, so clearing the matches does not report into a dialog
            // that no longer has a view.
            mWebView.setFindListener(null);
            mWebView.clearMatches();
        }
        mResult = null;
    }
}
