/*
 * Keeps an ordered list of browser tabs (MoeWebFramework), shows the active one inside a host
 * ViewGroup, and relays page events from that tab to a Callback owner. Tabs are inserted just
 * after the current one and switched through toggleWebViewAnime, which calls onToggled to move the
 * listener from the old tab to the new one and update `current`. getWebView() returns the tab
 * detached by fullscreenWebview while fullwebview is set, and `current` otherwise. Horizontal
 * drags either pull the neighbouring tabs into the group for a tab switch or trigger back/forward
 * navigation. Tab order, flags and state ids are written to a "history" file by onSaveState and
 * read back by onRestoreState, and picker results come back through onActivityResult, keyed by
 * request code.
 */
package browser.webkit;

import adblock.AdBlockManager;
import adblock.AdBlockOnlineLoader;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.PermissionRequest;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Toast;

import app.AppManager;

import browser.BrowserActivity;
import browser.app.WebviewDialog;
import browser.empty.MediaEmpty;
import browser.empty.SimpleEmpty;
import browser.fragment.HomeFragment;
import browser.utils.BackReport;
import browser.utils.FileUtils;
import browser.utils.FragmentUtils;
import browser.utils.WebViewSettingProxy;
import browser.widget.Scroller;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import javascript.ScriptSource;
import javascript.WebViewWindow;

import m3u.M3u8;

import moe.app.Promise;
import moe.browser.R;
import moe.velsania.Settings;
import moe.zendezo.CreateTaskActivity;
import moe.zendezo.content.FileNameFilter;

import org.json.JSONException;
import org.json.JSONObject;

import provider.DataStore;

import utils.DataUrl;
import utils.HostUtils;

/**
 * Implements the tab's and web view's callback interfaces itself. onToggled passes this manager as
 * the first setCallback argument for the tab being shown and null for the tab being left, so event
 * methods here fire only for the tab that is currently registered.
 */
public class WebViewManager implements MoeWebFramework.Callback, MoeWebView.Callback, Settings.OnChangedListener, BackReport, Scroller.OnScrollListener {

    /**
     * Request code for the web page file picker started in onShowFileChooser. onActivityResult
     * tells it apart from 9341 (app install) and 6791 (tab import).
     */
    private static final int FileChooser = 587;

    /**
     * Host container. Normally the current tab is its displayed child, but during a swipe it also
     * holds the previous and next tabs.
     */
    private ViewGroup group;
    private Context mContext;
    /**
     * All tabs in display order. The current position is derived with indexOf, so each tab may
     * appear in the list only once.
     */
    private ArrayList<MoeWebFramework> list = new ArrayList<>();
    /**
     * Tab that receives callbacks. onToggled sets it, and toggleWebViewAnime also sets it when the
     * target is already shown.
     */
    private MoeWebFramework current;
    /**
     * Non-null only between fullscreenWebview and fullscreenExit. While it is set, getWebView()
     * returns it instead of current.
     */
    private MoeWebFramework fullwebview;
    private Callback call;
    /**
     * The WebView's callback and params are held from onShowFileChooser until the FileChooser
     * result arrives in onActivityResult.
     */
    private ValueCallback<Uri[]> fileCallback;
    private WebChromeClient.FileChooserParams mFileChooserParams;

    /**
     * Returns the live list itself. Changing it directly skips the onAdded/onRemoved notifications
     * that addWebView and removeWebView send.
     */
    public List<MoeWebFramework> getList() {
        return list;
    }

    /**
     * Registers for settings changes, which onDestory undoes. It applies the color filter now and
     * the proxy setting two seconds later.
     */
    public WebViewManager(ViewGroup group, Callback call) {
        this.group = group;
        this.mContext = group.getContext();
        this.call = call;
        Settings.registerOnChangedListener(this);


        // The proxy is read and applied 2000 ms later on the group's UI thread, through
        // onChanged("proxy").
        group.postDelayed(new Runnable() {
            @Override
            public void run() {
                onChanged("proxy");
            }
        }, 2000);

        // The color filter is applied at once to the group's root view.
        onChanged("color_filter");
    }

    /**
     * Last input that search() treated as a query rather than a URL. It stays null until such a
     * search happens.
     */
    public String getSearchKey() {
        return searchKey;
    }

    /**
     * Acts on getWebView(), so it clears the fullscreen tab when one is detached. It does nothing
     * when no tab exists.
     */
    public void clearCache() {
        MoeWebFramework mwf = getWebView();
        if (mwf != null) {
            mwf.clearCache();
        }
    }


    @Override
    public void onStatusColorChange(int color) {
        call.onStatusColorChange(color);
    }

