/*
 * Configures a WebView with its own view client, chrome client and a JavaScript bridge registered
 * as "moe". It relays page events such as title, progress, page start and finish, downloads,
 * media, new windows and permissions to two listeners given to setCallback. Callback serves the
 * browser UI, and FrameworkCallback decides window, video, fullscreen and background behaviour.
 * Most UI notifications pass canCallback first, so they arrive only while the view is attached and
 * marked shown. Per-page state (media map, resolved external intents, script menus, client state)
 * is cleared on a new load, reload or single-page navigation and rebuilt as events arrive. It also
 * maps internal asset pages to moe: pseudo-URLs in both directions, saves base64 data URLs as
 * pictures, and can fake a long press for text selection.
 */
package browser.webkit;

import adblock.ContentType;
import adblock.util.DisorderList;
import adblock.webkit.MoeWebRequest;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Base64;
import android.view.ActionMode;
import android.view.ContextMenu;
import android.view.GestureDetector;
import android.view.InputDevice;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.MimeTypeMap;
import android.webkit.PermissionRequest;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import browser.app.ReviewElementDialog;
import browser.content.IntentInfo;
import browser.empty.MediaEmpty;
import browser.fragment.DialogFragment;
import browser.utils.MimeTypes;
import browser.utils.TitleUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javascript.Moe;
import javascript.ScriptManager;
import javascript.ScriptSource;
import javascript.WebViewWindow;

import moe.app.Promise;
import moe.browser.R;
import moe.velsania.Settings;
import moe.zendezo.content.FileNameFilter;
import moe.zendezo.util.FileNameUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import utils.MLog;

public class MoeWebView extends WebView implements MoeWeb, DownloadListener, MoeWebViewClient.Callback, MoeWebChromeClient.VideoCallback, MoeWebChromeClient.Callback, Moe.Callback, MenuItem.OnMenuItemClickListener {
	/**
	 * The window is cast to MoeWeb before forwarding, so any window closed through this path must
	 * be a MoeWeb instance.
	 */
	@Override
	public void onCloseWindow(WebView window) {
		if (mFrameworkCallback != null)
			mFrameworkCallback.onCloseWindow((MoeWeb)window);		
	}
	
	/**
	 * mShown is set only by setShown and gates canCallback. visible turns true once notifyVisible
	 * runs, and nothing in this class sets it back to false.
	 */
	private boolean mShown = false, visible = false;
	
	public boolean isDesktopMode() {
		if (mFrameworkCallback != null)
			return mFrameworkCallback.isDesktopMode();
		return false;
	}
	
	/**
	 * Written in onOverScrolled and read only there, to decide whether to redraw the status
	 * colour.
	 */
	private boolean scroll;
	
	private MoeWebViewClient mwvc;
	private MoeWebChromeClient mwcc;
	private Callback mCallback;
	private Moe mMoe;
	private FrameworkCallback mFrameworkCallback;

	
	/**
	 * Maps a script uid to its menu items (menu id to title). The instances are LinkedHashMaps, so
	 * both levels keep insertion order even though the declared type is HashMap.
	 */
	public HashMap<String, HashMap<String,String>> scriptMenu = new LinkedHashMap<>();
	
	/**
	 * The header map given to the last loadUrl call. onDownloadStart reads its Referer.
	 */
	private Map<String,String> headers;

	public MoeWebView(Context context)
	{
		super(context);
		init();
	}
	
	private GestureDetector mGesture;
	private OnOverScrollChangeListener ooscl;
	
	public void setOnOverScrollChangeListener(OnOverScrollChangeListener l) {
		this.ooscl = l;
	}
	
	@Override
	public int getMediaSize() {
		return media.size();
	}
	
	@Override
	public String getEleRule() {
		if (mwvc != null)
			return mwvc.getEleRule();
		return null;
	}
	
	public Uri getUri() {
		if (mwvc != null)
			return mwvc.getUri();
		String url = getUrl();
		if (url != null)
			return Uri.parse(url);
		return null;
	}

	/**
	 * setup runs before the clients are attached, and the "moe" bridge is added before any page
	 * loads. The view starts paused; onAttachedToWindow resumes it.
	 */
	private void init() {
		setup();

		super.setWebViewClient(mwvc = new MoeWebViewClient(this));
		super.setWebChromeClient(mwcc = new MoeWebChromeClient(this, this));
		mGesture = new GestureDetector(getContext(), new Gesture());

		addJavascriptInterface(mMoe = new Moe(getContext(), this), "moe");
		
		// This replaces the background chosen at the end of setup, so in night mode the page ends
		// up transparent or white rather than black.
		setBackgroundColor(Settings.getBoolean("webpage_transparent") ?Color.TRANSPARENT: Color.WHITE);

		// White in day mode and transparent in night mode. StatusColor.draw later updates it from
		// the page.
		this.statusColor = (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) != Configuration.UI_MODE_NIGHT_YES ?Color.WHITE: Color.TRANSPARENT;
		setDownloadListener(this);
		
		onPause();
	}
	
	private int statusColor = Color.WHITE;
	
	public void setDefaultStatusColor(int c) {
		this.statusColor = c;
	}

	@Override
	public int getStatusColor() {
		return this.statusColor;
	}

