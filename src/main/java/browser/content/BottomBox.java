/*
 * Runs the browser's bottom toolbar: the address field, two action menus, the progress bar, the
 * media badge, and the status and navigation bar color. Page events for the current tab, passed in
 * through onPageStarted, onProgressChanged, onPageStoped, onToggled and onWebToggled, become the
 * shown host, the progress value, the stop/forward icon, the script submenu and the open-in-app
 * item. Menu picks, clicks and long clicks act mostly on WebViewManager's current MoeWebFramework
 * or go out through Callback. Focus on the address field is the main shared state: while it is
 * held, setUrl leaves the text alone, onFocus swaps the menu items, and onTouch does not move the
 * bar.
 */
package browser.content;

import adblock.rule.Rule;

import android.animation.ObjectAnimator;
import android.animation.TypeEvaluator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.transition.AutoTransition;
import android.transition.TransitionManager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.ActionMenuView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import browser.adapter.SimpleTextAdapter;
import browser.app.ReviewElementDialog;
import browser.app.SearchDialog;
import browser.drawable.WindowsDrawable;
import browser.fragment.ResourcesFragment;
import browser.utils.BackReport;
import browser.utils.FragmentUtils;
import browser.utils.QrCodeUtils;
import browser.webkit.MoeWebFramework;
import adblock.util.DisorderList;
import browser.content.bottom.Bottom;
import browser.webkit.MoeWeb;
import adblock.webkit.MoeWebRequest;
import browser.webkit.MoeWebView;
import browser.webkit.WebViewManager;
import browser.widget.FastScrollLayout;
import browser.widget.MikuProgress;
import browser.widget.PinLayout;
import browser.widget.Scroller;
import browser.widget.SearchView;
import browser.widget.ShadowGroup;
import browser.widget.TipsView;

import java.net.IDN;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import javascript.ScriptManager;
import javascript.ScriptSource;

import moe.browser.R;
import moe.velsania.Settings;

/**
 * Registered as the listener for both menus, the address field, the media badge, the fast-scroll
 * layout and the toolbar animator, so one switch on the view or item id routes every event.
 */
