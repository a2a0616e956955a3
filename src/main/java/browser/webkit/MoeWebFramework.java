/*
 * Hosts one browser tab as a FrameLayout holding a stack of web views, where the view added last
 * (mCurrent, set in onViewAdded) is the page shown and most MoeWeb queries are passed to it, with
 * fallbacks when there is none. Up to five hidden earlier views stay live in pre, older pages are
 * kept only as saved state bytes in backup, and pages left by going back are kept as bytes in
 * next. loadUrlNew, loadUrlNewTag, back and goForward move views and bytes between these stacks,
 * and each new view goes through setup and WebCache. saveState writes flags, title, URL and all
 * three stacks to a tag file named by a timestamp id, and restoreState rebuilds them, which runs
 * on attach when the tab is still empty. Fullscreen video is shown in a VideoTouchGroup whose
 * gestures drive window.moe_video through injected JavaScript.
 */
package browser.webkit;

import adblock.rule.Rule;
import adblock.util.DisorderList;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.transition.AutoTransition;
import android.transition.TransitionManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.Toast;

import browser.content.IntentInfo;
import browser.empty.SimpleEmpty;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Stack;

import javascript.Via;

import moe.browser.R;
import moe.velsania.Settings;
import moe.zalrefen.VideoFloatGroup;
import moe.zalrefen.VideoTouchGroup;

import org.json.JSONException;
import org.json.JSONObject;

import utils.MLog;

public class MoeWebFramework extends FrameLayout implements MoeWeb, Via.Callback, View.OnScrollChangeListener, VideoTouchGroup.OnEventListener, OnOverScrollChangeListener, MoeWebView.FrameworkCallback {
    /**
     * Bit values for mFlags, the mask that saveState writes first and restoreState puts back
     * through setFlags; GAME_MODE is 0x10.
     */
    public static final int PRIVATE = 0x2;
    public static final int SCRIPT_INSTALL_RESULT = 0x4;
    public static final int ALLOW_BACKGROUND = 0x1;
    public static final int DESKTOP_MODE = 0x4;
    public static final int USE_CUSTOM_USER_AGENT = 0x8;
    public static final int GAME_MODE = 16;

    /**
     * Saved states of pages left by going back, popped by goForward; every newly opened page
     * clears it.
     */
    private Stack<byte[]> next = new Stack<>();
    /**
     * Hidden but live views behind the current one, oldest at index 0; once it holds more than
     * five, the oldest is saved into backup and recycled.
     */
    private Stack<WebView> pre   = new Stack<>();
    /**
     * Saved states older than pre, newest on top; saveState trims it to 50 entries by dropping
     * from the bottom.
     */
    private Stack<byte[]> backup   = new Stack<>();
    private Activity mActivity;
    private Callback               mCallback;
    private String                 url;
    private String                 title;
    private File                   tagFile;
    private Via mVia;
    /**
     * Set only in onViewAdded, so it is whichever view was added last, and it stays null until the
     * first view is added.
     */
    private MoeWeb mCurrent;
    private VideoTouchGroup fullscreenView;
    private MoeWebView.Callback    webCallback;
    private boolean destroyed;
    private String userAgent;
    private int mFlags;
    /**
     * Captured in onCreateVideo before the navigation bar is hidden, and put back by onCloseVideo.
     */
    private int savedSystemUiVisibility;
    /**
     * 0 means no state has been saved yet, and getTagId then assigns the current time in
     * milliseconds once the tab has a page; delete sets it to -1. The tag file is named by this
     * number.
     */
    private long id;


    /**
     * Replaces the whole mask, unlike addFlags and clearFlags, which change only the given bits.
     */
    public void setFlags(int flags) {
        this.mFlags = flags;
    }

    public void addFlags(int flags) {
        this.mFlags |= flags;
    }

    public void clearFlags(int flags) {
        this.mFlags &= ~flags;
    }

    public int getFlags() {
        return mFlags;
    }

    public boolean isUseCustomUserAgent() {
        return (mFlags & USE_CUSTOM_USER_AGENT) == USE_CUSTOM_USER_AGENT;
    }

    /**
     * Without a current view the scale is 1, no zoom.
     */
    public float getScale() {
        MoeWeb mw = getWebView();
        if (mw != null) {
            return mw.getScale();
        }
        return 1;
    }
    /**
     * Like the other getters that pass to the current view, answers for that view only and gives
     * an empty value when there is none.
     */
    @Override
    public List<adblock.webkit.MoeWebRequest> getWebResources() {
        MoeWeb web = getWebView();
        if (web != null) {
            return web.getWebResources();
        }
        return Collections.emptyList();
    }

    @Override
    public List<Rule.Result> getBlockLog() {
        MoeWeb web = getWebView();
        if (web != null) {
            return web.getBlockLog();
        }
        return Collections.emptyList();
    }

    @Override
    public int getMediaSize() {
        MoeWeb web = getWebView();
        if (web != null) {
            return web.getMediaSize();
        }
        return 0;
    }

    @Override
    public Map<String, Map<String, String>> getScriptMenu() {
        MoeWeb web = getWebView();
        if (web != null) {
            return web.getScriptMenu();
        }
        return Collections.emptyMap();
    }

    @Override
    public void pageTop() {
        MoeWeb webView = getWebView();
        if (webView != null) {
            webView.pageTop();
        }
    }

    @Override
    public Bitmap getFavicon() {
        MoeWeb web = getWebView();
        if (web != null) {
            return web.getFavicon();
        }
        return null;
    }