	/**
	 * External apps that can open the current URL, filled by onStartActivity. It is cleared on
	 * reload and on single-page navigation.
	 */
	private DisorderList<DisorderList.Entry<String, IntentInfo>> mIntentInfo = new DisorderList<>();

	@Override
	public DisorderList<DisorderList.Entry<String, IntentInfo>> getIntentInfo() {
		return mIntentInfo;
	}

	@Override
	public void requestFullscreen(String info) {
		if (info != null && mFrameworkCallback != null)
			mFrameworkCallback.requestFullscreen(info);
	}

	/**
	 * Keyed by media URL, so a URL reported twice is stored once. It is synchronized because
	 * onLoadMedia may be reached off the UI thread. Insertion order is kept for getMediaResource.
	 */
	private Map<String,MediaEmpty> media = Collections.synchronizedMap(new LinkedHashMap<>());
	private void setup() {
		setVerticalScrollBarEnabled(false);
		setHorizontalScrollBarEnabled(false);
		setFocusable(true);
		setFocusableInTouchMode(true);

		CookieManager.getInstance().setAcceptThirdPartyCookies(this, true);

		WebSettings webSettings  = getSettings();

		webSettings.setMediaPlaybackRequiresUserGesture(true);
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);

		webSettings.setJavaScriptEnabled(true);
		webSettings.setBuiltInZoomControls(true);
		webSettings.setDisplayZoomControls(false);

		webSettings.setEnableSmoothTransition(true);
		webSettings.setUseWideViewPort(true);
		webSettings.setSupportZoom(true);
		webSettings.setLoadWithOverviewMode(true);

		webSettings.setAllowFileAccess(true);
		webSettings.setAllowContentAccess(true);
		webSettings.setAllowFileAccessFromFileURLs(false);
		webSettings.setAllowUniversalAccessFromFileURLs(false);

		// Text zoom is a percentage from settings and defaults to 100, which is unscaled.
		webSettings.setTextZoom(Settings.getInt(getContext().getContentResolver(), "text_zoom", 100));

		webSettings.setDomStorageEnabled(true);