public class BottomBox implements Bottom, BackReport, View.OnClickListener,
        ActionMenuView.OnMenuItemClickListener,
        View.OnFocusChangeListener, TextView.OnEditorActionListener, SearchView.OnDoubleClickListener,
        View.OnLongClickListener, ValueAnimator.AnimatorUpdateListener,MenuItem.OnActionExpandListener,View.OnTouchListener {
    private WindowsDrawable mWindowsDrawable;
    /**
     * The page's WebView captured at ACTION_DOWN; its scrollY at ACTION_UP is compared with
     * oldScrollY.
     */
    private View mTouchView;
    private ReviewElementDialog mReviewElementDialog;
    /**
     * Captured together at touch-down; oldScrollY is the page scroll position that ACTION_UP
     * measures against.
     */
    private float oldScrollY,downRawY,downTranslationY;
    private Context mContext;
    private WebViewManager mWebViewManager;
    private ViewGroup mMainContent,mBottomToolbar;
    private FragmentManager mFragmentManager;
    private int bottombar_height; //底部栏高度
    private browser.widget.ActionMenuView action_menu,toolbox;
    private PinLayout pinlayout;
    private SearchView mToolbarSearchView;
    private Callback mCallback;
    private Handler mHandler;
    private TipsView mediaView;
    private MikuProgress mProgressBar;
    private ShadowGroup shadow;
    /**
     * goForward also serves as the stop button: its icon is close while a page loads and
     * chevron_right otherwise, and onMenuItemClick picks the action to match.
     */
    private MenuItem app,goForward;
    private View mBackgroundView;
    private Window mWindow;
    /**
     * Whether the address field shows while it is not focused; applied right away when unfocused,
     * otherwise on the next blur in onFocusChange.
     */
    private boolean inputBoxVisible;
    /**
     * Animates the toolbar's TranslationY over 510 ms; dismiss(boolean) sets its start and end
     * values on each call.
     */
    private ObjectAnimator bottomAnime;
    /**
     * Submenu under the script item, rebuilt from the current tab by notifyScriptMenuChanged.
     */
    private SubMenu mScriptMenu;


    /**
     * While the field has focus the visibility change is held back; the blur branch of
     * onFocusChange applies the stored flag later.
     */
    public void setInputBoxVisible(boolean visible){
        inputBoxVisible=visible;
        if(!mToolbarSearchView.hasFocus())
            mToolbarSearchView.setVisibility(inputBoxVisible?View.VISIBLE:View.GONE);
    }

    /**
     * The windows item is also hidden while the field has focus and brought back on blur according
     * to the hide_windows setting.
     */
    public void setShowWindows(boolean visible){
        action_menu.getMenu().findItem(R.id.windows).setVisible(visible);
    }

    /**
     * Returns false before the constructor has found the field.
     */
    public boolean isSearchFocus(){
        return mToolbarSearchView!=null&&mToolbarSearchView.hasFocus();
    }

    /**
     * The context must belong to an Activity, since its Window is taken for status bar coloring.
     * mWindow is set before setBackgroundColor needs it, and the search field is looked up after
     * that call, so setBackgroundColor must not touch it.
     */
    public BottomBox(FragmentManager fm, View view, WebViewManager manager, Handler handler, Callback callback) {
        mCallback = callback;
        mHandler = handler;
        mWebViewManager = manager;
        mContext = view.getContext();
        mFragmentManager = fm;
        pinlayout=view.findViewById(R.id.pinlayout);
        mWindow=((Activity)mContext).getWindow();
        // Pixel height of the bar; dismiss(boolean) slides the toolbar down by this amount.
        bottombar_height = mContext.getResources().getDimensionPixelOffset(R.dimen.action_bar_height);
        mMainContent = (ViewGroup)view.findViewById(R.id.maincontent);
        shadow=(ShadowGroup)view.findViewById(R.id.content);
        mBottomToolbar = (ViewGroup)view.findViewById(R.id.bottom_toolbar);
        mBackgroundView=(View)view.findViewById(R.id.background);
        action_menu = (browser.widget.ActionMenuView)view.findViewById(R.id.bottom);
        action_menu.setOnMenuItemClickListener(this);
        mediaView=(TipsView)view.findViewById(R.id.media);
        mWindowsDrawable=new WindowsDrawable(mContext.getResources());
        mProgressBar = (MikuProgress)view.findViewById(R.id.progressBar);
        mediaView.setOnClickListener(this);
        Scroller scroller=new Scroller((View)view.findViewById(R.id.bottom_toolbar));
        scroller.setOnScrollListener(mWebViewManager);
        // The bottom menu is inflated before its items (goForward, windows, script, app) are
        // looked up below, so this order matters.
        new MenuInflater(mContext).inflate(R.menu.bottom_menu, action_menu.getMenu());
        toolbox=(browser.widget.ActionMenuView)view.findViewById(R.id.toolbox);
        toolbox.setOnMenuItemClickListener(this);
        new MenuInflater(mContext).inflate(R.menu.bottom_toolbox,toolbox.getMenu());
        goForward=action_menu.getMenu().findItem(R.id.goForward);
        action_menu.getMenu().findItem(R.id.windows).setIcon(mWindowsDrawable);
        toolbox.getMenu().findItem(R.id.toolbox).setOnActionExpandListener(this);
        mScriptMenu=action_menu.getMenu().findItem(R.id.script).getSubMenu();
        app=action_menu.getMenu().findItem(R.id.app);
        // With the default false, the windows item is shown.
        setShowWindows(!Settings.getBoolean(null,"hide_windows",false));
        action_menu.setOnLongClickListener(this);
        toolbox.setOnLongClickListener(this);
        // Starts as a 0-to-0 animation; real start and end values are filled in by
        // dismiss(boolean).
        bottomAnime=ObjectAnimator.ofFloat(mBottomToolbar,"TranslationY",0,0);
        bottomAnime.setDuration(510);
        bottomAnime.addUpdateListener(this);
        ((FastScrollLayout)view.findViewById(R.id.fastscroll)).setOnTouchListener(this);
        setBackgroundColor(Color.WHITE);
        mToolbarSearchView = (SearchView)view.findViewById(R.id.search_key);
        mToolbarSearchView.setOnFocusChangeListener(this);
        mToolbarSearchView.setOnEditorActionListener(this);
        mToolbarSearchView.setSelectAllOnFocus(true);
        mToolbarSearchView.setOnDoubleClickListener(this);
        mToolbarSearchView.addTextChangedListener(new SearchChange());
        mToolbarSearchView.setOnLongClickListener(this);
        mToolbarSearchView.setOnClickListener(this);
        // The bar starts out shown.
        show();
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Acts only when the field is unfocused, pinlayout has no bottom padding, and a current
        // tab exists that is not in block mode and has a WebView; otherwise returns false so the
        // touch goes on to other handlers. Once these checks pass, every event is consumed by
        // returning true.
        if(!mToolbarSearchView.hasFocus()&&pinlayout.getPaddingBottom()<=0&&mWebViewManager.getWebView()!=null&&!mWebViewManager.getWebView().isBlockMode()&&mWebViewManager.getWebView().getWebView()!=null)
            switch(event.getAction()&MotionEvent.ACTION_MASK){
                case MotionEvent.ACTION_DOWN:
                    mTouchView=mWebViewManager.getWebView().getWebView();
                    oldScrollY=mTouchView.getScrollY();
                    downRawY=event.getRawY();
                    downTranslationY=mBottomToolbar.getTranslationY();
                    break;
                case MotionEvent.ACTION_UP:
                    // A bar that is GONE is never shown or dismissed by scrolling.
                    if(mBottomToolbar.getVisibility()==View.GONE)break;
                    // scrollDelta is how far the page scrolled during the gesture, positive when it moved
                    // back toward the top. With a 56px toolbar, going from scrollY 500 to 300
                    // gives 200 and shows the bar. Going from 300 to 400 gives -100, below -56,
                    // and dismisses it. A smaller downward scroll shows the bar only when the page
                    // ends at scrollY 0.
                    float scrollDelta=oldScrollY-mTouchView.getScrollY();
                    if(scrollDelta>0){
                        show(true);
                        break;
                    }
                    else if(scrollDelta<-mBottomToolbar.getHeight())dismiss();
                    else if(mTouchView.getScrollY()==0)show(true);
            }
        else
            return false;
        return true;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animator) {
        
    }
    /**
     * AutoTransition records vp's layout now and animates to whatever layout exists on the next
     * frame, so it must run before the layout params change, as in dismiss(boolean).
     */
    private void beginAnime(ViewGroup vp){
        AutoTransition autoTransition=new AutoTransition();
        autoTransition.setDuration(510);
        TransitionManager.beginDelayedTransition(vp,autoTransition);
    }
    /**
     * Both show overloads reveal the bar through pinlayout.
     */
    public void show(){
        pinlayout.show();
    }
    /**
     * Same effect as show(); onTouch and the block_mode item call this overload.
     */
    public void show(boolean anime){
        show();
    }
    public void dismiss(){
        pinlayout.dismiss();
    }
    /**
     * Clears the main content's bottom margin so it reaches the screen bottom, then slides the
     * toolbar down. With translation 0 and a 56 px bar, it animates from 0 to 56; without
     * animation, end() jumps straight to 56.
     */
    public void dismiss(boolean anime){
        FrameLayout.LayoutParams params=(FrameLayout.LayoutParams)mMainContent.getLayoutParams();
        if(params.bottomMargin!=0){
            params.setMargins(0,0,0,0);
            if(anime)beginAnime(mMainContent);
            mMainContent.setLayoutParams(params);
        }
        // Starting from the current translation lets a half-moved bar continue from where it
        // stands instead of snapping back.
        bottomAnime.setFloatValues(mBottomToolbar.getTranslationY(),bottombar_height);
        if(anime)bottomAnime.start();
        else bottomAnime.end();
    }
    public void onConfigurationChanged(Configuration newConfig) {

    }
    /**
     * Refreshes every bar element from a newly selected tab, taking the address, progress, media
     * count, script submenu and app item from that tab.
     */
    public void onWebToggled(MoeWeb view) {
        setUrl(mWebViewManager.getWebView().isHome(view.getUrl())?mContext.getResources().getString(R.string.home):view.getUrl());
		// Progress strictly between 0 and 100 means the page is loading: 50 gives the close icon,
		// while 0 or 100 gives the forward chevron.
		goForward.setIcon(view.getProgress()>0&&view.getProgress()<100?R.drawable.close:R.drawable.chevron_right);
		onProgressChanged(view.getProgress());
        onReceivedMediaMeta(view, view.getMediaSize());
        show();
        notifyScriptMenuChanged();
        onOpenApp(view);
        mWebViewManager.loadHome(view.getUrl());
    }
    public void setUrl(String url){

        // Skipped while the user is typing so page events don't overwrite their input.
        if (mToolbarSearchView == null||mToolbarSearchView.hasFocus()) {
            return;
        }
        if(url==null){
            mToolbarSearchView.setText(null);
            return;
        }
        Uri uri = Uri.parse(url);
        String host = uri.getHost();
        if (TextUtils.isEmpty(host)) {
            mToolbarSearchView.setText(url);
        } else {
            // A host whose first label is punycode ("xn--") is converted to Unicode for display.
            mToolbarSearchView.setText(host.startsWith("xn--") ? IDN.toUnicode(host) : host);
        }
    }

    public void onReceivedTitle(String title, String url) {
        if (mToolbarSearchView == null || mToolbarSearchView.hasFocus()) {
            return;
        }
        setUrl(mWebViewManager.getWebView().isHome(url)?mContext.getResources().getString(R.string.home):url);
    }
    public void closeSearch() {
        mToolbarSearchView.clearFocus();
    }

    /**
     * Tabs may be switched by swiping the bar while the address field isn't being edited.
     */
    public boolean canScroll() {
        return !mToolbarSearchView.hasFocus();
    }

    /**
     * Asks for a tab file to import; WebViewManager opens it as a new tab.
     */
    public void importTag() {
        mCallback.startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*"), 6791);
    }

    /**
     * The app the page's address opens in, if one was found for it.
     */
    private IntentInfo getIntentInfo(MoeWeb web) {
        // Intent info is stored per URL, so only an entry keyed by the page's exact current URL
        // counts; indexOfKey gives -1 when there is none.
        DisorderList<DisorderList.Entry<String, IntentInfo>> list = web.getIntentInfo();
        int index = list.indexOfKey(web.getUrl());
        return index == -1 ? null : list.getValue(index);
    }
    /**
     * Sets the bar to 10 so a new load shows some progress before the first real value arrives.
     */
    public void onProgressStart(String url) {
		mProgressBar.setProgress(10);
        onPageStarted(url);
    }
    public void onPageStarted(String url) {
        // Size 0 hides the media badge until the new page reports media.
        onReceivedMediaMeta(null, 0);
		if(goForward!=null)
			goForward.setIcon(R.drawable.close);
		setUrl(mWebViewManager.getWebView().isHome(url)?mContext.getResources().getString(R.string.home):url);
        show();
    }
    /**
     * webView must be non-null, as its media size is read without a check.
     */
    public void onPageStoped(String url,MoeWeb webView) {
		if(goForward!=null)
			goForward.setIcon(R.drawable.chevron_right);
		setUrl(mWebViewManager.getWebView().isHome(url)?mContext.getResources().getString(R.string.home):url);
		if(mProgressBar!=null)
			mProgressBar.setProgress(100);
        onReceivedMediaMeta(webView, webView.getMediaSize());
    }
    /**
     * Values of 80 and above show as complete: 85 gives 100, and 79 stays 79.
     */
    public void onProgressChanged(int newProgress) {
		if(mProgressBar!=null)
			mProgressBar.setProgress(newProgress>=80?100:newProgress);
    }

    /**
     * Posted to the badge's message queue so the update runs on the UI thread; only newSize is
     * used.
     */
    public void onReceivedMediaMeta(MoeWeb view, final int newSize) {
        if(mediaView!=null)
            mediaView.post(new MediaSizeUpdate(newSize));
    }

    /**
     * Like onWebToggled, but reads loading state from isLoading(): a loading tab shows its real
     * progress and the close icon, and an idle tab shows 100 and the chevron.
     */
    public void onToggled(MoeWebFramework view) {
        if (mToolbarSearchView != null && !mToolbarSearchView.hasFocus()) {
            setUrl(view.isHome(view.getUrl())?mContext.getResources().getString(R.string.home):view.getUrl());
        }
		if(mProgressBar!=null)
			if(view.isLoading()){
				mProgressBar.setProgress(view.getProgress());
			}else{
				mProgressBar.setProgress(100);
			}
        if(goForward!=null)
            goForward.setIcon(view.isLoading()?R.drawable.close:R.drawable.chevron_right);
        if(mWebViewManager!=null)
            mWebViewManager.loadHome(view.getUrl());
		notifyScriptMenuChanged();
		onOpenApp(view.getWebView());
        onReceivedMediaMeta(view, view.getMediaSize());
        show();
    }

    /**
     * statusAnime is created by the constructor's setBackgroundColor call, so it exists by the
     * time this runs.
     */
    public void onHiddenChanged(boolean hidden) {
        if(hidden&&statusAnime.isRunning())
            statusAnime.cancel();
    }
    /**
     * A single animator reused for every status bar color change.
     */
    private ValueAnimator statusAnime;
    /**
     * A set wallpaper forces the target to transparent. A running fade is paused and restarted
     * from the window's current color, so quick changes chain without a jump. Example: white to
     * black fades over 350 ms, passing mid-gray at the halfway point.
     */
    public void setBackgroundColor(int backgroundColor){
        if(Settings.getString("wallpaper")!=null)backgroundColor=Color.TRANSPARENT;
        if(statusAnime==null){
            statusAnime=ValueAnimator.ofArgb(mWindow.getStatusBarColor(),backgroundColor);
            statusAnime.setDuration(350);
            statusAnime.setEvaluator(new ArgbEvaluator());
            statusAnime.addUpdateListener(new StatusAnimeUpdate());
        }
        else {
            if(statusAnime.isRunning())statusAnime.pause();
            statusAnime.setIntValues(mWindow.getStatusBarColor(),backgroundColor);
        }
        // When either end is transparent, end() sets the target color at once with no fade.
        if(backgroundColor==Color.TRANSPARENT||mWindow.getStatusBarColor()==Color.TRANSPARENT)statusAnime.end();
        else
        statusAnime.start();
    }

    /**
     * Copies the current tab's state into the toolbox checkboxes before they show; also called
     * directly when the toolbox item is clicked. The current tab must be non-null.
     */
    @Override
    public boolean onMenuItemActionExpand(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.toolbox:
                MoeWebFramework view=mWebViewManager.getWebView();
                SubMenu sub=item.getSubMenu();
                sub.findItem(R.id.allow_background).setChecked(view.isAllowBackground());
                sub.findItem(R.id.block_mode).setChecked(view.isBlockMode());
                // The install item appears only for URLs ending in ".user.js"; with a null URL its
                // visibility is left as it was.
                if(view.getUrl()!=null)sub.findItem(R.id.install_script).setVisible(view.getUrl().endsWith(".user.js"));
                break;
        }
        return true;
    }

    /**
     * Returning false stops the expanded item from collapsing.
     */
    @Override
    public boolean onMenuItemActionCollapse(MenuItem item) {
        return false;
    }

    /**
     * One dispatcher for the bottom menu, the toolbox menu and the generated script submenus;
     * anything without a known id falls to the script branch in default.
     */
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.search:
                // Clearing focus runs onFocusChange's blur path, which hides the keyboard and
                // restores the host text.
                mWebViewManager.search(mToolbarSearchView.getText().toString().trim());
                mToolbarSearchView.clearFocus();
                break;
            case R.id.check_rule:
            case R.id.media:
                break;
            case R.id.home:
                MoeWebFramework view=mWebViewManager.getWebView();
                if (view != null)
                    view.home();
                break;
            case R.id.qrcode:
                mCallback.qrcodeScan();
                mToolbarSearchView.clearFocus();
                break;
            case R.id.search_from_page:
                MoeWebFramework searchPage = mWebViewManager.getWebView();
                if (searchPage == null)
                    break;
                MoeWebView webView=searchPage.getWebView();
                if(webView==null)break;
                new SearchDialog(webView).show(mFragmentManager);
                break;
            case R.id.viewSource:
                MoeWebFramework sourcePage = mWebViewManager.getWebView();
                if (sourcePage != null) {
                    mWebViewManager.openUrlInNewTab("view-source:" + sourcePage.getUrl(), true, false);
                }
                break;
            case R.id.windows:
                // The tag_layout setting (default 0) is passed to the recents view.
                mCallback.showRecents(Settings.getInt(null,"tag_layout",0));
                break;
            // While loading this stops the page; otherwise it goes forward when possible. Either
            // way the icon returns to the chevron.
            case R.id.goForward:
                MoeWebFramework forwardPage= mWebViewManager.getWebView();
                if(forwardPage!=null){
                    if(forwardPage.isLoading())
                        ((MoeWebView) forwardPage.getWebView()).stopLoading();
                    else if(forwardPage.canGoForward())
                        forwardPage.goForward();
                    goForward.setIcon(R.drawable.chevron_right);
                }
                break;
            case R.id.menu:
                mCallback.showMenu();
                break;
            case R.id.app:
                IntentInfo info= getIntentInfo(mWebViewManager.getWebView());
                if(info==null)break;
                Intent intent=info.intent;
                // setFlags replaces any flags already on the stored intent with NEW_TASK, which is
                // required to start an activity from a context that may not be an activity. A
                // failed launch shows a short toast.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {mContext.startActivity(intent);}catch(Exception e){
                    Toast.makeText(mContext,"启动失败",Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.toolbox:
                onMenuItemActionExpand(item);
                break;
            // Each stack entry is a String array: index 0 is the label, with null shown as empty
            // text, and index 1 is shown in a toast when tapped.
            case R.id.view_stack:
                MoeWebFramework current= mWebViewManager.getWebView();
                if(current==null)break;
                List<String[]> tasks=current.getStack();
                if(tasks==null)break;
                String[][] data=tasks.toArray(new String[0][0]);
                String[] labels=new String[data.length];
                for(int i = 0; i < labels.length; i++)
                    labels[i]=data[i][0]==null?"":data[i][0];
                new AlertDialog.Builder(mWebViewManager.getContext())
                    .setItems(labels,new StackItemClick(data))
                    .show();
                break;
            case R.id.view_source:
                // Opens the bundled source viewer relative to the page's URL, adding
                // document.domain as a query when it differs from location.host; any error shows
                // as an alert in the page.
                mWebViewManager.getWebView().evaluateJavascript("try{window.open(new URL('/android_asset/view_source.html'+(document.domain!=location.host?'?'+document.domain:''),location.href).href);}catch(e){alert(e);}");
                break;
            case R.id.block_url:
                ListView listView=new ListView(mWebViewManager.getContext());
                listView.setDividerHeight(0);
                listView.setId(R.id.listview);
                // Copies the block log so the list and the click handler keep the same snapshot,
                // even if the log grows while the dialog is open.
                List<Rule.Result> result=new ArrayList<Rule.Result>(mWebViewManager.getWebView().getBlockLog());
                List<String> blockList=new ArrayList<>();
                // blockList holds each result's URL in the same order as result, so a tapped
                // position indexes straight into result.
                result.forEach(new BlockCollector(blockList));
                listView.setAdapter(new SimpleTextAdapter(blockList,R.layout.list_item_view));
                ((SimpleTextAdapter)listView.getAdapter()).notifyDataSetChanged();
                listView.setOnItemClickListener(new BlockItemClick(result));
                AlertDialog dia=new AlertDialog.Builder(mWebViewManager.getContext())
                    .setTitle(R.string.block_url)
                    .setView(listView)
                    .create();
                dia.show();
                ((SimpleTextAdapter)((ListView)dia.findViewById(R.id.listview)).getAdapter()).notifyDataSetChanged();
                break;
            case R.id.network_log:
                List<MoeWebRequest> requests = mWebViewManager.getWebView().getWebResources();
                if(requests==null)break;
                Bundle args=new Bundle();
                String url = mWebViewManager.getWebView().getUrl();
                // The page host is passed as the "host" argument; the request list is copied
                // before it is handed to the fragment.
                if(url!=null)args.putString("host",Uri.parse(url).getHost());
                FragmentUtils.open(mFragmentManager,ResourcesFragment.class,args)
                    .setData(new ArrayList<MoeWebRequest>(requests));
                break;
            // Shows the bar and reuses a review dialog already registered under its class name,
            // creating a new one only if none is found.
            case R.id.block_mode:
                show(false);
                if(mReviewElementDialog==null)mReviewElementDialog=(ReviewElementDialog) mFragmentManager.findFragmentByTag(ReviewElementDialog.class.getName());
                if(mReviewElementDialog==null)mReviewElementDialog=new ReviewElementDialog();
                mReviewElementDialog.show(mWebViewManager.getWebView().getWebView(),mFragmentManager,false);
                break;
            case R.id.build_qrcode:
                MoeWebFramework qrPage=mWebViewManager.getWebView();
                if(qrPage!=null)
                    QrCodeUtils.buildQRCode(qrPage.getUrl()).then(new QrCodeCallback(qrPage));
                break;
            case R.id.force_back:
                mWebViewManager.getWebView().forceBack();
                break;
            case R.id.allow_background://switch
                // The check state is flipped here by hand, and the tab's ALLOW_BACKGROUND flag is
                // set or cleared to match it.
                item.setChecked(!item.isChecked());
                if(item.isChecked())mWebViewManager.getWebView().addFlags(MoeWebFramework.ALLOW_BACKGROUND);
                else mWebViewManager.getWebView().clearFlags(MoeWebFramework.ALLOW_BACKGROUND);
                break;
            case R.id.install_script:
                if(mCallback!=null)
                    mCallback.addonScript(mWebViewManager.getWebView().getUrl());
                break;
            // Handles script items built by notifyScriptMenuChanged. Script headers have group 0
            // and are consumed. A command has its script key's hash as group, its command key's
            // hash as id, and the command key as content description. Returns false when there is
            // no tab.
            default:
                MoeWebFramework web= mWebViewManager.getWebView();
                if (web == null)
                    return false;
                if(item.getGroupId()==0)return true;
                // When the id equals the group, the command key hashes like the script key; the
                // description is then looked up as a script and its runtime injected. Otherwise
                // the description names a global function called in the page.
                if(item.getItemId()==item.getGroupId())web.evaluateJavascript((ScriptManager.getInstance(mContext).getScript(item.getContentDescription().toString())).getRuntime());
                else web.evaluateJavascript(String.format("try{window['%s']();}catch(e){alert(e);}",item.getContentDescription()));
        }
        return true;
    }

    /**
     * Focused, the bar shows only the qrcode and search items; unfocused, it brings back the
     * toolbox, menu, forward and windows items. App shows only when the page has intent info, and
     * script only when its submenu has visible items.
     */
    private void onFocus(boolean focus,MoeWebFramework framework){
        if (mBackgroundView != null) {
            mBackgroundView.setVisibility(focus ? View.VISIBLE : View.INVISIBLE);
        }
        action_menu.getMenu().findItem(R.id.qrcode).setVisible(focus);
        toolbox.getMenu().findItem(R.id.toolbox).setVisible(!focus);
        action_menu.getMenu().findItem(R.id.search).setVisible(focus);
        action_menu.getMenu().findItem(R.id.app).setVisible(!focus&&framework!=null&&getIntentInfo(framework)!=null);
        action_menu.getMenu().findItem(R.id.script).setVisible(!focus&&mScriptMenu.hasVisibleItems());
        if (focus) {
            setShowWindows(false);
        } else {
            setShowWindows(!Settings.getBoolean(null,"hide_windows",false));
        }
        action_menu.getMenu().findItem(R.id.menu).setVisible(!focus);
        goForward.setVisible(!focus);
        if (mToolbarSearchView != null) {
            // Computed after the toolbox visibility set above: with no visible toolbox item the
            // field gets 16 dp of left padding, otherwise 0.
            mToolbarSearchView.setPadding(toolbox.getMenu().hasVisibleItems()?0:(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, mContext.getResources().getDisplayMetrics()), 0, 0, 0);
        }
    }

    /**
     * On focus the field is left-aligned and its text is replaced by the full URL, or by the
     * search keyword on a search results page (falling back to the URL), then selected. On blur it
     * re-centers, shows the host again and hides the keyboard. The callback is told last.
     */
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        MoeWebFramework view= mWebViewManager.getWebView();
        onFocus(hasFocus,view);
        if (hasFocus) {
            mToolbarSearchView.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            if (view != null) {
                if (view.isSearchPage()) {
                    mCallback.showSearchList();
                    String word = mCallback.getSearchKey();
                    mToolbarSearchView.setText(word == null ? view.getUrl() : word);
                } else {
                    mToolbarSearchView.setText(view.getUrl());
                }
            }
            mToolbarSearchView.selectAll();
        } else {
            mToolbarSearchView.setGravity(Gravity.CENTER);
            mToolbarSearchView.setVisibility(inputBoxVisible?View.VISIBLE:View.GONE);
            if (view != null){
                setUrl(mWebViewManager.getWebView().isHome(mWebViewManager.getWebView().getUrl())?mContext.getResources().getString(R.string.home):mWebViewManager.getWebView().getUrl());
            }
            InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            // Made non-focusable so the next tap reaches onClick, which makes the field focusable
            // again before requesting focus.
            mToolbarSearchView.setFocusable(false);
        }
        mCallback.onFocusChange(hasFocus);
    }

    /**
     * Any editor action submits, whatever actionId or key event arrives.
     */
    @Override
    public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
        String word = textView.getText().toString().trim();
        // Clearing focus first runs the blur path, which puts the host back; setText then replaces
        // it with the trimmed query, which stays until the next setUrl.
        textView.clearFocus();
        textView.setText(word);
        mWebViewManager.search(word);
        return true;
    }

    /**
     * A tap on the field makes it focusable and focuses it; 20 ms later the search list opens, is
     * filled from the current text, and the keyboard is forced up, giving focus time to settle.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.search_key:
                v.setFocusable(true);
                v.requestFocus();
                InputMethodManager imm = (InputMethodManager)mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                v.postDelayed(new ShowSearchRunnable(imm, v), 20);
                break;
            case R.id.media:
                mCallback.showMedia(mediaView);
                break;
        }
    }

    /**
     * Long-press actions keyed by view id: search_key reloads, windows opens a blank new tab, menu
     * lists console messages, goForward goes home, and toolbox shows the cookie dialog. Every
     * branch, including default, consumes the press.
     */
    @Override
    public boolean onLongClick(View v) {
        switch (v.getId()) {
            case R.id.home:
                mToolbarSearchView.requestFocus();
                break;
            case R.id.search_key:
                MoeWebFramework view = mWebViewManager.getWebView();
                if (view != null) {
                    view.reload();
                }
                break;
            case R.id.search:
                mCallback.changeSearchEngine();
                break;
            case R.id.searchview:
                mCallback.showSearchList();
                v.requestFocus();
                InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                v.postDelayed(new ShowKeyboardRunnable(imm, v), 10);
                break;
            case R.id.qrcode:
                mToolbarSearchView.clearFocus();
                MoeWebFramework qrPage = mWebViewManager.getWebView();
                if (qrPage != null) {
                    QrCodeUtils.buildQRCode(qrPage.getUrl()).then(new QrCodeMenuCallback(qrPage));
                }
                InputMethodManager imm2 = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (mToolbarSearchView.getWindowToken() != null)
                    imm2.hideSoftInputFromWindow(mToolbarSearchView.getWindowToken(), 0);
                break;
            case R.id.windows:
                mWebViewManager.openUrlInNewTab(null,true,false);
                break;
            case R.id.menu:
                MoeWebFramework consolePage = mWebViewManager.getWebView();
                if (consolePage == null)
                    break;
                List<ConsoleMessage> messages = consolePage.getConsole();
                if (messages == null)
                    break;
                ConsoleMessage[] data = messages.toArray(new ConsoleMessage[0]);
                final String[] consoles = new String[data.length];
                // Each message is cut to 100 characters for the list, so a 250-character message
                // shows its first 100; ConsoleClick shows the full source and line.
                for (int i = 0; i < consoles.length; i++) {
                    consoles[i] = data[i].message();
                    if (consoles[i].length() > 100)
                        consoles[i] = consoles[i].substring(0, 100);
                }
                new AlertDialog.Builder(mContext)
                    .setItems(consoles, new ConsoleClick(data, consoles))
                    .show();
                break;
            case R.id.app:
                MoeWebFramework appPage = mWebViewManager.getWebView();
                if (appPage == null)
                    break;
                IntentInfo intentInfo= getIntentInfo(appPage);
                if(intentInfo==null)break;
                // A copy of the intent with its package cleared, so any matching app may handle it
                // rather than only the one named.
                Intent intent = new Intent(intentInfo.intent);
                intent.setPackage(null);
                mContext.startActivity(intent);
                break;
            case R.id.toolbox:
                // Any failure, such as there being no current tab, is shown as a toast with the
                // exception text.
                try{
                    String title = mWebViewManager.getWebView().getTitle();
                    String url = mWebViewManager.getWebView().getUrl();
                    String cookie = CookieManager.getInstance().getCookie(url);
                    new AlertDialog.Builder(mContext)
                        .setTitle(url)
                        .setMessage(cookie)
                        .setPositiveButton(android.R.string.copy, new CopyCookieClick(cookie))
                        .setNegativeButton("共享", new ShareCookieClick(url,cookie,title))
                        .setNeutralButton(R.string.delete, new ClearCookieClick())
                        .show();
                }
                catch(Exception e){
                    Toast.makeText(mContext, e.toString(), Toast.LENGTH_SHORT)
                        .show();
                }
                break;
            case R.id.goForward:
                MoeWebFramework web = mWebViewManager.getWebView();
                if (web != null)
                    web.home();
                break;
            default:
                return true;
        }
        return true;
    }

    /**
     * The windows icon shows the current tab count.
     */
    public void onSizeChanged() {
        mWindowsDrawable.setSize(mWebViewManager.getCount());
    }

    /**
     * The bar never consumes the back key.
     */
    @Override
    public boolean onBackPressed() {
        return false;
    }
    /**
     * Paints the same animated color on both the status bar and the navigation bar; exceptions
     * from the window are ignored.
     */
    class StatusAnimeUpdate implements ValueAnimator.AnimatorUpdateListener{
        @Override
        public void onAnimationUpdate(ValueAnimator anime) {
            try{
                mWindow.setStatusBarColor((int)anime.getAnimatedValue());
                mWindow.setNavigationBarColor((int)anime.getAnimatedValue());
            }catch (Exception e){}
        }
    }
    /**
     * Interpolates each 8-bit channel on its own and packs them back together. Example: white
     * 0xFFFFFFFF to black 0xFF000000 at fraction 0.5 gives 255 + (int)(-127.5) = 128 per color
     * channel, so 0xFF808080, with alpha kept at 0xFF.
     */
    public class ArgbEvaluator implements TypeEvaluator{
        @Override
        public Object evaluate(float fraction, Object startValue, Object endValue) {
            int startInt = (Integer)startValue;
            int startA = (startInt >> 24) & 0xff;
            int startR = (startInt >> 16) & 0xff;
            int startG = (startInt >>  8) & 0xff;
            int startB = startInt & 0xff;

            int endInt = (Integer) endValue;
            int endA = (endInt >> 24) & 0xff;
            int endR = (endInt >> 16) & 0xff;
            int endG = (endInt >>  8) & 0xff;
            int endB = endInt & 0xff;

            return (startA + (int)(fraction * (endA - startA))) << 24 |
                    (startR + (int)(fraction * (endR - startR))) << 16 |
                    (startG + (int)(fraction * (endG - startG))) << 8 |
                    (startB + (int)(fraction * (endB - startB)));
        }
    }

    /**
     * A null view leaves the item unchanged. Otherwise the item is hidden when no app matches the
     * URL, or carries that app's intent and icon.
     */
    public void onOpenApp(MoeWeb view) {
        if(view!=null){
            final IntentInfo info=getIntentInfo(view);
            app.setVisible(info!=null);
            if (info != null){
                app.setIntent(info.intent);
                if(info != null){
                    try {
                        // Icon fallback order: activity icon, activity logo, application icon,
                        // application logo, then the system default; failing to load the other
                        // app's resources also falls back to the default.
                        int icon = info.info.icon==0?
                            info.info.logo:info.info.icon;
                        if(icon==0)icon=info.info.applicationInfo.icon==0?
                            info.info.applicationInfo.logo:info.info.applicationInfo.icon;
                        if(icon==0)app.setIcon(android.R.drawable.sym_def_app_icon);
                        else{
                            Resources resources = mContext.getPackageManager().getResourcesForApplication(info.info.applicationInfo);
                            app.setIcon(resources.getDrawable(icon,mContext.getTheme()));
                        }
                    } catch (Throwable e) {
                        app.setIcon(android.R.drawable.sym_def_app_icon);
                    }
                }
            }
        }
    }

    /**
     * A keyboard opened for page input (field unfocused) hides the bar's bottom part; when the
     * keyboard closes, it is shown again if hidden.
     */
    public void onInputMethod(boolean visible) {
        if(visible){
            if(!mToolbarSearchView.hasFocus())
                pinlayout.setShowBottom(false);
        }
        else{
            if(!pinlayout.isShowBottom())
                pinlayout.setShowBottom(true);
        }
    }

    /**
     * The current tab must be non-null once mScriptMenu exists. Scripts unknown to ScriptManager
     * are skipped, and the submenu's own item is visible only when at least one entry was added.
     */
    public void notifyScriptMenuChanged(){
        MoeWeb web=mWebViewManager.getWebView();
        if(mScriptMenu!=null){
            mScriptMenu.clear();
            for(Map.Entry<String,Map<String,String>> entry:web.getScriptMenu().entrySet()){
                String key=entry.getKey();
                ScriptSource source=ScriptManager.getInstance(mContext).getScript(key);
                if(source==null)continue;
                // Script headers use group 0 and the key's hash as id; commands use that hash as
                // their group, which onMenuItemClick's default branch relies on.
                SubMenu subMenu=mScriptMenu.addSubMenu(0,key.hashCode(),0,source.getTitle());
                for(Map.Entry<String,String> command:entry.getValue().entrySet())
                    subMenu.add(key.hashCode(),command.getKey().hashCode(),0,command.getValue()).setContentDescription(command.getKey());
            }
            mScriptMenu.getItem().setVisible(mScriptMenu.hasVisibleItems());
        }
    }

    /**
     * Double-tapping the address field scrolls the current page to the top.
     */
    @Override
    public void onDoubleClick(View view) {
        MoeWebFramework framework = mWebViewManager.getWebView();
        if (framework != null)
            framework.pageTop();
    }

    /**
     * Applied on the UI thread: size 0 hides the badge, and any other size shows it with that
     * count.
     */
    class MediaSizeUpdate implements Runnable {
        private final int media;

        MediaSizeUpdate(int size) {
            media = size;
        }

        @Override
        public void run() {
            mediaView.setSize(media);
            mediaView.setVisibility(media == 0 ? View.GONE : View.VISIBLE);
        }
    }
    /**
     * Suggestions refresh only while the field has focus and the list is open, so text set by
     * setUrl on an unfocused field triggers nothing.
     */
    class SearchChange implements TextWatcher{
        @Override
        public void beforeTextChanged(CharSequence s,int start,int count,int after){}
        @Override
        public void onTextChanged(CharSequence s,int start,int before,int count){}
        @Override
        public void afterTextChanged(Editable s) {
            if(mToolbarSearchView.hasFocus())
                if(mCallback.isSearchListShown())
                    mCallback.refreshSearchList(s.toString().trim());
        }
    }
    /**
     * Copies the cookie string as plain text under the label "moe".
     */
    class CopyCookieClick implements DialogInterface.OnClickListener{
        private final String cookie;
        CopyCookieClick(final String cookie){
            this.cookie=cookie;
        }
        @Override
        public void onClick(DialogInterface dialog, int which){
            ClipboardManager cp=(ClipboardManager)mContext.getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData data=ClipData.newPlainText("moe",cookie);
            cp.setPrimaryClip(data);
        }
    }
    class ShareCookieClick implements DialogInterface.OnClickListener{
        private final String url;
        private final String cookie;
        private final String title;
        ShareCookieClick(String url,String cookie,String title){
            this.url=url;
            this.cookie=cookie;
            this.title=title;
        }
        @Override
        public void onClick(DialogInterface dialog, int which) {
            StringBuilder sb=new StringBuilder();
            sb.append(url);
            sb.append("###");
            sb.append(cookie);
            QrCodeUtils.buildQRCode(sb.toString()).then(new ShareQrCallback(title,sb));
        }
        class ShareQrCallback implements Consumer<Bitmap>{

            private final String title;
            private final StringBuilder sb;

            ShareQrCallback(String title, StringBuilder sb){
                this.title = title;
                this.sb = sb;
            }
            @Override
            public void accept(Bitmap bitmap) {
                mCallback.buildQrCode(bitmap,title,sb.toString());
            }
        }
    }
    /**
     * Runs script that expires every cookie name found in document.cookie, twice each: once with
     * path=/ and once with path=/ plus the page's domain, both dated to the epoch. Only cookies
     * visible to script are reached.
     */
    class ClearCookieClick implements DialogInterface.OnClickListener{
        @Override
        public void onClick(DialogInterface dialog, int which) {
            mWebViewManager.getWebView().evaluateJavascript("(function(){let keys = document.cookie.match(/[^ =;]+(?=\\=)/g);if (keys) {for (var i = keys.length; i--;) {document.cookie = keys[i] + '=0;path=/;expires=' + new Date(0).toUTCString();document.cookie = keys[i] + '=0;path=/;domain=' + document.domain + ';expires=' + new Date(0).toUTCString();}}console.log('已清除Cookie');})();"
);
        }
    }
    /**
     * Forces the keyboard up for the view; posted 10 ms after the long press requests focus.
     */
    class ShowKeyboardRunnable implements Runnable {
        private final InputMethodManager imm;
        private final View view;

        ShowKeyboardRunnable(InputMethodManager imm, View view) {
            this.imm = imm;
            this.view = view;
        }

        @Override
        public void run() {
            imm.showSoftInput(view, InputMethodManager.SHOW_FORCED);
        }
    }

    /**
     * Title and URL are read when the bitmap arrives, not when the code was requested.
     */
    class QrCodeMenuCallback implements Consumer<Bitmap> {
        private final MoeWebFramework view;

        QrCodeMenuCallback(MoeWebFramework view) {
            this.view = view;
        }

        @Override
        public void accept(Bitmap code) {
            mCallback.buildQrCode(code, view.getTitle(), view.getUrl());
        }
    }
    /**
     * Used by the build_qrcode item; like QrCodeMenuCallback, it reads the page's title and URL at
     * delivery time.
     */
    class QrCodeCallback implements Consumer<Bitmap>{
        private final MoeWebFramework view;
        QrCodeCallback(MoeWebFramework view) {
            this.view=view;
        }
        @Override
        public void accept(Bitmap code) {
            mCallback.buildQrCode(code, view.getTitle(), view.getUrl());
        }
    }
    /**
     * position indexes the snapshot taken in onMenuItemClick, whose order matches the displayed
     * URL list; a null result opens no dialog.
     */
    class BlockItemClick implements AdapterView.OnItemClickListener{
        private final List<Rule.Result> blockList;
        @Override
        public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
            Rule.Result res=blockList.get(position);
            if(res!=null)new AlertDialog.Builder(mWebViewManager.getContext())
                .setMessage(res.toString())
                .setPositiveButton(android.R.string.copy,new CopyBlockClick(res))
                .show();
        }

        BlockItemClick(List<Rule.Result> blockList){
            this.blockList=blockList;
        }
        /**
         * Copies the rule that matched, not the blocked URL.
         */
        class CopyBlockClick implements DialogInterface.OnClickListener{
            private final Rule.Result block;
            @Override
            public void onClick(DialogInterface dialog, int which){
                ClipboardManager cp=(ClipboardManager)mWebViewManager.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData data=ClipData.newPlainText("moe",block.getRule());
                cp.setPrimaryClip(data);
                Toast.makeText(mWebViewManager.getContext(),R.string.copyed,Toast.LENGTH_SHORT).show();
            }
            CopyBlockClick(Rule.Result result){
                block=result;
            }
        }
    }
    /**
     * Appends each result's URL in order, giving the list's display text.
     */
    class BlockCollector implements Consumer<Rule.Result> {

        private final List<String> urls;

        BlockCollector(List<String> urls){
            this.urls = urls;
        }

        @Override
        public void accept(Rule.Result result) {
            urls.add(result.getUrl());
        }
    }
    /**
     * which is the tapped row, the same index as in the stack entries, whose second element is
     * toasted.
     */
    class StackItemClick implements DialogInterface.OnClickListener{
        private final String[][] data;

        @Override
        public void onClick(DialogInterface dialog, int which){
            Toast.makeText(mWebViewManager.getContext().getApplicationContext(), data[which][1], Toast.LENGTH_SHORT).show();
        }

        StackItemClick(String[][] data){
            this.data = data;
        }
    }
    /**
     * Shows the full source id, the message as cut in the list, the level and the line number for
     * the tapped entry; data and consoles share indexes.
     */
    class ConsoleClick implements DialogInterface.OnClickListener{
        private final String[] consoles;
        private final ConsoleMessage[] data;
        @Override
        public void onClick(DialogInterface dialog, int which){
            new AlertDialog.Builder(mContext)
                .setItems(new String[]{
                              data[which].sourceId(),
                              consoles[which],
                              data[which].messageLevel().toString(),
                              data[which].lineNumber() + ""},
                          null)
                .show();
        }

        ConsoleClick(ConsoleMessage[] data,String[] consoles){
            this.data = data;
            this.consoles = consoles;
        }
    }
    /**
     * Posted 20 ms after the field requests focus, then opens and fills the search list before
     * forcing the keyboard up.
     */
    class ShowSearchRunnable implements Runnable{
        private final InputMethodManager imm;
        private final View view;
        ShowSearchRunnable(InputMethodManager imm,View view){
            this.imm=imm;
            this.view=view;
        }
        @Override
        public void run() {
            mCallback.showSearchList();
            mCallback.refreshSearchList(mToolbarSearchView.getText().toString());
            imm.showSoftInput(view,InputMethodManager.SHOW_FORCED);
        }
    }
}
