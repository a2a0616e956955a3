/*
 * Lets the user pick an element in a MoeWebView, shows its HTML in an editable text area and turns
 * it into a hide rule. show() stores the web view before the fragment is attached, so show() must
 * come first. onActivityCreated then injects the raw mark script, opens a message channel and
 * calls reset() to select the element under the last click point. The page posts the element's
 * HTML back on the channel; onElementChanged formats it and fills the text area. Toolbar items and
 * gestures on the block button drive page-side window.mask calls. block() saves the chosen
 * selector as a host##selector rule. onDestroyView closes the port and detaches from the web view.
 */
package browser.app;

import adblock.AdBlockManager;

import android.app.AlertDialog;
import android.app.FragmentManager;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Layout;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebMessage;
import android.webkit.WebMessagePort;
import android.widget.ActionMenuView;
import android.widget.EditText;

import browser.BrowserActivity;
import browser.fragment.DialogFragment;
import browser.utils.BackReport;
import browser.webkit.MoeWebView;
import browser.widget.ScrollView;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Locale;

import moe.app.Promise;
import moe.browser.R;

import provider.DataStore;

import utils.StringUtils;

public class ReviewElementDialog extends DialogFragment implements
        ActionMenuView.OnMenuItemClickListener,BackReport,View.OnTouchListener,GestureDetector.OnGestureListener {
    /**
     * Set by show() and cleared in onDestroyView; every page call checks it for null because menu
     * and touch callbacks can arrive after detach.
     */
    private MoeWebView webView;
    private EditText textarea;
    private View rootView,blockButton;
    /**
     * Script text read from the raw mark resource; it stays null if reading fails.
     */
    private String mark;
    /**
     * Channel pair from createWebMessageChannel: port 0 stays here for incoming element data, port
     * 1 is handed to the page.
     */
    private WebMessagePort[] ports;
    private MenuItem editItem;
    private GestureDetector gesture;
    /**
     * True once the current gesture turned into a long press; reset on each onDown so the preview
     * is ended only for gestures that started it.
     */
    private boolean longPress;
    @Override
    public boolean cancelableOnTouchOutside() {
        return false;
    }

    @Override
    public View onCreateDialogView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.browser_review_view,parent,false);
    }

    @Override
    public void onDialogViewCreated(View view,Bundle savedInstanceState) {
        super.onDialogViewCreated(view,savedInstanceState);
        textarea= (EditText) view.findViewById(R.id.textarea);
        rootView=view;
        ((ScrollView)view.findViewById(R.id.scroll)).setMaxHeight((int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,256,view.getResources().getDisplayMetrics()));
        browser.widget.ActionMenuView toolbar=(browser.widget.ActionMenuView)view.findViewById(R.id.toolbar);
        getActivity().getMenuInflater().inflate(R.menu.reviewele_toolbar,toolbar.getMenu());
        getActivity().getMenuInflater().inflate(R.menu.menu_block,toolbar.getMenu());
        // Three menus are inflated into the same toolbar, so the block, edit and other item ids
        // are looked up from one shared menu.
        getActivity().getMenuInflater().inflate(R.menu.menu_edit,toolbar.getMenu());
        blockButton=toolbar.findViewById(R.id.block);
        // The block button gets a raw touch listener so a tap blocks and a long press shows a
        // preview.
        blockButton.setOnTouchListener(this);
        gesture=new GestureDetector(getContext(),this);
        gesture.setIsLongpressEnabled(true);
        toolbar.setOnMenuItemClickListener(this);
        editItem=toolbar.getMenu().findItem(R.id.edit);
        // The inflated background is made invisible; onActivityCreated later replaces it with a
        // bitmap-based or solid-colour background.
        view.getBackground().setAlpha(0);
        textarea.setTextColor(getResources().getColor(R.color.title));
        textarea.setBreakStrategy(Layout.BREAK_STRATEGY_HIGH_QUALITY);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The root view is made non-clickable so it does not consume clicks itself.
        view.setClickable(false);
    }

    @Override
    public boolean useSystemBackground() {
        return false;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setDimBehiend(0.05f);
        try{
            InputStream inputStream=getResources().openRawResource(R.raw.mark);
            mark=StringUtils.getString(inputStream);
            inputStream.close();
        }catch (IOException e){}
        if(webView!=null){
            webView.evaluateJavascript(mark);
            ports=webView.createWebMessageChannel();
            // Port 1 travels with the "moe_init" message to any origin ("*"); anything the page
            // later posts on it arrives at port 0's ElementMessageCallback.
            webView.postWebMessage(new WebMessage("moe_init",new WebMessagePort[]{ports[1]}), Uri.parse("*"));
            ports[0].setWebMessageCallback(new ElementMessageCallback());
        }
        BrowserActivity act= (BrowserActivity) getActivity();
        Bitmap bitmap=act.getBackgroundBitmap();
        if (bitmap!=null){
            // The bitmap background is applied from a global layout listener because it needs the
            // root view's laid-out state.
            rootView.getViewTreeObserver().addOnGlobalLayoutListener(new GlobalLayoutListener(rootView,bitmap));
        }else {
            rootView.setBackground(new ColorDrawable(getResources().getColor(R.color.background)));
        }
        // Runs after the channel is set up, so the first selected element is reported over the
        // port. Recreated by the FragmentManager, the dialog has no page to point at.
        if (webView != null)
            reset();
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // With no web view (for example after a recreation without show()), any item just closes
        // the dialog.
        if (webView==null){
            dismiss();
            return true;
        }
        switch (item.getItemId()){
            case R.id.block:
                if (webView!=null)this.block();
                break;
            case R.id.full:
                webView.evaluateJavascript("window.mask.full();");
                // If the editor is open, the page is put back into edit mode after the full/exit
                // switch.
                if (textarea.getVisibility()==View.VISIBLE)edit();
                break;
            case R.id.full_exit:
                webView.evaluateJavascript("window.mask.exit();");
                if (textarea.getVisibility()==View.VISIBLE)edit();
                break;
            case R.id.edit:
                if (textarea.getVisibility()==View.VISIBLE){
                    // Tabs and newlines added by format() are removed, then backslashes and single
                    // quotes are escaped to fit a single-quoted JS literal; e.g. a'b becomes a\'b.
                    // Backslashes go first, or the ones added for quotes would be doubled.
                    webView.evaluateJavascript(String.format("window.mask.setValue('%s');",textarea.getText().toString().replaceAll("\t","").replaceAll("\n","").replace("\\","\\\\").replace("'","\\'")));
                    textarea.clearFocus();
                    textarea.setVisibility(View.GONE);
                    editItem.setIcon(R.drawable.edit);
                }else {
                    editItem.setIcon(R.drawable.check);
                    // The text area itself is made visible later by onElementChanged, not here.
                    edit();
                }
                break;
            case R.id.exit:
                if (textarea.getVisibility()==View.VISIBLE){
                    textarea.clearFocus();
                    textarea.setVisibility(View.GONE);
                    editItem.setIcon(R.drawable.edit);
                }else {
                    // With the editor closed, exit behaves like the system back key.
                    getActivity().onBackPressed();
                }
                break;
        }
        return true;
    }

    private void edit(){
        // setTimeout with 0 defers window.mask.edit() until the current script task has finished.
        if (webView!=null)webView.evaluateJavascript("setTimeout(function(){window.mask.edit();},0);");
    }

    private void check(String source){
        textarea.setVisibility(View.VISIBLE);
    }

    /**
     * Pretty-prints short HTML one tag or text run per line; input over 1000 chars is returned
     * untouched. For "<div><b>x</b></div>", "<div>" goes at depth 0, "<b>" at depth 1, "x" at
     * depth 2, "</b>" at 1 and "</div>" at 0.
     */
    private String format(String html){
        if (html.length()>1000)return html;
        StringBuilder builder=new StringBuilder();
        int tagStart;
        int tagEnd;
        int depth=0;
        // Each pass consumes the text before the next tag plus the tag itself, shrinking html
        // until no '<' is left.
        while (true){
            tagStart=html.indexOf("<");
            if (tagStart==-1){
                builder.append(html);
                break;
            }else {
                tagEnd=html.indexOf(">",tagStart+1);
                if (tagEnd!=-1){
                    // Self-closing, br, img, source, input, comment, meta and link tags are
                    // written without changing depth, since they have no closing tag.
                    if (
                            html.charAt(tagEnd-1)=='/'||(html.charAt(tagStart+1)=='b'&&html.charAt(tagStart+2)=='r')||html.indexOf("<img ",tagStart)==tagStart||
                                    html.indexOf("<source ",tagStart)==tagStart||html.indexOf("<input ",tagStart)==tagStart||
                                    html.indexOf("<!--",tagStart)==tagStart||html.indexOf("<meta ",tagStart)==tagStart||html.indexOf("<link ",tagStart)==tagStart
                    ){
                        if(tagStart!=0){
                            String text=html.substring(0,tagStart).trim();
                            if (text.length()>0){
                                appendIndent(builder,depth);
                                builder.append(text).append("\n");
                            }
                        }
                        if (tagStart<tagEnd+1){
                            appendIndent(builder,depth);
                            builder.append(html.substring(tagStart,tagEnd+1)).append("\n");
                        }
                        html=html.substring(tagEnd+1);
                    }else if (html.charAt(tagStart+1)=='/'){
                        if(tagStart!=0){
                            String text=html.substring(0,tagStart).trim();
                            if (text.length()>0){
                                appendIndent(builder,depth);
                                builder.append(text).append("\n");
                            }
                        }
                        depth--;
                        if (tagStart<tagEnd+1){
                            appendIndent(builder,depth);
                            builder.append(html.substring(tagStart,tagEnd+1)).append("\n");
                        }
                        html=html.substring(tagEnd+1);
                    }else {
                        if(tagStart!=0){
                            String text=html.substring(0,tagStart).trim();
                            if (text.length()>0){
                                appendIndent(builder,depth);
                                builder.append(text).append("\n");
                            }
                        }
                        if (tagStart<tagEnd+1){
                            appendIndent(builder,depth);
                            builder.append(html.substring(tagStart,tagEnd+1)).append("\n");
                        }
                        html=html.substring(tagEnd+1);
                        // Depth is raised only after the opening tag is written, so its children
                        // are indented one level deeper.
                        depth++;
                    }
                }else {
                    // A '<' with no later '>' ends formatting and keeps the rest as raw text.
                    builder.append(html);
                    break;
                }
            }
        }
        return builder.toString();
    }

    private void appendIndent(StringBuilder builder,int depth){
        // Each nesting level adds four tab characters.
        int tabCount=depth*4;
        for (int i=0;i<tabCount;i++){
            builder.append("\t");
        }
    }

    public void show(MoeWebView webView , FragmentManager manager, boolean currentpoint){
        this.webView=webView;
        // Registers this dialog on the web view before showing, and onDestroyView undoes it.
        this.webView.setDialogFragment(this);
        super.show(manager);
    }

    public void reset(){
        // Maps the click point from view pixels to page coordinates: (x + scrollX) / scale. With
        // x=100, scrollX=200 and scale 2 this gives 150. The script then subtracts the page's own
        // scroll, e.g. 150-100=50, because elementFromPoint takes viewport coordinates.
        PointF pointF=webView.getClickPoint();
        // Locale.US keeps %f using a '.' decimal separator, so the numbers stay valid JS in any
        // device locale.
        webView.evaluateJavascript(
                String.format(Locale.US,
                        "window.mask.reset();"+
                                "try{"+
                                " let sx =document.documentElement.scrollLeft||document.body.scrollLeft;"+
                                "let sy =document.documentElement.scrollTop||document.body.scrollTop;"+
                                "let dom =  document.elementFromPoint(%f-sx, %f-sy);"+
                                "if(dom){window.mask.set(dom);}else{alert('未找到元素');};"+
                                "}catch(e){alert(e);};"
                        ,(pointF.x+webView.getScrollX())/webView.getScale(),(pointF.y+webView.getScrollY())/webView.getScale()
                ),null
        );
        // An open editor is switched to the newly selected element.
        if (textarea!=null&&textarea.getVisibility()==View.VISIBLE){
            edit();
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Only port 0 is closed here; port 1 was handed to the page.
        if (ports!=null)ports[0].close();
        if (webView!=null){
            // Clears the page-side selection before the web view reference is dropped.
            webView.evaluateJavascript("window.mask.reset();",null);
            webView.setDialogFragment(null);
            webView=null;
        }
    }

    @Override
    public boolean onBackPressed() {
        // Back first closes an open editor and reports the event as consumed; otherwise it returns
        // false so the caller handles back.
        if (textarea!=null&&textarea.getVisibility()==View.VISIBLE){
            textarea.clearFocus();
            textarea.setVisibility(View.GONE);
            editItem.setIcon(R.drawable.edit);
            return true;
        }
        return false;
    }

    /**
     * Forwards each string posted by the page on the channel to onElementChanged.
     */
    class ElementMessageCallback extends WebMessagePort.WebMessageCallback{
        @Override
        public void onMessage(WebMessagePort port, WebMessage message) {
            onElementChanged(message.getData());
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // On release or cancel the pressed look set in onDown is dropped, and a long-press preview
        // is ended.
        if ((event.getAction()&MotionEvent.ACTION_MASK)==MotionEvent.ACTION_UP ||
                (event.getAction()&MotionEvent.ACTION_MASK)==MotionEvent.ACTION_CANCEL){
            blockButton.getBackground().setState(new int[]{android.R.attr.state_enabled});
            if(webView!=null&&longPress)webView.evaluateJavascript("window.mask.preview(false);");
        }
        // Every event still goes to the gesture detector, whose answer decides whether the button
        // keeps receiving the gesture.
        return gesture.onTouchEvent(event);
    }

    @Override
    public boolean onDown(MotionEvent e) {
        longPress=false;
        // The button's pressed state is set by hand because this listener handles the touches
        // itself.
        blockButton.getBackground().setState(new int[]{android.R.attr.state_enabled, android.R.attr.state_pressed});
        // Returning true from onDown lets the detector keep tracking, which tap and long-press
        // detection need.
        return true;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    @Override
    public void onLongPress(MotionEvent e) {
        // Marks the gesture so the up/cancel in onTouch ends the page preview.
        longPress=true;
        if (webView!=null)webView.evaluateJavascript("window.mask.preview(true);");
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        // A short tap on the block button acts like choosing the block menu item.
        block();
        return true;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }

    private void block(){
        // The callback gets the script result as a JSON string.
        if (webView!=null)webView.evaluateJavascript("(function(){return window.mask.block();})();", new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
                // Strips the JSON quotes and all backslashes; a result "div.ad" becomes div.ad. An
                // empty selector opens no rule dialog.
                String selector=value.substring(1,value.length()-1).trim().replaceAll("\\\\","");
                if (selector.isEmpty())return;
                final EditText editText=new EditText(getContext());
                editText.setText(selector);
                AlertDialog alertDialog=new AlertDialog.Builder(getActivity())
                        .setTitle("修改拦截规则")
                        .setView(editText)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Adds a style element that hides the selector at once;
                                // backslashes and then single quotes are escaped for the
                                // single-quoted CSS string.
                                webView.evaluateJavascript(String.format("javascript:(function(){" +
                                        "try{" +
                                        "var css=document.createElement('style');" +
                                        "css.innerHTML = '%s{display:none!important;z-index: -1000!important;visibility: hidden!important;transform: scale(0,0)!important;width: 0px!important;height: 0px!important;max-width: 0px!important;max-height: 0px!important;}';" +
                                        " document.head.appendChild(css);" +
                                        "}catch(e){}"+
                                        "})();",editText.getText().toString().trim().replace("\\","\\\\").replace("'","\\'")),null);
                                ContentValues cv=new ContentValues();
                                // The stored rule is the page host, "##" and the selector, e.g.
                                // example.com##div.ad, saved both in the content provider and in
                                // AdBlockManager.
                                cv.put("pattern",StringUtils.concat(Uri.parse(webView.getUrl()).getHost(),"##",editText.getText().toString().trim()));
                                getActivity().getContentResolver().insert(DataStore.AD.CONTENT_URI,cv);
                                AdBlockManager.getInstance(getContext()).add(cv.getAsString("pattern"));
                                textarea.setVisibility(View.GONE);
                                getActivity().onBackPressed();
                                // Let the dialog close again
                                try {
                                    // The platform dismisses the alert after this listener
                                    // returns, so the flag must be true by then for that dismiss
                                    // to take effect.
                                    Field field=dialog.getClass().getSuperclass().getDeclaredField("mShowing");
                                    field.setAccessible(true);
                                    field.set(dialog,true);
                                }catch (Exception e){
                                    e.printStackTrace();
                                }
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    // Cancel restores the flag too, so it closes the alert, unlike
                                    // the neutral button.
                                    Field field=dialog.getClass().getSuperclass().getDeclaredField("mShowing");
                                    field.setAccessible(true);
                                    field.set(dialog,true);
                                }catch (Exception e){
                                    e.printStackTrace();
                                }
                            }
                        })
                        .setNeutralButton("精准选中", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The neutral button toggles precision: a selector with
                                // ":nth-child" after position 0 is cut from the last one to the
                                // end, e.g. "ul > li:nth-child(3)" becomes "ul > li". Otherwise
                                // the page is asked for a more precise selector. The alert stays
                                // open either way.
                                int nthChildIndex=editText.getText().toString().lastIndexOf(":nth-child");
                                if (nthChildIndex>0){
                                    editText.getEditableText().delete(nthChildIndex,editText.getText().length());
                                }else {
                                    webView.evaluateJavascript("(function(){return window.mask.precise();})();", new ValueCallback<String>() {
                                        @Override
                                        public void onReceiveValue(String value) {
                                            String preciseSelector=value.substring(1,value.length()-1).trim().replaceAll("\\\\","");
                                            if (preciseSelector.isEmpty())return;
                                            editText.setText(preciseSelector);
                                        }
                                    });
                                }
                            }
                        }).create();
                alertDialog.show();
                // Mark the dialog as not showing so button clicks don't dismiss it
                try {
                    // mShowing is looked up on the superclass of the alert's runtime class, where
                    // Dialog declares it.
                    Field field=alertDialog.getClass().getSuperclass().getDeclaredField("mShowing");
                    field.setAccessible(true);
                    field.set(alertDialog,false);
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        });
    }

    public void onElementChanged(final String data){
        // Formatting runs in the message callback, and the view update is posted through
        // Promise.postIdle instead of being done there.
        final String formatted=format(data);
        Promise.postIdle(new Runnable() {
            @Override
            public void run() {
                textarea.setVisibility(View.VISIBLE);
                textarea.setText(formatted);
            }
        });
    }
}