		webSettings.setDatabaseEnabled(true);
		webSettings.setLoadsImagesAutomatically(true);
		webSettings.setGeolocationEnabled(true);
		webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
		webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
		webSettings.setSupportMultipleWindows(true);
		webSettings.setSaveFormData(true);
		webSettings.setSavePassword(true);
		// Force dark is on at night and AUTO otherwise. onConfigurationChanged uses OFF instead of
		// AUTO for day mode.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			webSettings.setForceDark((getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES ?
									 WebSettings.FORCE_DARK_ON : WebSettings.FORCE_DARK_AUTO);
		}
		setBackgroundColor((getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES ?Color.BLACK: (Settings.getBoolean("webpage_transparent") ?Color.TRANSPARENT: Color.WHITE));
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			webSettings.setSafeBrowsingEnabled(false);
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			webSettings.setAlgorithmicDarkeningAllowed(true);
		}
	}

	/**
	 * Once set, this flag is never cleared in this class. Both long-click overrides then consume
	 * the click without any context menu.
	 */
	private boolean disableContextMenu;
	@Override
	public void disableContextMenu() {
		this.disableContextMenu = true;
	}



	@Override
	public boolean onMenuItemClick(MenuItem item) {
		final String functionName = item.getTitle().toString();
		if (TextUtils.isEmpty(functionName))
			return true;
		runAtUi(new Runnable() {
				@Override
				public void run() {
					// Both names go through jsString, so quotes or backslashes in the name cannot
					// break out of the window[...] lookup.
					evaluateJavascript(String.format("window[%s]();delete window[%s]", jsString(functionName), jsString(functionName)));
				}
			});
		return true;
	}

	/**
	 * JSON quoting yields a valid JavaScript string literal. For example, a"b becomes "a\"b". A
	 * null value becomes the literal "null" through String.valueOf.
	 */
	private static String jsString(String value) {
		return JSONObject.quote(String.valueOf(value));
	}

	@Override
	public boolean performLongClick(float x, float y)
	{
		if (disableContextMenu)
			return true;
		return super.performLongClick(x, y);
	}

	@Override
	public boolean performLongClick()
	{
		if (disableContextMenu)
			return true;
		return super.performLongClick();
	}
	private JSONObject mContextMenu;

	@Override
	public boolean showContextMenu(String context) {
		try {
			mContextMenu = new JSONObject(context);
			return showContextMenu();
		} catch (JSONException e) {}
		return false;
	}

	@Override
	protected void onCreateContextMenu(ContextMenu menu) {
		if (mContextMenu != null)
			try {
				if (mContextMenu.has("title"))
					menu.setHeaderTitle(mContextMenu.getString("title"));
				if (mContextMenu.has("data")) {
					JSONArray ja = mContextMenu.getJSONArray("data");
					for (int i=0;i < ja.length();i++) {
						JSONObject e = ja.getJSONObject(i);
						MenuItem childItem = menu.add(0, i, i,
													  e.has("click") ?e.getString("click"): "");
						childItem
							.setTitleCondensed(e.has("title") ?e.getString("title"): "")
							.setOnMenuItemClickListener(this);
					}
				}
			} catch (Exception e) {}
	}
	
	

	@Override
	public boolean isBlockMode() {
		// Block mode means the attached dialog is a ReviewElementDialog. dispatchTouchEvent then
		// sends touches to Gesture instead of the page.
		return review instanceof ReviewElementDialog;
	}

	@Override
	public void onCloseVideo() {
		if (mFrameworkCallback != null)
			mFrameworkCallback.onCloseVideo();
	}

	@Override
	public void onCreateVideo(View v, int rotate) {
		if (mFrameworkCallback != null)
			mFrameworkCallback.onCreateVideo(v, rotate);
	}

	@Override
	public void onCloseWindow(MoeWeb view) {
		if (mFrameworkCallback != null)
			mFrameworkCallback.onCloseWindow(view);
	}

	@Override
	protected void onConfigurationChanged(Configuration newConfig)
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			getSettings().setForceDark((newConfig.uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES ?
									   WebSettings.FORCE_DARK_ON : WebSettings.FORCE_DARK_OFF);
			
			postOnAnimationDelayed(new Runnable(){
					@Override
					public void run()
					{
						onVisual();
					}
				}, 300);
		}
	}
	
	@Override
	public void onVisual() {
		statusColor = StatusColor.draw(this, statusColor, false);
		if (mCallback != null && canCallback()) {
			mCallback.onStatusColorChange(statusColor);
		}
	}

	@Override
	public void onEnd() {

	}

	@Override
	public void onVisible() {
		if (Looper.myLooper() == Looper.getMainLooper())
			notifyVisible(this, getUrl());
		else
			post(new Runnable() {
					@Override
					public void run() {
						notifyVisible(MoeWebView.this, getUrl());
					}
				});
	}

	/**
	 * Setting alpha to 1 undoes the alpha 0 that setShown applies. The framework hears about it
	 * only while attached and shown.
	 */
	private void notifyVisible(WebView view, String url) {
		if (view != this)
			throw new RuntimeException("显示的view不符");
		visible = true;
		setAlpha(1.0f);
		if (canCallback() && mFrameworkCallback != null)
			mFrameworkCallback.onVisible(this, url);
	}

	/**
	 * Showing hides the content (alpha 0) until notifyVisible makes it opaque. A tab whose page
	 * has already finished becomes opaque at once here; otherwise onPageFinished calls onVisible
	 * later.
	 */
	public void setShown(boolean shown) {
		mShown = shown;
		if (shown)
			setAlpha(0.0f);
		if (mShown && isVisible()) {
			onVisible();
		}
	}
	
	@Override
	public boolean isShown() {
		return mShown;
	}

	public boolean isVisible() {
		return visible;
	}

	@Override
	public int getHide() {
		return mwvc.getHide();
	}

	@Override
	public ContentType.Type getType(String url) {
		return mMoe.getType(url);
	}
	
	@Override
	public void log(MoeWebRequest bwr) {
		mwvc.log(bwr);
	}
	
	public List<ConsoleMessage> getConsole() {
		if (mwcc != null)
			return mwcc.getConsole();
		return null;
	}

	@Override
	public void installMonkey(String url, ScriptSource data){
		if (mCallback != null)
			mCallback.addonScript(this, url, data);
	}
	
	@Override
	public void onElementChanged(String data) {
		if (review != null && review instanceof ReviewElementDialog) {
			((ReviewElementDialog)review).onElementChanged(data);
		}	
	}
	
	public boolean canCallback() {
		return isAttachedToWindow() && isShown();
	}

	private DialogFragment review;

	public void setDialogFragment(DialogFragment review) {
		this.review = review;
	}

	/**
	 * Holds the coordinates of the last ACTION_DOWN, recorded in dispatchTouchEvent and also used
	 * by freeCopy.
	 */
	public PointF getClickPoint() {
		return new PointF(clickX, clickY);
	}

	private float clickX, clickY;

	@Override
	public boolean loadUrlNewTag(WebView view, String url, Map<String,String> header) {
		if (mFrameworkCallback != null)
			return mFrameworkCallback.loadUrlNewTag(view, url, header);
		return false;
	}

	@Override
	public void download(String url, String fileName, String headersJson) {
		if (url.startsWith("blob:")) {
			evaluateJavascript(String.format("downloadBlob(%s,%s)", jsString(url), jsString(fileName)));
		} else if (mCallback != null) {
			Map<String,String> h = new HashMap<>();
			if (headersJson != null)
				try {
					JSONObject jo = new JSONObject(headersJson);
					Iterator<String> i = jo.keys();
					while (i.hasNext()) {
						String k = i.next();
						h.put(k, jo.getString(k));
					}
				} catch (JSONException e) {}
			if (!h.containsKey("Cookie")) {
				h.put("Cookie", CookieManager.getInstance().getCookie(url));
			}
			if (mCallback != null) {
				mCallback.onDownload(url, fileName, h);
			}
		}
		
	}

	@Override
	public void onCreateWindow(String url, int id, WebViewWindow wvw) {
		if (mCallback != null)
			mCallback.onCreateWindow(url, id, wvw);
	}

	@Override
	public void evaluateJavascript(String script) {
		evaluateJavascript(script, null);
	}

	@Override
	public void onDownloadStart(final String url, String ua, String contentDisposition, String mime, long contentLength) {
		if (url.startsWith("blob:")) {
			String fileName = mMoe.getDownloadLog(url);
			if (fileName == null)
				fileName = url.substring(url.lastIndexOf("/") + 1);
			// a blob without a known type (often "") has no extension to add
			String ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(mime);
			if (ext != null && fileName.lastIndexOf(".") == -1)
				fileName = fileName.concat(".").concat(ext);
			evaluateJavascript(String.format("downloadBlob(%s,%s);", jsString(url), jsString(fileName)));
			return;
		}
		Map<String,String> req = new HashMap<>();
		// Headers are copied from the first recorded request whose URL equals the download URL, so
		// the download repeats that request's headers.
		List<MoeWebRequest> list = getWebResources();
		for (MoeWebRequest bwr : list) {
			if (bwr.getUrl().toString().equals(url)) {
				req.putAll(bwr.getRequestHeaders());
				break;
			}
		}
		if (!req.containsKey("User-Agent")) {
			req.put("User-Agent", ua);
		}
		if (!req.containsKey("Referer")) {
			// The Referer comes from the headers of the last loadUrl. It falls back to the current
			// URL when there were no headers or no Referer among them.
			String referer;
			if (headers != null)
				referer = headers.get("Referer");
			else
				referer = getUrl();
			if (referer == null)
				referer = getUrl();
			req.put("Referer", referer);
		}
		String cookie = CookieManager.getInstance().getCookie(url);
		if (cookie != null)
			req.put("Cookie", cookie);
		// A Content-Disposition header, when present, wins over the name in the download log.
		String fileName = mMoe.getDownloadLog(url);
		if (contentDisposition != null)
			fileName = FileNameUtil.parseContentDisposition(contentDisposition);
		if (mCallback != null)
			mCallback.onDownload(url, fileName, req);

		// A view with no history and no content height exists only for this download, so it is
		// closed through forceBack. onPageFinished is then reported so the UI stops showing
		// progress.
		if (!canGoBack() && getContentHeight() == 0)
			forceBack();
			
		if (mCallback != null)
			mCallback.onPageFinished(this, getUrl());
	}

	@Override
	public boolean isLoading() {

		// Progress must be strictly between 0 and 100. Both 0 and 100 count as not loading.
		return super.getProgress() > 0 && super.getProgress() < 100;
	}

	@Override
	public List<MoeWebRequest> getWebResources() {
		if (mwvc != null) {
			return mwvc.getResources();
		}
		return null;
	}

	@Override
	public void loadUrl(String url, Map<String,String> header) {
		mwcc.clear();
		mwvc.reload();
		headers = header;
		if (header != null)
			header.put("DNT", "1");
		if ("moe:home2".equals(url))
			url = "file:///android_asset/home.html";
		if ("moe:app".equals(url))
			url = "file:///android_asset/app.html";
		if ("moe:sync".equals(url))
			url = "file:///android_asset/sync.html";
		super.loadUrl(url, header);
	}

	@Override
	public void loadUrl(String url) {
		// A fresh mutable map is passed so the header overload can add DNT.
		loadUrl(url, new HashMap<String,String>());
	}

	@Override
	public String getUrl() {
		String url = super.getUrl();
		Uri uri = null;
		if (url != null)
			uri = Uri.parse(url);
		if (uri != null) {
			String path = uri.getPath();
			if (path == null) {
				return uri.toString();
			} else if (path.startsWith("/android_asset/video_player")) {
				return "moe:video";

			} else if (path.startsWith("/android_asset/script_")) {
				return "moe:monkey";
			} else if (path.startsWith("/android_asset/view_source")) {
				return "moe:source";
			} else if (path.startsWith("/android_asset/view_image")) {
				return "moe:image";
			} else if (path.startsWith("/android_asset/home.html")) {
				return "moe:home2";
			} else if (path.startsWith("/android_asset/sync.html")) {
				return "moe:sync";
			} else if (path.startsWith("/android_asset/app.html")) {
				return "moe:app";
			}
		}
		return uri == null ?null: uri.toString();
	}

	@Override
	public Map<String,Map<String,String>> getScriptMenu() {
		// The raw cast exposes the same scriptMenu object under the interface's type, not a copy.
		return (Map)scriptMenu;
	}

	@Override
	public boolean isHome(String url) {
		// Compares with the homepage setting, which defaults to moe:home.
		return url != null && url.equals(Settings.getString(getContext().getContentResolver(), "homepage", "moe:home"));
	}

	/**
	 * True while the page URL contains /android_asset/view_. It blocks reload, downward scroll
	 * reporting and over-scroll forwarding.
	 */
	private boolean disableRefresh;

	@Override
	public void reload() {
		if (!disableRefresh) {
			mIntentInfo.clear();
			if (mwcc != null)
				mwcc.clear();
			if (mwvc != null)
				mwvc.reload();
			super.reload();
		}
	}

	@Override
	public String registerMenu(final String uuid, final String title) {
		final String id = "$" + (title.hashCode() & 0x7fffffff);
		runAtUi(new Runnable() {
				@Override
				public void run() {
					HashMap<String,String> list = scriptMenu.get(uuid);
					if (list == null)
						scriptMenu.put(uuid, list = new LinkedHashMap<>());
					list.put(id, title);
					if (mCallback != null && canCallback())
						mCallback.notifyScriptMenuChanged(MoeWebView.this);
				}
			});
		return id;
	}

	//脚本自带的菜单项以脚本uid作为键
	public void registerContextMenu(final String uid) {
		HashMap<String,String> list = scriptMenu.get(uid);
		if (list == null)
			scriptMenu.put(uid, list = new LinkedHashMap<>());
		list.put(uid, ScriptManager.getInstance(getContext()).getScript(uid).getTitle());
	}

	@Override
	public void unregisterMenu(final String uuid, final String id) {
		runAtUi(new Runnable() {
				@Override
				public void run() {
					HashMap<String,String> list = scriptMenu.get(uuid);
					if (list != null) {
						list.remove(id);
						if (list.isEmpty())
							scriptMenu.remove(uuid);
					}
					if (mCallback != null && canCallback())
						mCallback.notifyScriptMenuChanged(MoeWebView.this);
				}
			});
	}

	@Override
	public String getTitle() {
		if ("moe:home".equals(getUrl())) {
			return getResources().getString(R.string.home);
		}
		return mwcc.getTitle();
	}

	@Override
	public void destroy() {
		try {
			getContext().unregisterReceiver(mMoe);
		} catch (IllegalArgumentException e) {
		}
		setShown(false);
		setActivated(false);
		setEnabled(false);
		setNetworkAvailable(false);
		clearHistory();
		clearCache(false);
		stopLoading();
		removeJavascriptInterface("via");
		removeJavascriptInterface("moe");
		mOnScrollChangeListener = null;
		WebSettings webSettings = getSettings();
		webSettings.setJavaScriptEnabled(false);
		destroyDrawingCache();
		super.destroy();
	}

	@Override
	public void setLayerType(int layerType, Paint paint) {
		super.setLayerType(View.LAYER_TYPE_HARDWARE, paint);
	}

	@Override
	public boolean canScrollVertically(int direction) {
		return !disableRefresh && review == null && (isAtTop() && direction > 0);
	}

	@Override
	protected boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX, int scrollRangeY, int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {
		if (ooscl != null && !disableRefresh && review == null)
			ooscl.onOverScrollBy(this, deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY, maxOverScrollX, maxOverScrollY, isTouchEvent);
		return super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY, maxOverScrollX, maxOverScrollY, isTouchEvent);
	}

	@Override
	protected void onWindowVisibilityChanged(int visibility) {
		super.onWindowVisibilityChanged(mFrameworkCallback != null && (mFrameworkCallback.isAllowBackground() || mFrameworkCallback.isVideo()) && canCallback() ?View.VISIBLE: visibility);
	}

	@Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();
		onResume();
    }
	
	@Override
    protected void onDetachedFromWindow()
    {
		if (review != null) {
			review.dismiss();
		}
        super.onDetachedFromWindow();
		if (mFrameworkCallback == null || (!(mFrameworkCallback.isAllowBackground() || mFrameworkCallback.isVideo()))) {
			onPause();
		}
	}


	@Override
	protected void onDetachedFromWindowInternal() {
		if (mFrameworkCallback != null && (mFrameworkCallback.isAllowBackground() || mFrameworkCallback.isVideo()))
		{
			return;
		}
		super.onDetachedFromWindowInternal();
	}

	@Override
	public void save(final String data, String name) {
		String filename = new FileNameFilter().filter(name, 0, name.length(), null, 0, 0).toString();
		File path = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "MDM");
		if (!path.exists())
			path.mkdirs();
		File newPath = new File(path, filename);
		File p = newPath.getParentFile();
		if (!p.exists())
			p.mkdirs();
        int index = filename.lastIndexOf(".");
		if (index == -1) {
			filename = filename.concat(".jpeg");
			index = filename.length() - 5;
			newPath = new File(path, filename);
		}
		StringBuilder temp = new StringBuilder(filename);
		File newFile = newPath;
		// Each collision inserts another hyphen before the extension. For example, cat.png becomes
		// cat-.png, then cat--.png.
		while (newFile.exists()) {
            temp.insert(index, "-");
			index++;
			newFile = new File(path, temp.toString());
		}
		final File target = newFile;
		new Promise<File>(new Supplier<File>() {
				@Override
				public File get() {
					FileOutputStream fos = null;
					try {
						fos = new FileOutputStream(target);
						// data is a data URL; everything after the first comma is decoded as
						// base64. On any error the file stays as written and null is returned.
						fos.write(Base64.decode(data.substring(data.indexOf(",") + 1), Base64.DEFAULT));
						fos.flush();
						return target;
					} catch (Exception e) {
						MLog.log(e);
					} finally {
						try {
							if (fos != null)
								fos.close();
						} catch (IOException e) {}
					}
					return null;
				}
			}).then(new Consumer<File>() {
				@Override
				public void accept(final File t) {
					// Null means the write failed and a toast reports it. Otherwise the file is
					// media-scanned and its path is shown.
					if (t == null) {
						Toast.makeText(getContext(), "保存失败", Toast.LENGTH_SHORT).show();
					} else {
						MediaScannerConnection.scanFile(getContext(), new String[]{t.getAbsolutePath()}, new String[]{MimeTypes.getTypeFromPath(t.getName())}, new MediaScannerConnection.OnScanCompletedListener() {
								@Override
								public void onScanCompleted(String path, Uri uri) {
									Toast.makeText(getContext(), path, Toast.LENGTH_SHORT).show();
								}
							});
					}
				}
			});
	}
	

	@Override
	public void installApp() {
		mCallback.installApp();
	}

	@Override
	public void forceBack() {
		if (mFrameworkCallback != null)
			mFrameworkCallback.forceBack();
	}

	@Override
	public void onReceivedTitle(MoeWeb view, String title)
	{
		// The moe:home page always shows the localised home string instead of the page's own
		// title.
		if (mCallback != null && canCallback())
			mCallback.onReceivedTitle(view, "moe:home".equals(getUrl()) ?getResources().getString(R.string.home): title);
	}

	@Override
	public void onProgressChanged(MoeWeb view, int progress)
	{
		if (mCallback != null && canCallback())
			mCallback.onProgressChanged(view, progress);
	}

	@Override
	public boolean onShowFileChooser(MoeWeb view, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams)
	{
		if (mCallback != null && canCallback())
			return mCallback.onShowFileChooser(this, filePathCallback, fileChooserParams);
		return false;
     }

	@Override
	public void onRequestFocus(MoeWeb view) {
		if (mCallback != null && canCallback())
			mCallback.onRequestFocus(this);
	}

	/**
	 * Returns a copy, so callers may iterate while media keeps changing.
	 */
	public List<MediaEmpty> getMediaResource() {
		return new ArrayList<>(media.values());
	}
	
	/**
	 * The notice carries a null view and a count of 0.
	 */
	public void clearMedia() {
		media.clear();
		if (mCallback != null && canCallback())
			mCallback.onMediaChanged(null, 0);
	}

	@Override
	public void onLoadMedia(MediaEmpty me) {
		if (!media.containsKey(me.url)) {
			if (me.title != null && !me.title.contains(".")) {
				String title = getTitle();
				if (title != null)
					me.title = TitleUtil.toFileName(title) + "." + me.title;
				else {
					me.title = URLUtil.guessFileName(me.url, null, me.type);
				}
			}
			media.put(me.url, me);
			if (mCallback != null && canCallback())
				mCallback.onMediaChanged(this, media.size());
		}
	}

	@Override
	public void doUpdateHistory(MoeWeb view, String url, boolean isSpa) {
		if (isSpa) {
			clearMedia();
			mIntentInfo.clear();
			onStartActivity(this, getUrl());
			if (mwcc != null)
				mwcc.clear();
		}
	}
	
	@Override
	public void onPageStart(MoeWeb view, String url) {
		if (mwcc != null)
			mwcc.clear();
		// Set before the null check below, so url must be non-null.
		disableRefresh = url.contains("/android_asset/view_");
		if (url != null) {
			scriptMenu.clear();
			// The script menu is rebuilt from the scripts matching the new URL. A notice is sent
			// only when at least one group exists.
			for (String uid : ScriptManager.getInstance(getContext()).checkContextMenu(url)) {
				registerContextMenu(uid);
			}
			
			if (mCallback != null && canCallback() && !scriptMenu.isEmpty()) {
				mCallback.notifyScriptMenuChanged(this);
			}
		}
		if (mCallback != null && canCallback())
			mCallback.onPageStart(view, getUrl());
	}

	@Override
	public void onPageFinished(MoeWeb view, final String url) {
		// External apps are resolved once per page, only if nothing has filled mIntentInfo yet.
		if (mIntentInfo.isEmpty() && url != null) {
			onStartActivity(view, url);
		}
		if (getScrollY() < 10)
			statusColor = StatusColor.draw(this, statusColor, false);//设置一下web颜色
		// The first finished load makes the view opaque and reports it visible.
		if (!isVisible())
			onVisible();
		if (mCallback != null && canCallback())
			mCallback.onPageFinished(view, getUrl());
	}

	@Override
	public void onStartActivity(MoeWeb view, final String url) {
		Uri uri = Uri.parse(url);
		String scheme = uri.getScheme();
		if (scheme != null)
			try {
				PackageManager pm = getContext().getPackageManager();
				switch (scheme) {
					case "http":
					case "https":
					case "ftp":
						Intent browseIntent = new Intent(Intent.ACTION_VIEW, uri);
						browseIntent.addCategory(Intent.CATEGORY_BROWSABLE);
						List<ResolveInfo> list = pm.queryIntentActivities(browseIntent, PackageManager.GET_ACTIVITIES | PackageManager.GET_RESOLVED_FILTER);
						for (ResolveInfo info:list)
						{
							if (!info.activityInfo.packageName.equals(getContext().getPackageName())) {
								// Keeps other apps' filters that declare no data type and are not
								// main, browser or launcher entries, so that only filters claiming
								// this URL by its data remain.
								if (info.filter.countDataTypes() <= 0
									&& (!(info.filter.hasAction(Intent.ACTION_MAIN) ||
										  info.filter.hasCategory(Intent.CATEGORY_APP_BROWSER) ||
										  info.filter.hasCategory(Intent.CATEGORY_LAUNCHER)))) {
									// A host-only match (0x300000) masks to 0x100000 and is
									// dropped, while a path match (0x500000) passes.
									if ((info.filter.matchData(null, scheme, uri) & IntentFilter.MATCH_CATEGORY_PATH) == IntentFilter.MATCH_CATEGORY_PATH) {
										
										mIntentInfo.put(url, new IntentInfo(browseIntent, info.activityInfo));
									}
								}
							}
						}
						break;
					case "file":
					case "moe":
					case "about":
						break;
					case "intent":
						try {
							// An intent: URL is parsed into its Intent. When nothing resolves it,
							// the bare intent is still stored.
							Intent intent = Intent.parseUri(url, 0);
							List<ResolveInfo> li = pm.queryIntentActivities(intent, PackageManager.GET_ACTIVITIES | PackageManager.GET_RESOLVED_FILTER);
							if (!li.isEmpty()) {
								for (ResolveInfo info:li)
								{
									mIntentInfo.put(url, new IntentInfo(intent, info.activityInfo));
								}
							} else
								mIntentInfo.put(url, new IntentInfo(intent));
						} catch (Exception e) {}
						break;
					default:
						// Other schemes are tried as ACTION_VIEW. The bare intent is stored even
						// when no activity resolves it.
						Intent i = new Intent(Intent.ACTION_VIEW, uri);
						List<ResolveInfo> li = pm.queryIntentActivities(i, PackageManager.GET_ACTIVITIES | PackageManager.GET_RESOLVED_FILTER);
						if (!li.isEmpty()) {
							for (ResolveInfo info:li)
							{
								mIntentInfo.put(url, new IntentInfo(i, info.activityInfo));
							}
						} else
							mIntentInfo.put(url, new IntentInfo(i));
						break;
				}
			} catch (Exception e) {}
		if (mCallback != null && canCallback())
			mCallback.onStartActivity(view, url);
	}
	@Override
	public void addonScript(MoeWeb view, String name, ScriptSource data) {
		if (mCallback != null && canCallback()) {
			mCallback.addonScript(view, name, data);
		}
	}

	@Override
	public void runAtUi(Runnable run) {
		post(run);
	}

	@Override
	public void subscribe(String url, String title) {
		if (mCallback != null) {
			mCallback.subscribe(url, title);
		}
	}

	@Override
	public void onCreateWindow(MoeWeb view, Message resultMsg, boolean isAlert) {
		if (mCallback != null) {
			mCallback.onCreateWindow(view, resultMsg, isAlert);
		}
	}

	@Override
	public void onPermissionRequest(PermissionRequest request) {
		if (mCallback != null) {
			mCallback.onPermissionRequest(request);
		}
	}

	/**
	 * Both listeners are replaced together. Passing null for either silences it, since every call
	 * site checks for null except installApp.
	 */
	public void setCallback(Callback callback, FrameworkCallback fc) {
		mCallback = callback;
		mFrameworkCallback = fc;
	}

	public static String getDesktopUserAgent(Context context)
	{
		StringBuilder ua = new StringBuilder(WebSettings.getDefaultUserAgent(context));
		int openParen = ua.indexOf("(");
		int closeParen = ua.indexOf(")");
		ua.replace(openParen + 1, closeParen, "Windows NT 6.1; WOW64");
		int start = ua.indexOf("Mobile");
		if (start != -1)
			ua.delete(start, start + 6);
		return ua.toString();
	}

	/**
	 * Kept here instead of in View's own listener slot, and dropped in destroy.
	 */
	private View.OnScrollChangeListener mOnScrollChangeListener;

	/**
	 * True after an over-scroll clamped at scrollY 0. Every ACTION_DOWN clears it, so it describes
	 * only the current gesture.
	 */
	private boolean atTop = false;

	@Override
	public void setOnScrollChangeListener(View.OnScrollChangeListener l) {
		this.mOnScrollChangeListener = l;
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		if (mOnScrollChangeListener != null)
			mOnScrollChangeListener.onScrollChange(this, l, t, oldl, oldt);
	}

	@Override
	protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
		// The status colour is redrawn only when the top clamp happens on content taller than the
		// view. This report skips canCallback.
		scroll = scrollY == 0 && clampedY && computeVerticalScrollRange() > getHeight();
		atTop = scrollY == 0 && clampedY;
		if (scroll) {
			statusColor = StatusColor.draw(this, statusColor, true);
			if (mCallback != null)
				mCallback.onStatusColorChange(statusColor);
		}
		super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
	}

	public boolean isAtTop() {
		return atTop;
	}

	public void resetTopState() {
		atTop = false;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			resetTopState();
			// Records the down point for getClickPoint and freeCopy.
			clickX = ev.getX();
			clickY = ev.getY();
		}
		// In block mode the page never receives touches. Gesture scrolls and flings the view
		// instead.
		if (isBlockMode()) {
			return mGesture.onTouchEvent(ev);
		} else
			return super.dispatchTouchEvent(ev);
	}

	public void freeCopy() {
		// Link hrefs are moved to moe_href so the fake long press lands on plain text rather than
		// on a link. The timed runnable restores them.
		evaluateJavascript("(function(){try{for(let item of document.querySelectorAll('a[href]')){if(item.hasAttribute('href')){item.setAttribute('moe_href',item.getAttribute('href'));item.removeAttribute('href');}}}catch(e){}})();", null);
		Promise.async(new Runnable() {
				@Override
				public void run() {
					try {
						final long downTime = SystemClock.uptimeMillis();
						final long eventTime = SystemClock.uptimeMillis();  
						// 600 ms is longer than the platform's default 500 ms long-press timeout,
						// so down plus move held that long counts as a long press. It ends with a
						// cancel so no click is delivered.
						final long longClick = 600;
						final MotionEvent eventDown = MotionEvent.obtain(downTime, eventTime, MotionEvent.ACTION_DOWN, clickX, clickY, 0);
						eventDown.setSource(InputDevice.SOURCE_TOUCHSCREEN);
						final MotionEvent eventMove = MotionEvent.obtain(downTime, eventTime + 1, MotionEvent.ACTION_MOVE, clickX, clickY, 0);
						eventMove.setSource(InputDevice.SOURCE_TOUCHSCREEN);
						final MotionEvent eventCancel = MotionEvent.obtain(downTime, eventTime + longClick, MotionEvent.ACTION_CANCEL, clickX, clickY, 0);
						eventCancel.setSource(InputDevice.SOURCE_TOUCHSCREEN);
						post(new Runnable(){
								@Override
								public void run()
								{
									MoeWebView.super.dispatchTouchEvent(eventDown);
									MoeWebView.super.dispatchTouchEvent(eventMove);
								}
							});
						postDelayed(new Runnable(){
								@Override
								public void run()
								{
									MoeWebView.super.dispatchTouchEvent(eventCancel);
									evaluateJavascript("(function(){try{for(let item of document.querySelectorAll('a[moe_href]')){if(item.hasAttribute('moe_href')){item.setAttribute('href',item.getAttribute('moe_href'));item.removeAttribute('moe_href');}}}catch(e){alert(e);}})();", null);
								}}, longClick);
					} catch (NullPointerException e) {
						e.printStackTrace();
					}
				}});
	}

	/**
	 * Used only in block mode. onDown always runs first in a gesture; it sets child and stops any
	 * running fling, so onScroll and onFling never see a null child.
	 */
	class Gesture implements GestureDetector.OnGestureListener {

		WebView child;

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			if (review != null && review instanceof ReviewElementDialog)
				((ReviewElementDialog)review).reset();
			return false;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			child.scrollBy((int)distanceX, (int)distanceY);
			return true;
		}

		@Override
		public void onLongPress(MotionEvent e) {
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			// The finger velocity is negated because the content scrolls opposite to the finger.
			child.flingScroll(-(int) velocityX, -(int) velocityY);
			return true;
		}

		@Override
		public void onShowPress(MotionEvent e) {
		}

		@Override
		public boolean onDown(MotionEvent e) {
			child = MoeWebView.this;
			flingScroll(0, 0);
			return true;
		}
	}

	@Override
	public ActionMode startActionMode(ActionMode.Callback callback) {
		return super.startActionMode(callback);
	}

	@Override
	public ActionMode startActionMode(ActionMode.Callback callback, int type) {
		// Only the typed overload wraps the callback in ActionMode2; the one-argument overload
		// passes it through unchanged.
		return super.startActionMode(new ActionMode2(this, callback), type);
	}

	@Override
	public WebView.HitTestResult getHitTestResult() {
		// Any exception yields null, so callers must handle a null result.
		try {
			return super.getHitTestResult();
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Implemented by the host. isAllowBackground and isVideo decide whether a hidden or detached
	 * view keeps running, as used in the window-visibility and detach overrides.
	 */
	public static interface FrameworkCallback extends MoeWebChromeClient.VideoCallback, WebViewClient.Callback {
		boolean isAllowBackground();

		boolean isVideo();

		void removeView(View v);

		void requestFullscreen(String info);

		boolean showContextMenu();

		void forceBack();

		boolean isHome(String url);

		String getUserAgent();

		void onVisible(MoeWeb web, String url);

		String getTitle();

		boolean isDesktopMode();

		boolean isBlockMode();

		void evaluateJavascript(String script);

	}

	/**
	 * The browser UI listener. Page events reach it only when canCallback holds. Downloads,
	 * subscribe, new windows, permission requests and over-scroll colour changes are forwarded
	 * without that check.
	 */
	public static interface Callback extends MoeWebChromeClient.Callback, WebViewClient.Callback {
		void installApp();

		void notifyScriptMenuChanged(MoeWeb moeWebView);

		void addonScript(MoeWeb mWeb, String name, ScriptSource content);

		void onCreateWindow(String url, int id, WebViewWindow wvw);

		void onPageStart(MoeWeb view, String url);

		void onPageFinished(MoeWeb view, String url);

		void onStartActivity(MoeWeb view, String url);

		void onDownload(String url, String name, Map<String,String> headers);

		void onMediaChanged(MoeWeb moeWebView, int size);

		@Override
		Context getContext();

		void subscribe(final String url, final String title);

		void onStatusColorChange(int color);

	}

}