    /**
     * Implemented by the host: onWebToggled comes from onViewAdded, onClose from the back paths
     * and onCloseWindow, and addon is posted to the UI queue.
     */
    public interface Callback {
        MoeWebFramework openUrlInNewTab(String url, boolean active, boolean dialog, boolean privateMode, Map<String, String> headers);

        void onWebToggled(MoeWeb web);

        void onClose(MoeWebFramework tab);

        void addon(SimpleEmpty se);

        void search(String key);
    }

    /**
     * Falls back to the stored url, which setStateInfo, restoreState and onViewAdded set, so a tab
     * whose page is not built yet still reports its address.
     */
    @Override
    public String getUrl() {
        MoeWeb web = getWebView();
        if (web != null) {
            String url = web.getUrl();
            if (url != null)
                return url;
        }
        return this.url;
    }

    private OnOverScrollChangeListener ooscl;

    public void setOnOverScrollChangeListener(OnOverScrollChangeListener ooscl) {
        this.ooscl = ooscl;
    }

    /**
     * Forwards the over-scroll to the listener and always returns false.
     */
    @Override
    public boolean onOverScrollBy(View view, int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX, int scrollRangeY, int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {
        if (ooscl!=null){
            ooscl.onOverScrollBy(view, deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY, maxOverScrollX, maxOverScrollY, isTouchEvent);
        }
        return false;
    }

    /**
     * post runs the host callback later on this view's message queue, that is on the UI thread,
     * whatever thread called addon.
     */
    @Override
    public void addon(final SimpleEmpty se) {
        if (mCallback!=null){
            post(new Runnable() {
                @Override
                public void run() {
                    mCallback.addon(se);
                }
            });
        }
    }

    @Override
    public String getUserAgent() {
        return userAgent;
    }

    /**
     * Removes the saved tag file when an id exists, then sets id to -1 and destroys the tab;
     * destroy marks it destroyed, so a later saveState returns without writing the file again.
     */
    public void delete() {
        if (id!=0) {
            if (tagFile == null) {
                tagFile = new File(getContext().getExternalFilesDir("tags"), String.valueOf(id));
            }
            if (tagFile.exists()) {
                tagFile.delete();
            }
        }
        id = -1;
        destroy();
    }

    private View.OnScrollChangeListener oscl;

    /**
     * Passing true also clears the cache files on disk, not only memory.
     */
    public void clearCache() {
        WebView web = getWebView();
        if (web != null) web.clearCache(true);
    }

    public Uri getUri() {
        MoeWebView web = getWebView();
        if (web != null)
            return web.getUri();
        return null;
    }

    /**
     * Only the URL path is checked: "/search", any path under "/search/", or exactly "/s";
     * "/searching" gives false and the query string is ignored.
     */
    public boolean isSearchPage() {
        Uri uri = getUri();
        if (uri == null)
            return false;
        String path = uri.getPath();
        if (path == null)
            return false;
        return path.equals("/search") || path.startsWith("/search/") || path.equals("/s");
    }

    public boolean isPrivate() {
        return (mFlags & PRIVATE) == PRIVATE;
    }

    /**
     * With no view, falls back by night mode: transparent at night, white otherwise; API 30 and
     * later ask the configuration directly, older ones read the UI_MODE_NIGHT bits of uiMode.
     */
    public int getStatusColor() {
        MoeWeb web = getWebView();
        if (web != null) {
            return web.getStatusColor();
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return getResources().getConfiguration().isNightModeActive() ? Color.TRANSPARENT : Color.WHITE;
        }
        return (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES ? Color.TRANSPARENT : Color.WHITE;
    }

    /**
     * Counts the tab as shown whenever it is attached, whatever the visibility of its ancestors.
     */
    @Override
    public boolean isShown() {
        return isAttachedToWindow();
    }

    public boolean isTop(View webview) {
        return getWebView() == webview;
    }

    @Override
    public boolean isGameMode() {
        return false;
    }

    /**
     * Does nothing unless onCreateVideo has made fullscreenView. The parsed JSON is stored as the
     * R.id.info tag, which getVideoWidth and getVideoHeight read. For a video, duration is in
     * seconds and becomes milliseconds (12.5 gives 12500), and a bad duration is skipped on its
     * own so that the size is still set. A missing videoWidth or videoHeight throws and is only
     * logged, leaving the settings made before it in place.
     */
    @Override
    public void requestFullscreen(String info) {
        if (fullscreenView == null) return;
        try {
            JSONObject jo = new JSONObject(info);
            fullscreenView.setTag(R.id.info, jo);
            if (jo.has("video") && jo.getBoolean("video")) {
                fullscreenView.setIsVideo(true);
                fullscreenView.setOnEventListener(this);
                // offers the float window button in the video's toolbar
                fullscreenView.setFloatEnabled(true);
                if (jo.has("playbackRate"))
                    fullscreenView.setRate(jo.getString("playbackRate"));
                try {
                    if (jo.has("duration"))
                        fullscreenView.setDuration((int) (jo.getDouble("duration") * 1000));
                } catch (JSONException e) {
                }
                fullscreenView.setSize(jo.getInt("videoWidth"), jo.getInt("videoHeight"));
            } else {
                mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
            }
        } catch (JSONException e) {
            MLog.log(e.toString());
        }
    }

    /**
     * Wraps the page's fullscreen view in a VideoTouchGroup that fills the activity's R.id.video
     * container, with a 300 ms transition. The current system UI flags are saved before the
     * navigation bar is hidden in sticky immersive mode and the window goes fullscreen. Sets
     * isVideo, and must come before requestFullscreen, which needs fullscreenView.
     */
    @Override
    public void onCreateVideo(View view, int orientation) {
        isVideo = true;
        fullscreenView = new VideoTouchGroup(getContext());
        fullscreenView.setKeepScreenOn(true);
        fullscreenView.addView(view, 0, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        ViewGroup content = mActivity.findViewById(R.id.video);
        content.addView(fullscreenView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        AutoTransition auto = new AutoTransition();
        auto.setDuration(300);
        TransitionManager.beginDelayedTransition(content, auto);
        savedSystemUiVisibility = mActivity.getWindow().getDecorView().getSystemUiVisibility();
        StatusColor.addFlags(mActivity.getWindow().getDecorView(), View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        mActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    /**
     * Needs fullscreenView to be non-null. If the video was moved into a VideoFloatGroup, that
     * group is removed from its parent view when it has one, and otherwise straight from the
     * WindowManager, where a floating window sits. Then orientation, the fullscreen window flag
     * (kept only in game mode, which is never on here) and the saved system UI flags are restored.
     */
    @Override
    public void onCloseVideo() {
        ViewParent vp = fullscreenView.getParent();
        if (vp instanceof VideoFloatGroup) {
            ViewParent parent = vp.getParent();
            if (parent instanceof ViewGroup) {
                ((ViewGroup) parent).removeView(((View) vp));
            } else {
                WindowManager wm = (WindowManager) mActivity.getSystemService(Context.WINDOW_SERVICE);
                wm.removeViewImmediate(((View) vp));
            }
        } else {
            if (vp instanceof ViewGroup) {
                ((ViewGroup) vp).removeView(fullscreenView);
            }
        }
        fullscreenView = null;
        isVideo = false;
        mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
        if (!isGameMode())
            mActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        mActivity.getWindow().getDecorView().setSystemUiVisibility(savedSystemUiVisibility);
    }

    /**
     * Describes the stack as rows: first the backup count, then one row for each pre view tagged
     * "f" and one for each child tagged "c" (hash code plus title, then URL), and last the next
     * count. With 2 backup, 1 pre, 1 child and 0 next there are four rows.
     */
    public List<String[]> getStack() {
        List<String[]> list = new ArrayList<>();
        list.add(new String[]{String.valueOf(backup.size())});
        for (WebView web : pre) {
            list.add(new String[]{"f" + web.hashCode() + web.getTitle(), web.getUrl()});
        }
        for (int n = 0; n < getChildCount(); n++) {
            WebView web = (WebView) getChildAt(n);
            list.add(new String[]{"c" + web.hashCode() + web.getTitle(), web.getUrl()});
        }
        list.add(new String[]{String.valueOf(next.size())});
        return list;
    }

    /**
     * Returns null, not an empty list, when there is no view.
     */
    public List<ConsoleMessage> getConsole() {
        MoeWebView wv = getWebView();
        if (wv != null) {
            return wv.getConsole();
        }
        return null;
    }

    /**
     * True from onCreateVideo to onCloseVideo; while set, back and onVisible close the video first
     * and onPause leaves the page running.
     */
    boolean isVideo;

    /**
     * A tab with no page returns its id unchanged, so a fresh tab stays at 0 and is never saved.
     * The first call once a page exists sets the id to the current time.
     */
    public long getTagId() {
        if (getChildCount()==0)return id;
        if (id==0)id=System.currentTimeMillis();
        return id;
    }

    /**
     * The file sits in the app's external "tags" directory, named by the id in decimal. It is
     * cached once made, so a later id change does not rename it.
     */
    public File getTagFile() {
        if (getTagId() == 0) return null;
        if (tagFile == null) {
            tagFile = new File(getContext().getExternalFilesDir("tags"), String.valueOf(id));
        }
        return tagFile;
    }

    /**
     * Returns the id the state was stored under, or 0 when closing the file fails. A destroyed tab,
     * or one with no page that was never saved (id 0), is not written. Write failures are rethrown
     * unchecked.
     */
    public long saveState() {
        if (isDestroy() || getTagId() == 0)return getTagId();
        File tag = getTagFile();
        DataOutputStream out = null;
        try {
            // FileOutputStream truncates the file, so each save fully replaces the previous state.
            out = new DataOutputStream(new FileOutputStream(tag));
            saveState(out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        } finally {
            if (out!=null){
                try {
                    out.close();
                } catch (IOException e) {
                    return 0;
                }
            }
        }
        return id;
    }

    /**
     * Layout: int flags, title and URL as UTF (a null one is written as "null"), the user agent
     * only when the custom flag is set, then a count of backup + pre + 1 followed by
     * length-prefixed entries (0 for none): backup from the bottom, pre oldest first, then the
     * current view. Last come the next count and its entries. With 3 backup and 2 pre the count is
     * 6. restoreState must read the same fields in the same order.
     */
    public void saveState(DataOutputStream dos) throws IOException{
        dos.writeInt(mFlags);
        dos.writeUTF(String.valueOf(getTitle()));
        dos.writeUTF(String.valueOf(getUrl()));
        if (isUseCustomUserAgent())
        dos.writeUTF(userAgent==null?"":userAgent);
        while (backup.size() > 50) backup.remove(0);
        dos.writeInt(backup.size() + pre.size() + 1);
        for (byte[] data : backup) {
            if (data == null) {
                dos.writeInt(0);
                continue;
            }
            dos.writeInt(data.length);
            dos.write(data);
        }
        Bundle bundle = new Bundle();
        // One Bundle is reused and cleared after each view, so a view that saves nothing cannot
        // write the bytes of the one before; the bytes under that key are taken as the view's
        // whole state.
        for (WebView web : pre) {
            web.saveState(bundle);
            byte[] data = bundle.getByteArray("WEBVIEW_CHROMIUM_STATE");
            if (data == null) {
                dos.writeInt(0);
            } else {
                dos.writeInt(data.length);
                dos.write(data);
            }
            bundle.clear();
        }
        //save child
        MoeWebView web = getWebView();
        if (web == null) {
            dos.writeInt(0);
        } else {
            web.saveState(bundle);
            byte[] data = bundle.getByteArray("WEBVIEW_CHROMIUM_STATE");
            if (data == null) {
                dos.writeInt(0);
            } else {
                dos.writeInt(data.length);
                dos.write(data);
            }
            bundle.clear();
        }
        // Written from the bottom up; restoreState pushes them in the same order, so the top of
        // next stays the top.
        dos.writeInt(next.size());
        for (byte[] data : next) {
            if (data == null) {
                dos.writeInt(0);
                continue;
            }
            dos.writeInt(data.length);
            dos.write(data);
        }
    }

    /**
     * Returns (0, 0) when there is no view.
     */
    public Point getScroll() {
        Point p = new Point();
        WebView web = getWebView();
        if (web != null) {
            p.x = web.getScrollX();
            p.y = web.getScrollY();
        }
        return p;
    }

    /**
     * Stores what a tab needs to be rebuilt from its tag file: it is restored now if attached, or
     * else by onAttachedToWindow, which restores only while the tab has no children and a non-zero
     * id.
     */
    public void setStateInfo(long id, String url, String title) throws Exception {
        this.id = id;
        this.url = url;
        this.title = title;

        if (isAttachedToWindow()) {
            restore();
        }
    }

    /**
     * Uses the same file name as getTagFile. If the file cannot be opened or read, the IOException
     * ends the read, and whatever was read before it stays.
     */
    private void restore() throws Exception {
        if (tagFile == null) {
            tagFile = new File(getContext().getExternalFilesDir("tags"), String.valueOf(id));
        }
        DataInputStream dis = null;
        try {
            dis = new DataInputStream(new FileInputStream(tagFile));
            restoreState(dis);
        } catch (IOException e) {
        } finally {
            if (dis != null) {
                try {
                    dis.close();
                } catch (IOException e) {
                }
            }
        }
    }
    /**
     * Must run on a tab with no children, or it throws. setFlags comes first, because the custom
     * user agent flag decides whether a user agent string follows. Every entry of the first group
     * goes onto backup and empty entries are skipped. Then the top, the saved current page, is
     * rebuilt and added as the shown view, and the next one is rebuilt into pre. From 3 backup, 2
     * pre and a current page, the result is that page shown, the newer pre view live in pre, and 4
     * states left in backup.
     */
    public void restoreState(DataInputStream dis) throws IOException{
        if (getChildCount() > 0)
            throw new RuntimeException("子view必须为空");
        setFlags(dis.readInt());
        title = dis.readUTF();
        url = dis.readUTF();

        if (isUseCustomUserAgent())
            userAgent = dis.readUTF();

        int size = dis.readInt();
        for (int i = 0; i < size; i++) {
            int length = dis.readInt();
            if (length > 0) {
                byte[] buff = new byte[length];
                dis.readFully(buff);
                backup.push(buff);
            }
        }

        size = dis.readInt();
        for (int i = 0; i < size; i++) {
            int length = dis.readInt();
            if (length > 0) {
                byte[] buff = new byte[length];
                dis.readFully(buff);
                next.push(buff);
            }
        }

        // Nothing was saved as a page, so the tab stays empty.
        if (backup.isEmpty()) return;

        // addWebView runs setup, and addView triggers onViewAdded, which makes this the current
        // view.
        MoeWebView view = obtainWebView();
        addWebView(view);
        Bundle bundle = new Bundle();
        bundle.putByteArray("WEBVIEW_CHROMIUM_STATE", backup.pop());
        view.restoreState(bundle);
        view.setAlpha(1f);

        if (backup.isEmpty()) return;
        // The previous page is only set up and kept in pre, not added as a child; backFromPre
        // attaches it when going back.
        MoeWebView previousView = obtainWebView();
        setup(previousView);

        bundle = new Bundle();
        bundle.putByteArray("WEBVIEW_CHROMIUM_STATE", backup.pop());
        previousView.restoreState(bundle);
        pre.push(previousView);
    }

    /**
     * Views come from the shared WebCache pool, and every path that drops a view hands it back
     * with recycle.
     */
    private MoeWebView obtainWebView() {
        return (MoeWebView) WebCache.getInstance(getContext()).obtain();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (getChildCount() == 0 && id != 0) {
            try {
                restore();
            } catch (Exception e) {
                MLog.log(e);
            }
        }
    }

    /**
     * Children are copied into an array first, because removing views while indexing them would
     * skip some. Every child that is neither current nor shown is removed, and onViewRemoved then
     * recycles the ones not held in pre.
     */
    @Override
    public void onVisible(MoeWeb web, String url) {
        if (isVideo){
            closeVideo();
        }
        if (getChildCount() > 0) {
            View[] children = new View[getChildCount()];
            for (int i = 0; i < getChildCount(); i++) {
                children[i] = getChildAt(i);
            }
            for (View v : children) {
                if (v == getWebView() || v.isShown()) continue;
                removeView(v);
            }
        }
    }


    /**
     * Views in pre may not be children, so they would not get configuration changes from the view
     * tree; they are forwarded here so those pages match the new configuration when shown again.
     */
    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        for (WebView w : pre) {
            w.dispatchConfigurationChanged(newConfig);
        }
    }

    public void evaluateJavascript(String js) {
        WebView web = getWebView();
        if (web != null) {
            web.evaluateJavascript(js, null);
        }
    }

    /**
     * A null user agent only clears the flag and leaves existing views as they are. A non-null one
     * is applied to children and pre and the page reloads, unless desktop mode is on, where the
     * desktop agent wins. Views built later from backup or next get it through setup.
     */
    public void setUserAgentString(String useragent) {
        this.userAgent = useragent;
        if (useragent != null) {
            addFlags(USE_CUSTOM_USER_AGENT);
        } else {
            clearFlags(USE_CUSTOM_USER_AGENT);
        }
        if (!isDesktopMode() && useragent != null) {
            for (int i = 0; i < getChildCount(); i++) {
                ((WebView) getChildAt(i)).getSettings().setUserAgentString(useragent);
            }
            for (WebView web : pre) {
                web.getSettings().setUserAgentString(useragent);
            }
            reload();
        }
    }

    /**
     * Only children and pre views change; setup does not set text zoom, so views made later keep
     * their own setting.
     */
    public void setTextZoom(int zoom) {
        for (int i = 0; i < getChildCount(); i++) {
            ((WebView) getChildAt(i)).getSettings().setTextZoom(zoom);
        }
        for (WebView web : pre)
            web.getSettings().setTextZoom(zoom);
    }

    /**
     * Forced back skips the page's own history and goes straight to the earlier view or tab close.
     */
    @Override
    public void forceBack() {
        back(true);
    }

    /**
     * Opens the URL in a new view stacked in this tab instead of in origin, and refuses with false
     * when origin is not shown. The current view is hidden and pushed to pre, and once pre holds
     * more than five the oldest is saved into backup and recycled. The new view takes over the
     * status color, and next is cleared, since forward history ends at a new page. With a null URL
     * an empty view is still added.
     */
    @Override
    public boolean loadUrlNewTag(WebView origin, String url, Map<String, String> header) {
        if (!origin.isShown())return false;
        MoeWebView view = getWebView();
        MoeWebView child = obtainWebView();
        setup(child);
        if (view != null) {
            view.setShown(false);
            child.setDefaultStatusColor(view.getStatusColor());
            pre.push(view);
            if (pre.size()>5){
                Bundle b = new Bundle();
                WebView old = pre.remove(0);
                old.saveState(b);
                backup.push(b.getByteArray("WEBVIEW_CHROMIUM_STATE"));
                b.clear();
                WebCache.getInstance(getContext()).recycle(old);
            }
        }
        if (url != null)child.loadUrl(url, header);
        addView(child);
        next.clear();
        return true;
    }

    public boolean isDestroy() {
        return destroyed;
    }

    /**
     * Closes any video, drops saved states and recycles every live view. The while loop counts on
     * recycle removing the child from this layout; each removal also passes through onViewRemoved.
     */
    public void destroy() {
        destroyed = true;
        if (isVideo){
            onCloseVideo();
        }
        next.clear();
        backup.clear();
        for (WebView w : pre) {
            WebCache.getInstance(getContext()).recycle(w);
        }
        pre.clear();
        while (getChildCount()>0){
            WebCache.getInstance(getContext()).recycle((WebView) getChildAt(0));
        }
    }

    /**
     * The unchecked cast gives callers whatever MoeWeb type they ask for; the result is null
     * before the first view is added.
     */
    public <T extends MoeWeb> T getWebView() {
        return (T) mCurrent;
    }

    /**
     * Does nothing when already on the homepage setting (default "moe:home"). Otherwise it is
     * opened as a new view, so the current page stays reachable with back.
     */
    public void home() {
        MoeWeb web = getWebView();
        if (web != null) {
            String url = web.getUrl();
            if (isHome(url))
                return;
        }
        String homepage = Settings.getString(getContext().getContentResolver(), "homepage", "moe:home");
        loadUrlNew(homepage);
    }

    public void setCallback(Callback callback, MoeWebView.Callback webCallback) {
        mCallback = callback;
        this.webCallback = webCallback;
        // Views made before the tab got its callbacks (a page opened before the tab was added, or
        // restored when it was attached) get them now.
        for (int i = 0; i < getChildCount(); i++)
            ((MoeWebView) getChildAt(i)).setCallback(webCallback, this);
        // Views in pre are not children, so they are given the callbacks separately.
        for (WebView web : pre)
            ((MoeWebView) web).setCallback(webCallback, this);
    }

    public void search(String key) {
        if (mCallback!=null)mCallback.search(key);
    }

    @Override
    public boolean isAllowBackground() {
        return (mFlags & ALLOW_BACKGROUND) == ALLOW_BACKGROUND;
    }


    /**
     * Falls back to 16 here and 9 in getVideoHeight, a 16:9 shape, when there is no video info or
     * it lacks the value.
     */
    public int getVideoWidth() {
        if (fullscreenView != null) {
            JSONObject jo = (JSONObject) fullscreenView.getTag(R.id.info);
            if (jo != null) try {
                return jo.getInt("videoWidth");
            } catch (JSONException e) {
            }
        }
        return 16;
    }

    public int getVideoHeight() {
        if (fullscreenView != null) {
            JSONObject jo = (JSONObject) fullscreenView.getTag(R.id.info);
            if (jo != null) try {
                return jo.getInt("videoHeight");
            } catch (JSONException e) {
            }
        }
        return 9;
    }

    public boolean isVideo() {
        return isVideo;
    }

    public boolean isFullVideo() {
        return fullscreenView != null;
    }

    /**
     * Only tells the page's CustomViewCallback, stored under R.id.callback, that the view was
     * hidden; this method does not remove the fullscreen view itself.
     */
    public void closeVideo() {
        if (fullscreenView == null) return;
        WebChromeClient.CustomViewCallback callback = (WebChromeClient.CustomViewCallback) fullscreenView.getTag(R.id.callback);
        if (callback != null) {
            callback.onCustomViewHidden();
        }
    }

    @Override
    public boolean onLongPress(VideoTouchGroup g) {
        return false;
    }

    @Override
    public void onRate(float rate) {
        // %f writes six decimals with a point in any locale, e.g. 1.5 becomes 1.500000.
        getWebView().evaluateJavascript(String.format(Locale.ROOT, "if(window.moe_video){window.moe_video.playbackRate=%f;}", rate));
    }

    @Override
    public int onSeekStart() {
        return -1;
    }

    @Override
    public void onSeeking(int offset) {
    }

    @Override
    public void onSeekStop(int offset) {
        // offset is in milliseconds and is truncated to whole seconds, then added to the current
        // time: 2500 seeks forward 2 seconds.
        getWebView().evaluateJavascript(String.format("if(window.moe_video){window.moe_video.currentTime+=%d;}", offset / 1000));
    }

    @Override
    public void onVolume(int volume, int max) {
    }

    @Override
    public void onScreenBrightness(float screenBrightness) {
    }

    /**
     * Toggles play and pause on window.moe_video and always consumes the double tap.
     */
    @Override
    public boolean onDoubleTap(View view) {
        getWebView().evaluateJavascript("if(window.moe_video){if(window.moe_video.paused){window.moe_video.play();}else{window.moe_video.pause();}}");
        return true;
    }

    @Override
    public boolean onBack() {
        return false;
    }

    @Override
    public void onPlay() {
        getWebView().evaluateJavascript("if(window.moe_video){window.moe_video.play();}");
    }

    @Override
    public void onFullscreen(boolean enable) {
    }

    @Override
    public void onCloseWindow(MoeWeb window) {
        // The tab closes only when the window asking to close is the top child; a window of
        // another tab (one a script opened) closes that tab, through whichever of the two is shown.
        if (((View) window).getParent() instanceof MoeWebFramework && ((View) window).getParent() != this) {
            MoeWebFramework tab = (MoeWebFramework) ((View) window).getParent();
            if (mCallback != null) mCallback.onClose(tab);
            else tab.onCloseWindow(window);
        } else if (mCallback != null && getChildCount() > 0) {
            // Only the last child in layout order counts; a request from any other child is
            // ignored.
            if (indexOfChild((View) window) == getChildCount() - 1) {
                mCallback.onClose(this);
            }
        }
    }

    @Override
    public DisorderList<DisorderList.Entry<String, IntentInfo>> getIntentInfo() {
        MoeWebView web = getWebView();
        if (web != null) {
            return web.getIntentInfo();
        }
        return new DisorderList<>();
    }

    @Override
    public boolean isBlockMode() {
        MoeWebView web = getWebView();
        if (web != null)
            return web.isBlockMode();
        return false;
    }

    /**
     * Without a view, getProgress is 0, so this gives false.
     */
    @Override
    public boolean isLoading() {
        MoeWeb web = getWebView();
        if (web != null) {
            return web.isLoading();
        }
        return getProgress() > 0;
    }

    public void evaluateJavascript(String js, ValueCallback<String> call) {
        WebView web = getWebView();
        if (web != null) {
            web.evaluateJavascript(js, call);
        }
    }

    /**
     * setup must come before addView, because addView makes the view current and the host is told
     * at once.
     */
    public void addWebView(WebView view) {
        setup(view);
        addView(view);
    }

    public WebView loadUrlNew(String url) {
        return loadUrlNew(url, null);
    }

    /**
     * Unlike loadUrlNewTag, the current view's own history is cleared before it is pushed, so
     * going back lands on the page it showed last. pre is trimmed to five in the same way, next is
     * cleared, and the new view is returned.
     */
    public WebView loadUrlNew(String url, Map<String, String> request) {
        MoeWebView view = getWebView();
        if (view != null) {
            view.clearHistory();
            view.setShown(false);
            pre.push(view);
            if (pre.size() > 5) {
                Bundle b = new Bundle();
                WebView old = pre.remove(0);
                old.saveState(b);
                backup.push(b.getByteArray("WEBVIEW_CHROMIUM_STATE"));
                b.clear();
                WebCache.getInstance(getContext()).recycle(old);
            }
        }
        MoeWebView child = obtainWebView();
        setup(child);
        if (view != null) {
            child.setDefaultStatusColor(view.getStatusColor());
        }
        if (url != null)child.loadUrl(url, request);
        addView(child);
        next.clear();
        return child;
    }

    /**
     * Every view in the tab shares one Via object, exposed to pages as "via". Desktop mode wins
     * over a custom user agent; with neither, the view keeps the user agent it already had.
     */
    public void setup(WebView view) {
        ((MoeWebView) view).setCallback(webCallback, this);
        if (mVia == null) {
            mVia = new Via(this);
        }
        view.addJavascriptInterface(mVia, "via");

        WebSettings webSettings = view.getSettings();

        if (isDesktopMode()) {
            webSettings.setUserAgentString(MoeWebView.getDesktopUserAgent(getContext()));
        } else if (userAgent != null) {
            webSettings.setUserAgentString(userAgent);
        }
    }
    /**
     * Applies the desktop agent, else the custom one, else null for the WebView default, to pre
     * and the current view, then reloads. Other children are not changed.
     */
    public void setDesktopMode(boolean desktop) {
        if (desktop){
            addFlags(DESKTOP_MODE);
        }else{
            clearFlags(DESKTOP_MODE);
        }
        if (isDesktopMode()) {
            for (WebView web : pre)
                web.getSettings().setUserAgentString(MoeWebView.getDesktopUserAgent(getContext()));
            MoeWebView web = getWebView();
            if (web != null) {
                web.getSettings().setUserAgentString(MoeWebView.getDesktopUserAgent(getContext()));
            }
        } else if (userAgent != null) {
            for (WebView web : pre)
                web.getSettings().setUserAgentString(userAgent);
            MoeWebView web = getWebView();
            if (web != null) {
                web.getSettings().setUserAgentString(userAgent);
            }
        } else {
            for (WebView web : pre)
                web.getSettings().setUserAgentString(null);
            MoeWebView web = getWebView();
            if (web != null) {
                web.getSettings().setUserAgentString(null);
            }
        }
        reload();
    }

    @Override
    public boolean isDesktopMode() {
        return (mFlags & DESKTOP_MODE) == DESKTOP_MODE;
    }

    public int getProgress() {
        WebView web = getWebView();
        if (web != null) {
            return web.getProgress();
        }
        return 0;
    }

    /**
     * An exact string match against the homepage setting, so a trailing slash or a query makes it
     * false.
     */
    public boolean isHome(String url) {
        return url != null && url.equals(Settings.getString(getContext().getContentResolver(), "homepage", "moe:home"));
    }

    /**
     * Falls back to the stored title while the view has none or there is no view.
     */
    public String getTitle() {
        WebView web = getWebView();
        if (web != null) {
            String title = web.getTitle();
            if (title != null) return title;
        }
        return title;
    }

    /**
     * True when any step back exists: the view's history, another child, pre or backup. When this
     * is false, back closes the tab through the callback instead.
     */
    public boolean canGoBack() {
        WebView web = getWebView();
        return (web != null && web.canGoBack()) || (getChildCount() > 1) || !pre.isEmpty() || !backup.isEmpty();
    }

    public void goBack() {
        back(false);
    }

    /**
     * Goes back one view: the newest pre view becomes shown, and the current one is saved to next,
     * hidden and stopped. The old current view stays a child, and onVisible later removes children
     * that are neither current nor shown. It throws when pre gives back the current view or a view
     * still marked shown. With pre empty it falls to backup, and with both empty it asks the host
     * to close the tab.
     */
    private void backFromPre() {
        if (pre.isEmpty()) {
            if (backup.isEmpty()) {
                if (mCallback != null) {
                    mCallback.onClose(this);
                }
                return;
            }
            backFromBackup();
            return;
        }
        MoeWebView view = (MoeWebView) pre.pop();
        MoeWebView current = getWebView();
        if (view == current) {
            //出错
            throw new RuntimeException("当前view与前一个view相同");
        }

        if (view.isShown()) {
            throw new RuntimeException("前一个view显示为true");
        }

        if (current != null) {
            Bundle b = new Bundle();
            current.saveState(b);
            byte[] data = b.getByteArray("WEBVIEW_CHROMIUM_STATE");
            b.clear();
            current.setShown(false);
            current.stopLoading();
            if (data != null) {
                next.push(data);
            }
        }
        view.setShown(true);
        // A view from pre may still be attached. Then onViewAdded is called by hand so it becomes
        // mCurrent again without being added twice.
        if (view.getParent() == null) {
            addView(view);
        } else {
            onViewAdded(view);
        }

        // Keeps one live view ready behind the current one when pre has just run out.
        checkPre();
    }

    /**
     * Rebuilds the newest backup state in a fresh view, saves the current page to next, and adds
     * the new view at index 0. onViewAdded still makes it current, even though it sits below the
     * others.
     */
    private void backFromBackup() {
        if (backup.isEmpty()) {
            if (mCallback != null) {
                mCallback.onClose(this);
            }
            return;
        }
        byte[] data = backup.pop();
        Bundle b = new Bundle();
        b.putByteArray("WEBVIEW_CHROMIUM_STATE", data);
        MoeWebView view = obtainWebView();
        setup(view);
        view.restoreState(b);
        b.clear();
        MoeWebView child = getWebView();
        if (child != null) {
            child.setShown(false);
            child.saveState(b);
            data = b.getByteArray("WEBVIEW_CHROMIUM_STATE");
            b.clear();
            child.stopLoading();
            if (data != null) {
                next.push(data);
            }
        }
        addView(view, 0);
        checkPre();
    }

    /**
     * Called after each step back, so pre holds at least one live view while backup still has
     * states; the rebuilt view is resumed.
     */
    private void checkPre() {
        if (pre.isEmpty() && !backup.isEmpty()) {
            byte[] data = backup.pop();
            Bundle b = new Bundle();
            b.putByteArray("WEBVIEW_CHROMIUM_STATE", data);
            MoeWebView view = obtainWebView();
            setup(view);
            view.restoreState(b);
            b.clear();
            view.onResume();
            pre.push(view);
        }
    }

    /**
     * Without force, the page's own history is used first; the view stacks are reached only when
     * the page cannot go back.
     */
    public void back(boolean force) {
        if (isVideo){
            closeVideo();
        }
        if (!force) {
            WebView child = getWebView();
            if (child != null && child.canGoBack()) {
                child.goBack();
                return;
            }
        }
        backFromPre();
    }

    /**
     * Clears the scroll listeners this class set, and recycles the view unless pre still holds it.
     * Losing the last child while pre is not empty is logged with a stack trace and shown as a
     * toast.
     */
    @Override
    public void onViewRemoved(View child) {
        super.onViewRemoved(child);
        if (getChildCount() == 0 && !pre.isEmpty()) {
            MLog.log(Arrays.toString(Thread.currentThread().getStackTrace()));
            Toast.makeText(getContext(), "错误的view移除", Toast.LENGTH_SHORT).show();
        }
        child.setOnScrollChangeListener(null);
        ((MoeWebView) child).setOnOverScrollChangeListener(null);
        if (!pre.contains(child))
        WebCache.getInstance(getContext()).recycle((WebView) child);
    }

    /**
     * Every added child becomes current and shown, gets this class's scroll listeners, and has its
     * title and URL copied into the fallbacks used while no page is built. backFromPre calls this
     * by hand for a view that is already attached.
     */
    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        MoeWebView view = (MoeWebView) child;
        mCurrent = view;
        view.setShown(true);
        view.setOnOverScrollChangeListener(this);
        child.setOnScrollChangeListener(this);
        title = view.getTitle();
        url = view.getUrl();
        if (mCallback != null) {
            mCallback.onWebToggled(view);
        }
    }

    public boolean canGoForward() {
        if (getChildCount() == 0) return false;
        WebView view = getWebView();
        // Either the page's own forward history or a saved next state counts.
        return view.canGoForward() || !next.isEmpty();
    }

    /**
     * The page's forward history comes first. Otherwise the top next state is rebuilt in a fresh
     * view, and the current one goes to pre with the same five-view limit. next is not cleared
     * here, so later forward steps still work.
     */
    public void goForward() {
        MoeWebView view = getWebView();
        if (view != null && view.canGoForward()) {
            view.goForward();
        } else if (!next.isEmpty()) {
            MoeWebView current = getWebView();
            if (current != null) {
                current.setShown(false);
                pre.push(current);
                if (pre.size()>5){
                    Bundle b = new Bundle();
                    WebView old = pre.remove(0);
                    old.saveState(b);
                    backup.push(b.getByteArray("WEBVIEW_CHROMIUM_STATE"));
                    WebCache.getInstance(getContext()).recycle(old);
                }
            }
            byte[] data = next.pop();
            MoeWebView child = obtainWebView();
            setup(child);
            if (data != null) {
                Bundle b = new Bundle();
                b.putByteArray("WEBVIEW_CHROMIUM_STATE", data);
                child.restoreState(b);
            }
            addView(child);
        }
    }

    public void onResume() {
        WebView web = getWebView();
        if (web != null) {
            web.onResume();
        }
    }

    /**
     * The page keeps running while a video is open or the tab allows background play.
     */
    public void onPause() {
        if (!isVideo&&!isAllowBackground()){
            WebView web = getWebView();
            if (web != null) {
                web.onPause();
            }
        }
    }

    /**
     * Reloads the last child in layout order.
     */
    public void reload() {
        if (getChildCount() > 0) {
            WebView child = (WebView) getChildAt(getChildCount() - 1);
            child.reload();
        }
    }

    @Override
    public boolean canScrollVertically(int direction) {
        View view = getWebView();
        if (view != null) {
            return view.canScrollVertically(direction);
        }
        return super.canScrollVertically(direction);
    }

    @Override
    public boolean canScrollHorizontally(int direction) {
        View view = getWebView();
        if (view != null) {
            return view.canScrollHorizontally(direction);
        }
        return super.canScrollHorizontally(direction);
    }

    @Override
    public void setOnScrollChangeListener(OnScrollChangeListener oscl) {
        this.oscl = oscl;
    }

    @Override
    public void onScrollChange(View view, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
        if (oscl != null) {
            oscl.onScrollChange(view, scrollX, scrollY, oldScrollX, oldScrollY);
        }
    }

    /**
     * Needs a current view, since it is used without a null check; the same holds for the video
     * callbacks that run JavaScript.
     */
    @Override
    public void scrollTo(int x, int y) {
        getWebView().scrollTo(x, y);
    }

    @Override
    public void scrollBy(int x, int y) {
        getWebView().scrollBy(x, y);
    }

    /**
     * The context must be an Activity, since the cast throws otherwise; the activity is used for
     * the video container, orientation and window flags.
     */
    public MoeWebFramework(Context context) {
        super(context);
        mActivity = ((Activity) context);
    }
}