    /**
     * Opens a document picker limited to zip files. The chosen Uri returns with request code 9341,
     * and onActivityResult hands it to AppManager.install.
     */
    @Override
    public void installApp() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.setType("application/zip");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        call.startActivityForResult(intent, 9341);
    }


    @Override
    public Context getContext() {
        return mContext;
    }


    /**
     * Replays the newly shown inner view's state to the owner: progress, media count, script menu,
     * app-open check and status color. The toolbar then matches the view without waiting for fresh
     * events. loadHome finally shows or hides the home fragment based on the view's URL.
     */
    @Override
    public void onWebToggled(MoeWeb view) {

        if (call != null)
            call.onWebToggled(view);

        onProgressChanged(view, view.getProgress());
        onMediaChanged(view, view.getMediaSize());
        notifyScriptMenuChanged(view);
        onStartActivity(view, view.getUrl());

        onStatusColorChange(view.getStatusColor());

        loadHome(view.getUrl());
    }

    /**
     * Every tab in the list gets the new configuration, including tabs that are not attached to
     * the group.
     */
    public void onConfigurationChanged(Configuration newConfig) {
        for (MoeWebFramework moe : list) {
            moe.dispatchConfigurationChanged(newConfig);
        }
    }


    /**
     * The fields below hold swipe state. startScroll is true while a tab-switch drag or its settle
     * animation runs. mCurrentIndex is the current tab's position among the group's children,
     * which differs from its list index. hasFront and hasBack record whether the previous and next
     * tabs were inserted.
     */
    private boolean startScroll;
    private int mCurrentIndex;
    private boolean hasFront;
    private boolean hasBack;


    /**
     * Returns true to accept the drag, and false rejects it. When touch_change_tag is off, the
     * method still returns true, so onStopScroll later treats the drag as back/forward navigation.
     */
    @Override
    public boolean onStartScroll(View v, int pointerId, float dx, float dy) {
        if (startScroll) return false;

        // For a pointer id above 0 with hide_windows on, a drag with positive dy opens recents.
        // Either way the gesture is then rejected.
        if (pointerId > 0) {
            if (Settings.getBoolean(null, "hide_windows", false)) {
                if (dy > 0) {
                    call.showRecents();
                }
                return false;
            }
        }

        if (Settings.getBoolean("touch_change_tag", false)) {
            // Returns false when no tab is shown, when an earlier index is negative, or when the
            // owner reports that horizontal scrolling is not allowed now.
            if (group.getChildCount() == 0 || mCurrentIndex < 0) return false;
            if (!call.canScrollHorizontall()) return false;

            startScroll = true;

            // listIndex locates the neighbours in the list, while mCurrentIndex locates the
            // current tab among the group's children for onScroll.
            int listIndex = getCurrentIndex();
            mCurrentIndex = group.indexOfChild(getWebView());

            hasFront = listIndex > 0;
            hasBack = getCount() > listIndex + 1;

            // The previous tab goes in front of the current one, which shifts the current tab one
            // slot right, hence the increment. Example: current at child 0 → previous inserted at
            // 0, current becomes 1, next inserted at 2.
            if (hasFront) {
                MoeWebFramework view = list.get(listIndex - 1);
                group.addView(view, mCurrentIndex);
                view.setTranslationX(-group.getWidth());
                mCurrentIndex++;
            }

            // The next tab is placed just after the current child and starts one full width to the
            // right.
            if (hasBack) {
                MoeWebFramework view = list.get(listIndex + 1);
                group.addView(view, mCurrentIndex + 1);
                view.setTranslationX(group.getWidth());
            }
        }

        return true;
    }

    /**
     * A tab-switch drag is handed to the settle animation. Any other drag navigates only after
     * more than 200 px of travel. Example with width 1080 (half 540): sx 600 goes forward, sx -600
     * goes back, and sx 300 navigates only with a fling speed beyond 1000 in either direction.
     */
    @Override
    public void onStopScroll(View v, float vx, float vy, float sx, float sy) {
        if (startScroll) {
            onScrollChangeTag(vx, sx);
        } else {
            if (Math.abs(sx) > 200) {
                int half = group.getWidth() / 2;
                if (vx < -1000 || sx > half) {
                    getWebView().goForward();
                } else if (vx > 1000 || sx < -half) {
                    getWebView().goBack();
                }
            }
        }
    }


    /**
     * Picks where the drag settles: -width brings the next tab into place (only if it was
     * inserted), +width brings the previous tab, and 0 snaps back. The value then animates over
     * 150 ms, with each frame fed to onScroll.
     */
    private void onScrollChangeTag(float vx, float sx) {
        if (group.getChildCount() == 0 || mCurrentIndex < 0) return;

        if (!startScroll) return;

        int half = group.getWidth() / 2;

        ValueAnimator anime;
        // A fast leftward fling or a drag past half the width aims for the next tab. Without a
        // next tab the drag settles back at 0.
        if (vx < -1000 || sx > half) {
            if (hasBack) {
                anime = ObjectAnimator.ofFloat(sx, -group.getWidth());
            } else {
                anime = ObjectAnimator.ofFloat(sx, 0);
            }
        } else if (vx > 1000 || sx < -half) {
            if (hasFront) {
                anime = ObjectAnimator.ofFloat(sx, group.getWidth());
            } else {
                anime = ObjectAnimator.ofFloat(sx, 0);
            }
        } else {
            anime = ObjectAnimator.ofFloat(sx, 0);
        }

        anime.setDuration(150);

        anime.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (float) animation.getAnimatedValue();
                WebViewManager.this.onScroll(null, value, 0);
            }
        });

        anime.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Children are walked from the end because removeView shifts the indices of later
                // children. Tabs left off-screen are removed and unregistered.
                for (int i = group.getChildCount() - 1; i >= 0; i--) {
                    View v = group.getChildAt(i);
                    if (v instanceof MoeWebFramework) {
                        MoeWebFramework child = (MoeWebFramework) v;
                        if (child.getTranslationX() != 0) {
                            group.removeView(child);
                            child.setCallback(null, WebViewManager.this);
                        } else {
                            // The child at translation 0 becomes current through onToggled. If it
                            // is the same tab as before, it is saved and registered again.
                            onToggled(current, child);
                        }
                    }
                }
                startScroll = false;
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                startScroll = false;

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }

        });
        anime.start();
    }



    /**
     * Moves the shown tabs together by offset x, keeping each neighbour exactly one group width
     * away. Example with both neighbours, width 1080 and x -300: previous at -1380, current at
     * -300, next at 780.
     */
    @Override
    public void onScroll(View v, float x, float y) {
        if (group.getChildCount() == 0 || mCurrentIndex < 0) return;
        if (!startScroll) return;

        if (hasFront && hasBack) {
            group.getChildAt(mCurrentIndex - 1).setTranslationX(-group.getWidth() + x);
            group.getChildAt(mCurrentIndex).setTranslationX(x);
            group.getChildAt(mCurrentIndex + 1).setTranslationX(group.getWidth() + x);
        } else if (hasFront) {
            // With only a previous tab, x is clamped at 0, so the current tab cannot be dragged
            // toward a missing next tab. The hasBack branch clamps the other way.
            if (x < 0) x = 0;
            group.getChildAt(mCurrentIndex - 1).setTranslationX(-group.getWidth() + x);
            group.getChildAt(mCurrentIndex).setTranslationX(x);
        } else if (hasBack) {
            if (x > 0) x = 0;
            group.getChildAt(mCurrentIndex).setTranslationX(x);
            group.getChildAt(mCurrentIndex + 1).setTranslationX(group.getWidth() + x);
        }

    }





    /**
     * Maps the inner view to its tab and switches to it. A view whose parent is not a listed tab
     * is ignored.
     */
    @Override
    public void onRequestFocus(MoeWeb v) {
        MoeWebFramework view = getFramework(v);
        int index = list.indexOf(view);
        if (index != -1) {
            toggleWebView(index);
        }
    }

    /**
     * Stores the script row built from SimpleEmpty's text1 (name), text2 (area), text3 (js) and
     * obj (script_id). It then refreshes JavaScriptManager so the script takes effect, and shows a
     * toast that includes text1.
     */
    @Override
    public void addon(SimpleEmpty se) {
        ContentValues cv = new ContentValues();
        cv.put("name", se.text1);
        cv.put("area", se.text2);
        cv.put("js", se.text3);
        cv.put("script_id", se.obj.toString());

        getActivity().getContentResolver().insert(DataStore.JavaScript.CONTENT_URI, cv);

        JavaScriptManager.getInstance(mContext).refresh(null);

        Toast.makeText(mContext, se.text1 + "安装成功", Toast.LENGTH_SHORT).show();

    }

    @Override
    public void notifyScriptMenuChanged(MoeWeb view) {
        if (call != null)
            call.notifyScriptMenuChanged();
    }

    /**
     * Detaches the shown tab from the group and reports it through onRemoved, so the owner can
     * host it elsewhere. Expects a shown tab and must be paired with fullscreenExit.
     */
    public MoeWebFramework fullscreenWebview() {
        MoeWebFramework mwv = getWebView();
        // GAME_MODE stays set for as long as the tab is detached for fullscreen. While fullwebview
        // is set, getWebView() returns it.
        mwv.addFlags(MoeWebFramework.GAME_MODE);
        group.removeView(mwv);
        fullwebview = mwv;
        if (call != null)
            call.onRemoved(mwv);
        return mwv;
    }

    /**
     * Requires a prior fullscreenWebview call. The tab is re-added at the end of the group and
     * reported through onAdded, and nulling fullwebview makes getWebView() return current again.
     */
    public void fullscreenExit() {
        fullwebview.clearFlags(MoeWebFramework.GAME_MODE);
        group.addView(fullwebview);
        if (call != null)
            call.onAdded(fullwebview);
        fullwebview = null;
    }

    /**
     * Without an owner there is nobody to ask, so the page's permission request is denied at once.
     */
    @Override
    public void onPermissionRequest(PermissionRequest request) {
        if (call != null)
            call.onPermissionRequest(request);
        else {
            request.deny();
        }
    }

    /**
     * Asks for confirmation first. On install, a null title falls back to a file name guessed from
     * the URL. The subscription row is inserted into ADONLINE, and the list is downloaded only if
     * the insert returned a Uri.
     */
    @Override
    public void subscribe(final String url, final String title) {
        new AlertDialog.Builder(mContext).setTitle("是否订阅").setMessage(title).setPositiveButton(R.string.install, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String subscriptionTitle = title;
                if (title == null) {
                    subscriptionTitle = URLUtil.guessFileName(url, null, null);
                }
                ContentValues cv = new ContentValues();
                cv.put("url", url);


                File dir = getActivity().getExternalFilesDir("adblock");
                // A plain file at the adblock directory's path is deleted so that mkdirs can
                // create the directory.
                if (dir.isFile()) {
                    dir.delete();
                }
                dir.mkdirs();
                // The local copy is named after url.hashCode(), so the name can be negative, for
                // example ".../adblock/-123456". Two URLs with the same hash share one path.
                cv.put("path", dir.getAbsolutePath().concat("/").concat(url.hashCode() + ""));
                cv.put("title", subscriptionTitle);
                cv.put("enabled", true);


                if (mContext.getContentResolver().insert(DataStore.ADONLINE.CONTENT_URI, cv) != null) {
                    AdBlockOnlineLoader.getInstance(mContext)
                            .load(url, cv.getAsString("path"))
                            .then(new Consumer<String[]>() {
                                @Override
                                public void accept(String[] result) {
                                    // The filter data in result[1] is loaded only when the loader
                                    // returned more than two entries.
                                    if (result.length > 2) {
                                        AdBlockManager.getInstance(mContext).loadDataSource(result[1]);
                                    }
                                }

                            });
                }


            }
        }).show();
    }

    private String searchKey;

    @Override
    public void search(String key) {
        search(getWebView(), key);

    }

    public void search(MoeWebFramework view, String key) {


        if (URLUtil.isJavaScriptUrl(key)) {
            view.evaluateJavascript(key);
            return;
        }


        if (HostUtils.isHost(key))
            key = "https://" + key;

        if (!key.startsWith("view-source:") && !key.startsWith("moe:") && !URLUtil.isValidUrl(key)) {//搜索


            // The query is remembered for getSearchKey and written to search history unless the
            // "private" setting is on.
            searchKey = key;
            if (!Settings.getBoolean("private")) {
                ContentValues cv = new ContentValues();
                cv.put("key", key);
                cv.put("time", System.currentTimeMillis());
                mContext.getContentResolver().insert(DataStore.Search.CONTENT_URI, cv);
            }


            try {
                // The encoded query is formatted into the "search_engine" template, which defaults
                // to the first search_engine_list entry. If formatting throws, the raw text is
                // loaded unchanged.
                key = String.format(Settings.getString(mContext.getContentResolver(), "search_engine", mContext.getResources().getStringArray(R.array.search_engine_list)[0]), Uri.encode(key));
            } catch (Exception e) {
            }
        }
        view.loadUrlNew(key);
    }

    @Override
    public void addonScript(MoeWeb view, String url, ScriptSource data) {
        if (call != null)
            call.addonScript(url, data);
    }

    /**
     * Checked in order: the home fragment, then a fullscreen tab (which consumes the press even
     * when it cannot go back), then the current tab's history. Last, the tab is closed, except on
     * its home page, where false lets the activity handle the press.
     */
    @Override
    public boolean onBackPressed() {

        HomeFragment home = (HomeFragment) getActivity().getFragmentManager().findFragmentByTag("home");
        if (home != null) {
            if (home.onBackPressed()) {
                return true;
            }
        }

        if (fullwebview != null) {
            if (fullwebview.canGoBack()) {
                fullwebview.goBack();
            }
            return true;//消费
        }

        MoeWebFramework view = getWebView();
        if (view != null) {
            if (view.canGoBack()) {
                view.goBack();
            } else {
                if (view.isHome(view.getUrl())) {
                    return false;
                }
                onClose(view);
            }
            return true;
        }
        return false;
    }

    /**
     * Pauses and destroys every tab, empties the list and drops the owner. After this, methods
     * that check call for null do nothing.
     */
    public void onDestory() {
        Settings.unregisterOnChangedListener(this);

        for (MoeWebFramework mvw : list) {
            mvw.onPause();
            mvw.destroy();
        }

        list.clear();
        call = null;
    }


    /**
     * Only the tab from getWebView() is paused here and resumed in onStart; background tabs are
     * left as they are.
     */
    public void onStop() {
        MoeWebFramework mwv = getWebView();
        if (mwv != null)
            mwv.onPause();
    }


    public void onStart() {
        MoeWebFramework v = getWebView();
        if (v != null) {
            v.onResume();
        }
    }

    /**
     * A tab missing from the list gives index -1 here.
     */
    public void removeWebView(MoeWebFramework view) {
        removeWebView(list.indexOf(view));
    }

    /**
     * When the tab being removed is current, another tab is shown first while the indices are
     * still valid: the previous one, or the next one for index 0, or a new home tab when it was
     * the only tab. Example: [A,B,C] with B current → A is shown, then B is removed.
     */
    public void removeWebView(final int index) {

        if (index == getCurrentIndex()) {
            if (index > 0) {
                toggleWebView(index - 1);
            } else if (index == 0) {
                if (getCount() == 1) {
                    // The new home tab is inserted after index 0, so removing index 0 afterwards
                    // still removes the original tab.
                    MoeWebFramework view = new MoeWebFramework(mContext);
                    addWebView(view, true);
                    view.home();
                } else
                    toggleWebView(1);
            }
        }

        MoeWebFramework view = list.remove(index);
        view.setCallback(null, this);
        call.onRemoved(view);
        view.delete();

    }

    /**
     * Dispatches picker results by request code: 9341 installs an app zip, 6791 imports a saved
     * tab, and FileChooser answers the web page's file request.
     */
    public void onActivityResult(int req, int res, Intent data) {
        switch (req) {
            case 9341:
                if (res == Activity.RESULT_OK) {
                    // Only the presence of "success" counts as success. Then the message is
                    // toasted and the shown tab reloads; otherwise the message is shown in a
                    // dialog.
                    AppManager.getInstance(mContext).install(data.getData()).then(new Consumer<JSONObject>() {
                        @Override
                        public void accept(JSONObject result) {
                            try {
                                if (result.has("success")) {
                                    Toast.makeText(mContext, result.getString("msg"), Toast.LENGTH_SHORT).show();
                                    MoeWebFramework mwf = getWebView();
                                    if (mwf != null)
                                        mwf.reload();

                                } else {
                                    new AlertDialog.Builder(mContext).setMessage(result.getString("msg")).show();
                                }
                            } catch (JSONException e) {
                            }
                        }
                    });
                }

                break;
            case 6791:
                if (res != Activity.RESULT_OK) break;
                DataInputStream input = null;
                try {

                    // restoreState reads the chosen document into a new tab, which is then shown.
                    // Any failure while opening or reading shows an error toast.
                    input = new DataInputStream(mContext.getContentResolver().openInputStream(data.getData()));

                    MoeWebFramework mwv = new MoeWebFramework(mContext);
                    mwv.restoreState(input);
                    addWebView(mwv, true);

                } catch (Exception e) {
                    Toast.makeText(mContext, "导入出错，这可能不是标签", Toast.LENGTH_SHORT).show();
                } finally {
                    try {
                        input.close();
                    } catch (Exception e) {
                    }
                }
                break;
            case FileChooser:
                // Both values were stored by onShowFileChooser. The result is converted through
                // FileChooserParams.parseResult before it is handed to the page.
                if (fileCallback != null && mFileChooserParams != null) {
                    fileCallback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(res, data));
                }
                break;
        }
    }

    /**
     * Inserts at current index + 1, or at 0 when there is no current tab because indexOf gives -1.
     * Example: [A,B] with A current → [A,N,B]. With show, the current tab is swapped out of the
     * group and the new tab becomes current. The owner is notified either way.
     */
    public void addWebView(MoeWebFramework view, boolean show) {
        int index = getCurrentIndex() + 1;
        list.add(index, view);

        if (show) {
            group.removeView(current);
            group.addView(view);
            onToggled(current, view);
        }
        if (call != null)
            call.onAdded(view);
    }

    /**
     * Writes the current index and the tab count, then one record per tab: a long id, int flags,
     * and the URL and title when the id is non-zero. With no tabs the method returns before
     * opening the file, so an earlier history file is left as it was.
     */
    public void onSaveState(Bundle out) throws FileNotFoundException, IOException {

        if (getCount() == 0) {
            return;
        }

        File historyFile = new File(mContext.getExternalFilesDir(null), "history");
        DataOutputStream dos = new DataOutputStream(new FileOutputStream(historyFile));

        dos.writeInt(getCurrentIndex());
        dos.writeInt(getCount());

        for (MoeWebFramework mwf : list) {
            long id;
            // An attached tab, or one holding pages (a tab opened in the background was never
            // saved), is asked for a fresh saveState(). A tab restored but never shown reuses the
            // id it already holds. An id of 0 means no stored state, so URL and title are not
            // written for that tab.
            if (mwf.isAttachedToWindow() || mwf.getChildCount() > 0) {
                id = mwf.saveState();
            } else {
                id = mwf.getTagId();
            }
            dos.writeLong(id);
            dos.writeInt(mwf.getFlags());

            if (id != 0) {
                // String.valueOf turns a null URL or title into the text "null", because writeUTF
                // cannot take null.
                dos.writeUTF(String.valueOf(mwf.getUrl()));
                dos.writeUTF(String.valueOf(mwf.getTitle()));
            }
        }


        dos.flush();
        dos.close();
    }

    /**
     * With no history file and no tabs, a single home tab is created. Otherwise the saved tabs are
     * appended after any existing tabs, built without being attached and given their id, URL and
     * title. Afterwards the saved current tab is shown.
     */
    public void onRestoreState() throws Exception {

        File historyFile = new File(mContext.getExternalFilesDir(null), "history");

        if (!historyFile.exists() && list.isEmpty()) {
            MoeWebFramework mwf = new MoeWebFramework(mContext);
            addWebView(mwf, true);
            mwf.home();
            return;
        }
        if (!historyFile.exists())
            return;

        DataInputStream dis = new DataInputStream(new FileInputStream(historyFile));

        // Fields must be read in exactly the order onSaveState wrote them. The saved index is
        // shifted by the number of tabs already present. Example: 1 existing tab and saved index 2
        // → index 3.
        int currentIndex = dis.readInt() + list.size();
        int size = dis.readInt();

        for (int i = 0; i < size; i++) {
            MoeWebFramework mwf = new MoeWebFramework(mContext);
            list.add(mwf);
            long id = dis.readLong();
            mwf.setFlags(dis.readInt());
            if (id != 0) {
                mwf.setStateInfo(id, dis.readUTF(), dis.readUTF());
            }
            if (call != null)
                call.onAdded(mwf);
        }
        dis.close();

        // A saved index of -1 (no current tab when saving) is clamped to 0.
        if (size > 0)
            toggleWebView(currentIndex < 0 ? 0 : currentIndex);

    }

    /**
     * Iterates over a copy, so removing from list inside the loop is allowed. Without force, tabs
     * that allow background stay open. If every tab goes, the "tags" directory is cleared and a
     * fresh home tab is opened. If only the current tab went, the first remaining tab is shown.
     */
    public synchronized void clear(boolean force) {
        MoeWebFramework current = getWebView();
        Iterator<MoeWebFramework> iterator = new ArrayList<>(list).iterator();
        while (iterator.hasNext()) {
            MoeWebFramework v = iterator.next();
            if (!force && v.isAllowBackground()) {
                continue;
            }
            group.removeView(v);
            if (call != null) {
                call.onRemoved(v);
            }
            list.remove(v);
            v.delete();
        }
        if (list.isEmpty()) {
            FileUtils.deleteDir(getContext().getExternalFilesDir("tags"), false);
            MoeWebFramework v = new MoeWebFramework(mContext);
            addWebView(v, true);
            v.home();
        } else if (list.indexOf(current) == -1) {
            toggleWebViewAnime(0);
        }
    }

    /**
     * Returns the fullscreen tab while one is detached, else current, which may be null.
     */
    public MoeWebFramework getWebView() {
        return fullwebview == null ? current : fullwebview;
    }

    /**
     * Returns the running animator, or null when no animation is needed. For an already shown
     * target it only sets current. When nothing is shown, the target is attached with no
     * animation. Otherwise both tabs slide for 200 ms. onToggled runs right away, and the old tab
     * leaves the group when the animation ends or is cancelled.
     */
    public Animator toggleWebViewAnime(int index) {

        int currentIndex = getCurrentIndex();
        MoeWebFramework view = getWebView();
        MoeWebFramework target = getWebView(index);

        if (view == target) {
            current = target;
            return null;
        }

        if (view == null) {
            ViewParent parent = target.getParent();
            if (parent != null)
                ((ViewGroup) parent).removeView(target);
            group.addView(target);
            onToggled(null, target);
            return null;
        }

        target.setTranslationX(group.getWidth());

        // The target may still sit in the group or another parent. It is removed first because
        // ViewGroup.addView throws for a view that already has a parent.
        ViewParent parent = target.getParent();
        if (parent != null)
            ((ViewGroup) parent).removeView(target);
        group.addView(target);

        ObjectAnimator remove = ObjectAnimator.ofFloat(view, "TranslationX", 0, -group.getWidth());
        ObjectAnimator add = ObjectAnimator.ofFloat(target, "TranslationX", group.getWidth(), 0);

        // Moving to a lower index reverses the direction. Example: from 2 to 0, the old tab goes
        // from 0 to +width and the target from -width to 0.
        if (currentIndex > index) {
            remove.setFloatValues(0, group.getWidth());
            add.setFloatValues(-group.getWidth(), 0);
            target.setTranslationX(-group.getWidth());
        }

        AnimatorSet anime = new AnimatorSet();
        anime.playTogether(remove, add);
        anime.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                group.removeView(view);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                group.removeView(view);
            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        anime.setDuration(200);
        anime.start();

        onToggled(view, target);

        return anime;
    }


    public void toggleWebView(int index) {
        toggleWebViewAnime(index);
    }

    /**
     * An out-of-range index returns null instead of throwing.
     */
    public MoeWebFramework getWebView(int index) {
        try {
            return list.get(index);
        } catch (Exception e) {
            return null;
        }
    }

    public int getCount() {
        return list.size();
    }

    /**
     * Returns -1 when current is null or no longer listed, which addWebView uses to insert at 0.
     */
    public int getCurrentIndex() {
        return list.indexOf(current);
    }


    /**
     * Removes the tab. A tab with a content description also triggers the activity's backPressed.
     */
    @Override
    public void onClose(MoeWebFramework window) {

        removeWebView(window);

        if (window.getContentDescription() != null) {
            ((BrowserActivity) mContext).backPressed();
        }
    }


    /**
     * Opens a normal tab without extra request headers.
     */
    public MoeWebFramework openUrlInNewTab(String url, boolean active, boolean dialog) {
        return openUrlInNewTab(url, active, dialog, false, null);
    }


    @Override
    public MoeWebFramework openUrlInNewTab(String url, boolean active, boolean dialog, boolean privateMode, Map<String, String> headers) {
        if (URLUtil.isJavaScriptUrl(url)) {
            MoeWebFramework mwf = getWebView();

            if (mwf != null) {

                mwf.evaluateJavascript(Uri.decode(url));
            }
            return null;
        }


        if (url != null && !url.startsWith("moe:") && !url.startsWith("view-source:") && !URLUtil.isHttpUrl(url) && !URLUtil.isHttpsUrl(url) && !URLUtil.isFileUrl(url) && !URLUtil.isAboutUrl(url) && !URLUtil.isContentUrl(url) && !URLUtil.isAssetUrl(url))
            url = "http://".concat(url);

        if (dialog) {
            MoeWebView view=(MoeWebView) WebCache.getInstance(mContext).obtain();
            view.loadUrl(url);
            new WebviewDialog(view).show();
            return null;
        } else {
            MoeWebFramework view = new MoeWebFramework(mContext);

            if (privateMode) {
                // The private flag is also what a popup gets when its opener is private.
                view.addFlags(MoeWebFramework.PRIVATE);
            }

            addWebView(view, active);

            if (url != null) {
                view.loadUrlNew(url, headers).setAlpha(1.0f);
            } else {
                // A null URL opens the tab on its home page.
                view.home();
            }
            return view;
        }
    }

    /**
     * Playlist data: URLs are parsed into an M3u8 and passed to CreateTaskActivity as a binder.
     * Other data: URLs go to the save dialog. Any other URL opens CreateTaskActivity with the URL
     * as data and selected headers as extras.
     */
    @Override
    public void onDownload(String url, String name, Map<String, String> headers) {
        if (url.startsWith("data:")) {

            // The MIME type is the text between "data:" and the first ';' or ','. For example,
            // "data:audio/x-mpegurl;base64,..." gives "audio/x-mpegurl".
            String type = url.substring(5).split("[;,]", 2)[0].toLowerCase();

            switch (type) {
                case "application/x-mpegurl":
                case "application/vnd.apple.mpegurl":
                case "audio/x-mpegurl":
                    break;
                default:
                    saveDataFile(url, name);
                    return;
            }

            MediaEmpty me = new MediaEmpty(url);
            me.type = type;
            me.title = name;
            me.request = headers;
            try {
                // The Referer header, or else the shown tab's URL, is passed as the base for
                // parsing the decoded playlist.
                String base = headers != null && headers.get("Referer") != null ? headers.get("Referer") : getWebView().getUrl();
                me.m3u = M3u8.parse(base, new ByteArrayInputStream(DataUrl.parse(url).decode()), headers, false);
            } catch (Exception e) {
            }
            // A parse exception leaves m3u null. The user gets a failure toast and no task is
            // started.
            if (me.m3u == null) {
                Toast.makeText(mContext, "解析失败", Toast.LENGTH_SHORT).show();
                return;
            }
            Intent intent = new Intent(Intent.ACTION_VIEW);
            Bundle b = new Bundle();
            b.putBinder("data", me.asBinder());
            intent.putExtra("m3u8", b);
            if (name != null) {
                intent.putExtra("name", name);
            }

            try {
                getActivity().startActivity(intent.setClass(getActivity(), CreateTaskActivity.class));
            } catch (Throwable e) {
                // Any failure to start the task activity shows the no_allow_package toast.
                Toast.makeText(mContext, R.string.no_allow_package, Toast.LENGTH_SHORT).show();
            }
            return;

        }


        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData( Uri.parse( url ));
        if (name != null) {
            intent.putExtra("name", name);
        }

        // Only Referer, Origin, User-Agent and Cookie are copied, each as an extra named after its
        // header.
        if (headers != null) {
            Map<String, String> map = new HashMap<>();
            if (headers.containsKey("Referer")) {
                map.put("Referer", headers.get("Referer"));
            }
            if (headers.containsKey("Origin")) {
                map.put("Origin", headers.get("Origin"));
            }
            if (headers.containsKey("User-Agent")) {
                map.put("User-Agent", headers.get("User-Agent"));
            }
            if (headers.containsKey("Cookie")) {
                map.put("Cookie", headers.get("Cookie"));
            }

            for (Map.Entry<String, String> entry : map.entrySet()) {
                intent.putExtra(entry.getKey(), entry.getValue());
            }

        }
        try {
            getActivity().startActivity(intent.setClass(getActivity(), CreateTaskActivity.class));

        } catch (Throwable e) {
            Toast.makeText(mContext, R.string.no_allow_package, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onMediaChanged(MoeWeb view, int size) {
        if (call != null) {
            call.onReceivedMediaMeta(view, size);
        }
    }

    @Override
    public void onStartActivity(MoeWeb view, String url) {
        if (call != null) {
            call.onOpenApp(view);
        }
    }

    /**
     * loadHome runs on every finished page, so the home fragment appears or disappears with the
     * URL.
     */
    @Override
    public void onPageFinished(MoeWeb view, String url) {
        if (call != null) {
            call.onPageStoped(url, view);
        }
        loadHome(url);
    }

    /**
     * At page start the owner gets the new URL plus fresh app-open, script-menu and media-count
     * state.
     */
    @Override
    public void onPageStart(MoeWeb view, String url) {
        if (call != null) {
            call.onPageStarted(url);
            call.onOpenApp(view);

            call.notifyScriptMenuChanged();

            call.onReceivedMediaMeta(view, view.getMediaSize());
        }
    }

    /**
     * Passes the title to the owner. It records history in the background unless the tab from
     * getWebView() is private, the "private" setting is on, or the URL is empty.
     */
    @Override
    public void onReceivedTitle(MoeWeb view, final String title) {
        final String url = view.getUrl();
        if (call != null)
            call.onReceivedTitle(title, url);

        if (!getWebView().isPrivate() && !Settings.getBoolean(mContext.getContentResolver(), "private", false) && !TextUtils.isEmpty(url)) {
            Promise.async(new Runnable() {
                @Override
                public void run() {
                    try {
                        Uri uri = Uri.parse(url);

                        // Asset pages and schemes other than http/https are skipped. A URL without
                        // a path or scheme throws inside the try and is dropped by the empty
                        // catch.
                        if (uri.getPath().startsWith("/android_asset/")) {
                            return;
                        }

                        switch (uri.getScheme()) {
                            case "http":
                                break;
                            case "https":
                                break;
                            default:
                                return;
                        }


                        ContentValues cv = new ContentValues();
                        cv.put("url", url);
                        cv.put("title", title);
                        cv.put("time", System.currentTimeMillis());
                        mContext.getContentResolver().insert(DataStore.History.CONTENT_URI, cv);
                    } catch (Exception e) {
                    }
                }
            });

        }
    }

    @Override
    public void onProgressChanged(MoeWeb view, int progress) {
        if (call != null)
            call.onProgressChanged(progress);
    }

    /**
     * Builds the picker from the mode: a single openable file, multiple files through
     * EXTRA_ALLOW_MULTIPLE, or ACTION_CREATE_DOCUMENT for save. Returning true tells WebView the
     * request is handled, so the stored callback must be answered through onActivityResult.
     */
    @Override
    public boolean onShowFileChooser(MoeWeb view, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams params) {

        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);

        intent.setType("*/*");

        switch (params.getMode()) {
            case WebChromeClient.FileChooserParams.MODE_OPEN:
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                break;
            case WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE:
                intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                break;
            case WebChromeClient.FileChooserParams.MODE_SAVE:
                intent.setAction(Intent.ACTION_CREATE_DOCUMENT);
                break;
        }

        mFileChooserParams = params;
        fileCallback = filePathCallback;
        try {
            if (call != null)
                call.startActivityForResult(intent, FileChooser);
        } catch (Exception e) {
            Toast.makeText(getActivity().getBaseContext(), R.string.no_allow_package, Toast.LENGTH_SHORT).show();
        }

        return true;
    }


    /**
     * Creates a tab for a script-opened window and gives WebViewWindow the view returned by
     * loadUrlNew. The tab is shown only when active is 1.
     */
    @Override
    public void onCreateWindow(String url, int active, WebViewWindow js) {
        MoeWebFramework view = new MoeWebFramework(mContext);
        js.setWebView(view.loadUrlNew(url));

        addWebView(view, active == 1);
    }


    /**
     * Returns the tab that directly holds the inner view. It is null when the view is detached or
     * held by something else, such as a dialog.
     */
    public MoeWebFramework getFramework(MoeWeb view) {
        ViewParent vp = ((View) view).getParent();
        if (vp instanceof MoeWebFramework) {
            return (MoeWebFramework) vp;
        }
        return null;
    }

    /**
     * Answers WebView's new-window request: the child view must be placed in the WebViewTransport
     * from msg.obj before msg.sendToTarget(). A dialog child copies the opener's user agent. A tab
     * child copies the opener tab's desktop mode, private flag and user agent, and is shown before
     * the cached WebView is added.
     */
    @Override
    public void onCreateWindow(final MoeWeb origin, final Message msg, boolean isDialog) {
        if (isDialog) {
            
            WebView child=WebCache.getInstance(getContext()).obtain();
            child.getSettings().setUserAgentString(((MoeWebView)origin).getSettings().getUserAgentString());
            new WebviewDialog((MoeWebView) child).show();
            WebView.WebViewTransport wwt = (WebView.WebViewTransport) msg.obj;
            wwt.setWebView(child);
            msg.sendToTarget();
        } else {
            if (msg == null) {
                return;
            }

            WebView.WebViewTransport wwt = (WebView.WebViewTransport) msg.obj;
            MoeWebFramework view = new MoeWebFramework(mContext);
            MoeWebFramework from = getFramework(origin);
            if (from != null) {
                view.setDesktopMode(from.isDesktopMode());
                if (from.isPrivate()) {
                    view.addFlags(MoeWebFramework.PRIVATE);
                }
                view.setUserAgentString(from.getUserAgent());
            }
            addWebView(view, true);



            WebView child=WebCache.getInstance(getContext()).obtain();
            view.addWebView(child);

            wwt.setWebView(child);
            msg.sendToTarget();
        }
    }

    /**
     * For "moe:home", the home fragment is added into R.id.home, executePendingTransactions makes
     * it exist at once, and the tab is hidden with alpha 0. For another URL with the fragment
     * present, the tab is shown again and the fragment removed, and false is returned unless
     * isHome(url). It also returns false with no activity or owner.
     */
    public boolean loadHome(String url) {
        if (getActivity() == null) return false;
        if (call == null) return false;


        FragmentManager fm = call.getChildFragmentManager();
        HomeFragment home = (HomeFragment) fm.findFragmentByTag("home");
        if ("moe:home".equals(url)) {
            if (home == null) {
                home = new HomeFragment();
            }
            if (!home.isAdded()) {
                FragmentUtils.commit(fm.beginTransaction().add(R.id.home, home, "home").show(home));
                fm.executePendingTransactions();
            }
            getWebView().setAlpha(0);
        } else if (home != null) {
            getWebView().setAlpha(1);
            FragmentUtils.commit(fm.beginTransaction().remove(home));
            if (!getWebView().isHome(url)) {
                return false;
            }
        }

        return true;
    }

    private Activity getActivity() {
        return (Activity) mContext;
    }

    /**
     * Reacts to one changed setting key. Keys with no action here, including useragent, desktop
     * and webpage_transparent, are ignored.
     */
    @Override
    public void onChanged(final String key) {
        if (mContext == null) return;
        switch (key) {
            case "useragent":

                break;
            case "desktop":
                break;
            case "proxy":
                String[] proxy = Settings.getString(mContext.getContentResolver(), "proxy", "").split(":");
                if (proxy.length == 2) {
                    WebViewSettingProxy.setProxy(mContext, proxy[0], proxy[1]);
                } else {
                    WebViewSettingProxy.setProxy(mContext, null, null);
                }
                break;

            case "text_zoom":
                for (MoeWebFramework webview : list) {
                    // Every listed tab gets the zoom value, which defaults to 100.
                    webview.setTextZoom(Settings.getInt(mContext.getContentResolver(), key, 100));
                }
                break;

            case "color_filter":
                if (mContext == null) return;
                int type = Settings.getInt(mContext.getContentResolver(), key, 0);
                ColorType.setColorType(group.getRootView(), type);
                break;
            case "webpage_transparent":

                break;

            case "float_element":
                if (Settings.getBoolean("float_element")) {
                    Toast.makeText(mContext, "已开启去除浮动元素和网页自由复制", Toast.LENGTH_SHORT).show();
                }

                if (getCount() > 0) {
                    // Only the shown tab reloads, posted to the group's thread.
                    group.post(new Runnable() {
                        @Override
                        public void run() {
                            getWebView().reload();
                        }
                    });
                }

                break;


        }
    }

    /**
     * Expects a non-null view and owner. The old tab is unregistered and its state saved before
     * the new tab becomes current, registered and announced.
     */
    private void onToggled(MoeWebFramework old, MoeWebFramework view) {
        if (old != null) {
            old.setCallback(null, this);
            old.saveState();
        }
        current = view;
        current.setCallback(this, this);
        call.onToggled(view);
    }


    /**
     * Prompts for a file name limited by FileNameFilter and prefilled with the suggested name. An
     * empty name becomes a random UUID. The file goes into Download/MDM; an existing file of that
     * name is overwritten, and a directory of that name aborts with a toast.
     */
    private void saveDataFile(final String url, String name) {
        final EditText fileName = new EditText(mContext);
        fileName.setFilters(new InputFilter[]{new FileNameFilter()});
        fileName.setSingleLine(true);
        fileName.setText(name);
        new AlertDialog.Builder(mContext)
                .setTitle("保存文件")
                .setMessage("文件名：")
                .setView(fileName)
                .setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String file = fileName.getText().toString().trim();

                        if (TextUtils.isEmpty(file)) {
                            file = UUID.randomUUID().toString();
                        }
                        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "MDM");

                        if (!dir.exists()) {
                            dir.mkdirs();
                        }

                        final File save = new File(dir, file);
                        if (save.isDirectory()) {
                            Toast.makeText(mContext, "保存失败：目录占用", Toast.LENGTH_SHORT).show();
                            return;
                        }

                        Promise.async(new Runnable() {
                            @Override
                            public void run() {
                                FileOutputStream fos = null;
                                try {

                                    fos = new FileOutputStream(save);

                                    // Everything after the first comma is decoded, as Base64 when
                                    // ";base64" ends the header, else as percent-encoded text, and
                                    // written out. The write runs off the UI thread, and errors
                                    // are posted back to it as a toast.
                                    String data = url.substring(url.indexOf(",") + 1);
                                    fos.write(url.substring(0, url.indexOf(",")).endsWith(";base64") ? Base64.decode(data, Base64.DEFAULT) : Uri.decode(data).getBytes());
                                    fos.flush();
                                } catch (final Exception e) {
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(mContext, e.toString(), Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                } finally {
                                    try {
                                        if (fos != null)
                                            fos.close();
                                    } catch (final IOException e) {

                                    }
                                }
                            }
                        });

                    }
                }).show();
    }

    /**
     * Hooks the owning screen provides. Results of startActivityForResult must be routed back to
     * onActivityResult. getChildFragmentManager must manage the R.id.home container that loadHome
     * uses.
     */
    public interface Callback {
        void onAdded(MoeWebFramework view);

        void onRemoved(MoeWebFramework view);

        void onPageStarted(String url);

        void onPageStoped(String url, MoeWeb view);

        void onStatusColorChange(int color);

        boolean canScrollHorizontall();

        void onOpenApp(MoeWeb view);

        void onReceivedMediaMeta(MoeWeb view, int size);

        void onReceivedTitle(String title, String url);

        void onProgressChanged(int progress);

        void startActivityForResult(Intent intent, int requestCode);

        void onToggled(MoeWebFramework web);

        void onWebToggled(MoeWeb view);

        void showRecents();

        void addonScript(String url, ScriptSource script);

        void notifyScriptMenuChanged();

        void onPermissionRequest(PermissionRequest request);

        FragmentManager getChildFragmentManager();

        FragmentManager getFragmentManager();

        boolean loadIntent();

        WebView openUrlInNewTab(String url, boolean active);
    }
}
