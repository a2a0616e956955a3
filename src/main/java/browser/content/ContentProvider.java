/*
 * Ties a browser screen together: it builds the tab manager, bottom box, context box, search
 * suggestion list and pull-to-refresh layout, then routes lifecycle, intents, permission prompts,
 * activity results and settings changes to them. onAttach must run first to store the activity,
 * and onViewCreated then creates mContext, mWebViewManager, mBottomBox and search_history. Most
 * callbacks check these for null, but several use mWebViewManager directly. The tags stack records
 * fragments shown over the main fragment; Back, tab switches and incoming intents unwind it.
 * mHandler runs on the main looper and turns messages from script installs and the "handler"
 * service into toasts or an image viewer.
 */
package browser.content;

import adblock.webkit.MoeWebRequest;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.text.InputFilter;
import android.text.TextUtils;
import android.transition.AutoTransition;
import android.transition.TransitionManager;
import android.util.Base64;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import app.AppManager;

import browser.BrowserActivity;
import browser.CaptureActivity;
import browser.DlnaActivity;
import browser.adapter.MediaAdapter;
import browser.adapter.SearchHistoryAdapter;
import browser.adapter.SimpleTextAdapter;
import browser.app.ExoPlayerDialog;
import browser.app.ImageViewDialog;
import browser.content.bottom.Bottom;
import browser.empty.ImageInfo;
import browser.empty.MediaEmpty;
import browser.fragment.DialogFragment;
import browser.fragment.Fragment;
import browser.fragment.WebViewRecentsFragment;
import browser.text.NoEnterInputFilter;
import browser.utils.BackReport;
import browser.utils.FileUtils;
import browser.utils.FragmentUtils;
import browser.view.Shadow;
import browser.webkit.JavaScriptManager;
import browser.webkit.MoeWeb;
import browser.webkit.MoeWebFramework;
import browser.webkit.MoeWebView;
import browser.webkit.StatusColor;
import browser.webkit.WebViewManager;
import browser.widget.DialogLayout;
import browser.widget.PopupList;
import browser.widget.QRCodeView;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javascript.ScriptManager;
import javascript.ScriptSource;

import m3u.M3u8;
import m3u.Tag;
import m3u.TagInf;

import moe.app.MoeServiceManager;
import moe.app.Promise;
import moe.browser.R;
import moe.velsania.Settings;
import moe.zendezo.CreateTaskActivity;
import moe.norrero.FileProvider;
import moe.utils.AnimeUtils;
import moe.utils.EncodeUtils;
import moe.zalrefen.OverScrollRefreshLayout;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import provider.DataStore;

import utils.HostUtils;
import utils.MLog;
import utils.Md5Utils;

public class ContentProvider implements ContentHandler, Toolbox.Callback, MenuBox.Callback, WebViewManager.Callback, Settings.OnChangedListener, BackReport, Bottom.Callback, OverScrollRefreshLayout.OnRefreshListener, RecentManager.Callback, ContextBox.Callback {
	/**
	 * mHandler shows a message with this code as a toast of msg.obj's text; addonScript gives
	 * ScriptManager.install a message already carrying this code.
	 */
	static final public int SUCCESS = 4;
	static final public int QRCODE_SCAN = 3;
	/**
	 * Request code of the document picker started by onExportTag; the EXPORT case of
	 * onActivityResult matches it and writes the pending mExportView to the chosen document.
	 */
	static final public int EXPORT = 3791;

	private Activity mActivity;
	private View mView;
	private Context mContext;
	private MenuBox mMenuBox;
	private Fragment mFragment;
	private Bottom mBottomBox;
	private ContextBox mContextBox;
	
	/**
	 * Corner radius in pixels for search_history's outline. onViewCreated sets it from 16dp, and
	 * the outline provider reads it on every outline pass.
	 */
	private float radius;
	private SearchHistoryAdapter mSearchHistoryAdapter;
	/**
	 * Web permission request kept while the runtime permission dialog with request code 8643 is
	 * open; onRequestPermissionsResult later grants or denies it through this field.
	 */
	private PermissionRequest mRequest;
	private OverScrollRefreshLayout mSwipeRefreshLayout;
	private WebViewManager mWebViewManager;
	private ListView search_history;
	private RecentManager mRecentManger;
	/**
	 * Stack of fragment tags shown over the main fragment, newest first through push, peek and
	 * pop. onBackPressed removes one entry per press, onWebToggled closes a top dialog, and
	 * checkTopFragement empties it when an intent opens a page.
	 */
	private LinkedList<String> tags=new LinkedList<>();
	/**
	 * Tab waiting for the export document picker. onExportTag sets it and the EXPORT result clears
	 * it at once, whatever the result code, so a cancelled picker leaves nothing pending.
	 */
	private MoeWebFramework mExportView;
	private ClipboardManager cm;
	
	/**
	 * Handles rows built by refreshSearchList, which are String arrays: one element is a saved
	 * search keyword, and two elements are a title and url from bookmarks or history. The same
	 * object also serves as the adapter's delete listener.
	 */
	class SearchItemClickListener implements AdapterView.OnItemClickListener, SearchHistoryAdapter.OnItemDeleteListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			String[] item = (String[]) parent.getAdapter().getItem(position);
			if (item.length == 1) {
				mWebViewManager.search(item[0]);
			} else if (URLUtil.isJavaScriptUrl(item[1])) {
				mWebViewManager.getWebView().evaluateJavascript(item[1]);
			} else {
				mWebViewManager.getWebView().loadUrlNew(item[1]);
			}
			// The search box is closed after every choice, whichever kind of row was picked.
			if (mBottomBox != null)
				mBottomBox.closeSearch();
        }

        @Override
        public void onItemDelete(String key) {
			// Deletion matches the key exactly through the content resolver, so every saved search
			// row with that key is removed.
			mContext.getContentResolver().delete(DataStore.Search.CONTENT_URI, "key=?",new String[]{key});
        }
    }

	@Override
	public WebViewManager getWebViewManager() {
		return mWebViewManager;
	}

	/**
	 * Only stores the host fragment. mActivity arrives in onAttach and all other collaborators in
	 * onViewCreated, so little else works right after construction.
	 */
	public ContentProvider(Fragment fragment) {
		this.mFragment = fragment;
	
	}

	@Override
	public void onBackupRestore() {
		// A failed restore is logged and reported with a toast; the exception does not reach the
		// caller.
		try {
			if (mWebViewManager != null)
				mWebViewManager.onRestoreState();
		} catch (Exception e) {
			MLog.log(e);
			Toast.makeText(mContext, "标签恢复失败", Toast.LENGTH_SHORT).show();
		}
	}

	
	@Override
	public void clearCache() {
		if (mWebViewManager != null) {
			mWebViewManager.clearCache();
		}
	}
	
	@Override
	public void showToolbox() {
		if (mBottomBox != null)
			mBottomBox.show();
	}
	

	@Override
	public boolean canScrollHorizontall() {
		if (mBottomBox != null)
			return mBottomBox.canScroll();
		return false;
	}
	
	@Override
	public void showRecents() {
		// The no-argument form always uses mode 0, the in-view RecentManager panel.
		showRecents(0);
	}

	@Override
	public void onInputMethod(final boolean isVisible) {
		// The bottom box is updated 100 ms later on the main looper, not at once. mBottomBox is
		// used without a null check, so this needs onViewCreated to have run.
		mHandler.postDelayed(new Runnable(){

				@Override
				public void run() {
					mBottomBox.onInputMethod(isVisible);
				}


			},100);
	}

	/**
	 * Does nothing while the list is hidden. For a non-empty key, up to 5 saved searches, then up
	 * to 10 bookmarks, then up to 8 history rows are appended in that order; page rows are sorted
	 * by shortest url first. A null or empty key refreshes the adapter with an empty list, which
	 * empties the shown list.
	 */
	@Override
	public void refreshSearchList(String key) {
		if (!isSearchListShown()) return;
		List<String[]> data = new ArrayList<>();
		if (!TextUtils.isEmpty(key)) {
			// Runs of whitespace become SQL wildcards, so the key "foo bar" becomes the pattern
			// "%foo%bar%", which matches both words in that order with anything between them.
			key = key.replaceAll("\\s+", "%");
			String like = "%" + key + "%";
			Cursor cursor = mContext.getContentResolver().query(DataStore.Search.CONTENT_URI, new String[]{"key"}, "key like ? COLLATE NOCASE", new String[]{like}, "time asc limit 5");
			if (cursor != null) {
				while (cursor.moveToNext())
					data.add(new String[]{cursor.getString(0)});
				cursor.close();
			}
			Cursor pageCursor = mContext.getContentResolver().query(DataStore.Bookmarks.CONTENT_URI, new String[]{"title","url"}, "title like ? OR url like ? AND type=0 COLLATE NOCASE", new String[]{like, like}, "LENGTH(url) asc,time asc limit 10");
			if (pageCursor != null) {
				while (pageCursor.moveToNext())
					data.add(new String[]{pageCursor.getString(0),pageCursor.getString(1)});
				pageCursor.close();
			}
			pageCursor = mContext.getContentResolver().query(DataStore.History.CONTENT_URI, new String[]{"title","url"}, "title like ? OR url like ? COLLATE NOCASE", new String[]{like, like}, "LENGTH(url) asc,time asc limit 8");
			if (pageCursor != null) {
				while (pageCursor.moveToNext())
					data.add(new String[]{pageCursor.getString(0),pageCursor.getString(1)});
				pageCursor.close();
			}
		}
		// The 300 ms auto transition is started on the list before the adapter changes, so rows
		// added or removed by the refresh animate.
		AutoTransition auto=new AutoTransition();
		auto.setDuration(300);
		TransitionManager.beginDelayedTransition(search_history, auto);
		mSearchHistoryAdapter.refresh(data);
	}

	@Override
	public void showSearchList() {
		if (search_history != null) {
			AutoTransition auto=new AutoTransition();
			auto.setDuration(300);
			TransitionManager.beginDelayedTransition(search_history, auto);
			// The same 300 ms transition animates the list appearing. The list is only made
			// visible here; its rows come from refreshSearchList.
			search_history.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public boolean isSearchListShown() {
		if (search_history == null) return false;
		return search_history.getVisibility() == View.VISIBLE;
	}
	
	@Override
	public void onFocusChange(final boolean show) {
		if (search_history == null) return;
		search_history.postDelayed(new Runnable(){

				@Override
				public void run() {
					if (!show) {
						if (search_history.getVisibility() == View.VISIBLE) {
							search_history.setVisibility(View.GONE);
							mSearchHistoryAdapter.clear();
						}
					}
				}
			}, 15);
	}

	@Override 
	public void onRefresh() {
		MoeWebFramework view= mWebViewManager.getWebView();
		if (view != null)
			view.reload();
	}

    @Override
	public String getSearchKey() {
		if(mWebViewManager!=null)
		   return mWebViewManager.getSearchKey();
		return null;
	}

    /**
     * Main-looper handler that is passed to BottomBox and registered as the "handler" service in
     * onViewCreated, so code outside this class can post to it. Only what codes SUCCESS and 10 are
     * handled; other codes are ignored.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper()) {
		private boolean clipdialog;

		@Override
		public void handleMessage(final Message msg) {
			switch (msg.what) {
				case SUCCESS:
					Toast.makeText(mContext, msg.obj.toString(), Toast.LENGTH_SHORT).show();
					break;
				// The viewer already attached under its class-name tag is reused if present, so
				// repeated messages do not stack several image dialogs.
				case 10:
					// a page's images, sent by moe.viewImage through the "handler" service
					ImageViewDialog images = (ImageViewDialog) getFragmentManager().findFragmentByTag(ImageViewDialog.class.getName());
					(images == null ? new ImageViewDialog() : images).show(getFragmentManager(), (List<ImageInfo>) msg.obj);
					break;
					
			}
		}
	};

	public  Resources getResources(){
		return mContext.getResources();
	}
	
	/**
	 * Builds name-to-template pairs from two parallel resource arrays. Keys come from
	 * R.array.search_engine and label the dialog items; values come from
	 * R.array.search_engine_list. The loop stops before the last index of both arrays. Rows of the
	 * SearchEngine table are added next; a custom name equal to a built-in one replaces that
	 * template but keeps its place in the LinkedHashMap.
	 */
	@Override
	public void gotoSearch(final String key) {
		LinkedHashMap<String,String> data=new LinkedHashMap<>();
		String[]engine_list=getResources().getStringArray(R.array.search_engine_list);
		String[ ]engine=getResources().getStringArray(R.array.search_engine);
		for (int i=0;i < engine_list.length - 1 && i < engine.length - 1;i++) {
			data.put(engine[i], engine_list[i]);
		}
		Cursor cursor=mContext.getContentResolver().query(DataStore.SearchEngine.CONTENT_URI, null, null, null, null);
		while (cursor.moveToNext()) {
			data.put(cursor.getString(cursor.getColumnIndex("name")), cursor.getString(cursor.getColumnIndex("uri")));
		}
		// Keys and values come from the same LinkedHashMap in the same order, so the dialog's
		// index `which` picks the matching template. String.format fills it: a template ending
		// "?q=%s" with key "cat" opens "...?q=cat". The key is not url-encoded here.
		final String[] list=data.values().toArray(new String[]{})  ;
		new AlertDialog.Builder(mActivity).setTitle("跳转搜索").setItems(data.keySet().toArray(new String[data.size()])  , new DialogInterface.OnClickListener(){

				@Override
				public void onClick(DialogInterface dialog, int which) {
					openUrl(String.format(list[which]  , key));
					dialog.dismiss();
				}


			}).show();
	}
	@Override
	public void changeSearchEngine() {
		LinkedHashMap<String,String> data=new LinkedHashMap<>();
		String[]engine_list=getResources().getStringArray(R.array.search_engine_list);
		String[ ]engine=getResources().getStringArray(R.array.search_engine);
		for (int i=0;i < engine_list.length - 1 && i < engine.length - 1;i++) {
			data.put(engine[i], engine_list[i]);
		}
		Cursor cursor=mContext.getContentResolver().query(DataStore.SearchEngine.CONTENT_URI, null, null, null, null);
		while (cursor.moveToNext()) {
			data.put(cursor.getString(cursor.getColumnIndex("name")), cursor.getString(cursor.getColumnIndex("uri")));
		}
		final String[] list=data.values().toArray(new String[]{})  ;
		// The stored search_engine setting holds a template string, so the current engine is found
		// by comparing templates. A match preselects that row; with no match, index stays -1 and
		// no row is checked.
		String currentEngine = Settings.getString("search_engine");
		int index = -1 ;
		for (int i=0;i < list.length;i++) {
			if (list[i].equals(currentEngine)) {
				index = i;
				break;
			}
		}
		new AlertDialog.Builder(mActivity).setTitle("切换搜索引擎").setSingleChoiceItems(data.keySet().toArray(new String[data.size()])    , index, new DialogInterface.OnClickListener(){

				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The chosen row's template, not its label, is what gets stored.
					Settings.put("search_engine", list[which]);
					dialog.dismiss();
				}
				
				
			}).show();
		
	}
	
	@Override
	public void onExportTag(MoeWebFramework view) {
		mExportView = view;
		Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
		intent.putExtra(Intent.EXTRA_TITLE, "tag");
		intent.setType("application/octet-stream");
		startActivityForResult(intent, EXPORT);
	}

	@Override
	public void showRecents(int recentMode) {
		if (recentMode == 0) {
			if (mRecentManger == null)
				mRecentManger = new RecentManager(mView, mWebViewManager, this);
			mRecentManger.show();
		} else {
			WebViewRecentsFragment wrf=(WebViewRecentsFragment) mActivity.getFragmentManager().findFragmentByTag(WebViewRecentsFragment.class.getName());
			if (wrf == null)
				wrf = new WebViewRecentsFragment();
			wrf.setWebViewMnager(mWebViewManager);
			wrf.show(getFragmentManager());
			tags.push(WebViewRecentsFragment.class.getName());
		}
	}

	@Override
	public void onImportTag() {
		mBottomBox.importTag();
	}


	@Override
	public void qrcodeScan() {
		mFragment.startActivityForResult(new Intent(mContext, CaptureActivity.class), 8888);
	}

	@Override
	public LinkedList<String> getTags() {
		return tags;
	}

	@Override
	public void setTags(LinkedList<String> tags) {
		this.tags.clear();
		this.tags.addAll(tags);
	}
	
	@Override
	public void onHiddenChanged(boolean hidden) {
		if (mBottomBox != null)
			mBottomBox.onHiddenChanged(hidden);
		if (hidden) {
			mActivity.getWindow().setStatusBarColor(Color.TRANSPARENT);
			mActivity.getWindow().setNavigationBarColor(Color.TRANSPARENT);
			StatusColor.setStatusBarLight(mActivity.getWindow().getDecorView(), (mContext.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) != Configuration.UI_MODE_NIGHT_YES);
		} else {
			MoeWebFramework mwf = mWebViewManager.getWebView();
			if (mwf != null) {
				onStatusColorChange(mwf.getStatusColor());
			}
		}
	}

	@Override
	public void onStatusColorChange(int color) {
		if (mFragment.isHidden()) return;
		MoeWebFramework mwf = mWebViewManager.getWebView();
		if (mwf != null && mwf.getAlpha() == 0)
			color = Color.TRANSPARENT;
		if (mBottomBox != null) 
			mBottomBox.setBackgroundColor(color);
		if (color == Color.TRANSPARENT) {
			StatusColor.setStatusBarLight(mActivity.getWindow().getDecorView(), (mContext.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) != Configuration.UI_MODE_NIGHT_YES);
		} else {
			StatusColor.setStatusBarLight(mActivity.getWindow().getDecorView(), StatusColor.isLight(color));
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		if(mContextBox!=null)
		mContextBox.onCreateContextMenu(menu,v,menuInfo);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		if(mContextBox!=null)
		return mContextBox.onContextItemSelected(item);
		return false;
	}
	@Override
	public android.app.FragmentManager getFragmentManager() {
		return mFragment.getFragmentManager();
	}

	@Override
	public android.app.FragmentManager getChildFragmentManager() {
		return mFragment.getChildFragmentManager();
	}
	
	
	@Override
	public void showMenu() {
		if (mRecentManger != null && mRecentManger.isShown()) {
			mRecentManger.dismiss();
		}
		if (mMenuBox == null)
			mMenuBox = new MenuBox(this, mActivity, mWebViewManager);
		mMenuBox.show();
	}

	@Override 
	public void onFullscreen() {
		final ViewGroup  group = (ViewGroup)mActivity.findViewById(android.R.id.content);
		View main = group.getChildAt(0);
		AnimeUtils.fadeOut(main, new AnimeUtils.Callback(){

				@Override
				public void onAnimeStart(View v) {}

				@Override
				public void onAnimeEnd(View v) {
					fullScreen(group);
					v.setVisibility(View.INVISIBLE);
					mActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
				}
			});
	}

	@Override
	public void notifyScriptMenuChanged() {
		if (mBottomBox != null)
			mBottomBox.notifyScriptMenuChanged();
	}
	
	@Override
	public boolean isFullscreenVideo() {
		MoeWebFramework mwf = mWebViewManager.getWebView();
		if (mwf != null) {
			return mwf.isFullVideo();
		}
		return false;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		if (mBottomBox != null) {
			mBottomBox.onConfigurationChanged(newConfig);
		}
		if (mRecentManger != null) {
			mRecentManger.notifyDataSetChanged();
		}
		if(mWebViewManager!=null)
		  mWebViewManager.onConfigurationChanged(newConfig);
		MoeWebFramework mwf = mWebViewManager.getWebView();
		if (mwf != null) {
			onStatusColorChange(mwf.getStatusColor());
		}
	}
	
	
	
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 8643:
				for (int i:grantResults) {
					if (i == PackageManager.PERMISSION_DENIED) {
						mRequest.deny();
						return;
					} 
				}
				mRequest.grant(mRequest.getResources());
				break;
		}
	}
	@Override
	public void onPermissionRequest(final PermissionRequest request) {
		new AlertDialog.Builder(mActivity, R.style.Theme_Dialog).setCancelable(false).setTitle(R.string.request_permission_web).setItems(request.getResources(), null).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){

				@Override
				public void onClick(DialogInterface dialog, int which) {
					ArrayList<String>perm=new ArrayList<>();
					for (String permission:request.getResources()) {
						if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(permission)) {
							if (mActivity.checkCallingOrSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_DENIED) {
								perm.add(Manifest.permission.CAMERA);
							}
						} else if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(permission)) {
							if (mActivity.checkCallingOrSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_DENIED) {
								perm.add(Manifest.permission.RECORD_AUDIO);
							} 
						}
					}
					if (perm.isEmpty()) {
						try {
							request.grant(request.getResources());
						} catch (Exception e) {

						}
					} else {
						mRequest = request;
						mActivity.requestPermissions(perm.toArray(new String[0]), 8643);
					}
				}


			}).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener(){

				@Override
				public void onClick(DialogInterface dialog, int which) {
					request.deny();
				}


			}).show();
	}

	@Override
	public void addonScript(String url) {
		addonScript(url,null);
	}
	
	@Override
	public void addonScript(final String url, final ScriptSource data) {
		final ProgressDialog pd = new ProgressDialog(mActivity);
		pd.setTitle("解析脚本");
		pd.setMessage(url);
		pd.setProgress(0);
		pd.setIndeterminate(true);
		pd.setCancelable(false);
		pd.setCanceledOnTouchOutside(false);
		pd.setButton(DialogInterface.BUTTON_POSITIVE, mContext.getString(android.R.string.cancel), (DialogInterface.OnClickListener) null);
		pd.show();
		Promise.supply(new Supplier<ScriptSource>(){

				@Override
				public ScriptSource get() {
					if(data!=null)return data;
					InputStream is=null;
					try {
						Uri uri = Uri.parse(url);
						String scheme = uri.getScheme();
						if (scheme == null) throw new RuntimeException();
						switch (scheme) {
							case "file":
								is = new FileInputStream(uri.getPath());
								break;
							case "http":
							case "https":
								is = new URL(Uri.decode(url)).openStream();
								break;
							case "content":
								is = mContext.getContentResolver().openInputStream(Uri.parse(url));
								break;
						}
						return new ScriptSource(is, ScriptManager.getInstance(mContext));
					} catch (Exception e) {
						MLog.log(e);
					}
					return null;
				}
			}).then(new Consumer<ScriptSource>(){

				@Override
				public void accept(final ScriptSource script) {
					// If the dialog is no longer showing, the result is dropped without any
					// message.
					if (!pd.isShowing()) return ;
					pd.cancel();
					if (script == null) {
						Toast.makeText(mContext, url + "获取脚本失败！", Toast.LENGTH_SHORT).show();
						return;
					}
					String updateUrl = script.getDownloadUrl();
					// The install id is the MD5 of the script's download url, or of the source url
					// when it has none. Installing again from the same place therefore finds the
					// old script: the message shows "old>>new" versions and the button says
					// update.
					final String uuid = Md5Utils.md5(updateUrl == null ? url: updateUrl);
					ScriptSource old = ScriptManager.getInstance(mContext).getScript(uuid);
					AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
					builder.setTitle(script.getTitle());
					builder.setMessage(old != null ? old.getVersion() + ">>" + script.getVersion(): script.getDescription());
					builder.setPositiveButton(old == null ?"安装": "更新", new DialogInterface.OnClickListener(){

							@Override
							public void onClick(DialogInterface dialog, int which) {
								// install gets a message built with SUCCESS from mHandler, whose
								// SUCCESS case shows msg.obj as a toast.
								ScriptManager.getInstance(mContext).install(script,uuid,url, mHandler.obtainMessage(SUCCESS));
							}
						});
					builder.setNegativeButton(mContext.getString(android.R.string.cancel), null);
					builder.show();
				}
			});
	}

	@Override
	public void onStart() {
		if (mWebViewManager != null) {
			mWebViewManager.onStart();
		}
	}

	@Override
	public void onStop() {
		if (mWebViewManager != null) {
			mWebViewManager.onStop();
		}
	}

	@Override
	public boolean loadIntent() {
		return onNewIntent(mActivity.getIntent());
	}

	@Override
	public void onAdded(MoeWebFramework view) {
		mFragment.registerForContextMenu(view);
		if (mBottomBox != null)
			mBottomBox.onSizeChanged();
		if (mRecentManger != null) {
			mRecentManger.notifyDataSetChanged();
		}
	}

	@Override
	public void onRemoved(MoeWebFramework view) {
		mFragment.unregisterForContextMenu(view);
		if (mBottomBox != null)
			mBottomBox.onSizeChanged();
		if (mRecentManger != null) {
			mRecentManger.notifyDataSetChanged();
		}
	}
	
	
	@Override
	public void onReceivedTitle(String title, String url) {
		if (mRecentManger != null) {
			mRecentManger.notifyDataSetChanged();
		}
		if (mBottomBox != null)
			mBottomBox.onReceivedTitle(title, url);
	}

	@Override
	public void onOpenApp(MoeWeb view) {
		if(mBottomBox!=null)
		   mBottomBox.onOpenApp(view);
	}

	@Override
	public void onWebToggled(MoeWeb view) {
		String fragment = tags.peek();
		if (fragment != null) {
			android.app.Fragment f = getFragmentManager().findFragmentByTag(fragment);
			if (f instanceof DialogFragment) {
				tags.pop();
				((DialogFragment)f).dismiss();
			}
		}
		if (mBottomBox != null)
			mBottomBox.onWebToggled(view);
		if (mRecentManger != null) {
			mRecentManger.notifyDataSetChanged();
		}
	}

	@Override
	public void onPageStarted(String url) {
		if(mBottomBox!=null)
		   mBottomBox.onPageStarted(url);
	}
	@Override
	public void onPageStoped(String url, MoeWeb view) {
		if (mRecentManger != null) {
			mRecentManger.notifyDataSetChanged();
		}
		if(mBottomBox!=null)
		   mBottomBox.onPageStoped(url,view);
		if(mSwipeRefreshLayout!=null){
			mSwipeRefreshLayout.setRefreshing(false);
		}
	}

	@Override
	public void onProgressChanged(int progress) {
		if(mSwipeRefreshLayout!=null&&mSwipeRefreshLayout.isRefreshing()){
			if (mBottomBox != null)
				mBottomBox.onProgressChanged(0);
		}else if(mBottomBox!=null)
		   mBottomBox.onProgressChanged(progress);
	}

	@Override
	public void onReceivedMediaMeta(MoeWeb web, final int media) {
		if (mBottomBox != null)
			mBottomBox.onReceivedMediaMeta(web, media);
	}

	

	
	@Override
	public int getVideoWidth() {
		MoeWebFramework mwf = mWebViewManager.getWebView();
		if (mwf != null) {
			return mwf.getVideoWidth();
		}
		return 16;
	}

	@Override
	public int getVideoHeight() {
		MoeWebFramework mwf = mWebViewManager.getWebView();
		if (mwf != null) {
			return mwf.getVideoHeight();
		}
		return 9;
	}

	@Override
	public void onToggled(MoeWebFramework view) {
		if (mRecentManger != null) {
			if (mRecentManger.isShown())
				mRecentManger.dismiss();
			mRecentManger.notifyDataSetChanged();
		}
		if (mBottomBox != null)
			mBottomBox.onToggled(view);
		if (mSwipeRefreshLayout != null) {
			mSwipeRefreshLayout.setRefreshing(false);
		}
		onStatusColorChange(view.getStatusColor());
	}
	

	@Override 
	public void startActivityForResult(Intent intent, int requestCode) {
		mFragment.startActivityForResult(intent, requestCode);
	}
	
	@Override
	public void onActivityResult(int request, int resultCode, Intent data) {
		switch (request) {
			case EXPORT:
				// The pending tab is taken and cleared before the result code is checked, so a
				// cancelled picker also drops it.
				MoeWebFramework view = mExportView;
				mExportView = null;
				if (view != null) {
					if (resultCode == Activity.RESULT_OK) {
						// A tab still attached to a window writes its live state through
						// saveState. A detached tab instead has its saved tag file copied as is to
						// the document, and nothing is written if that file is absent. Failures in
						// either path are rethrown as RuntimeException.
						if (view.isAttachedToWindow()) {
							try {
								DataOutputStream out=new DataOutputStream(mContext.getContentResolver().openOutputStream(data.getData()));
								view.saveState(out);
								out.flush();
								out.close();
							} catch (Exception e) {
								throw new RuntimeException(e.toString());
							}
						} else {
							File f = view.getTagFile();
							if (f != null && f.exists()) {
								ParcelFileDescriptor out = null;
								FileInputStream fis = null;
								try {
									fis = new FileInputStream(f);
									out = mContext.getContentResolver().openFileDescriptor(data.getData(), "rw");
									FileUtils.copy(fis.getFD(), out.getFileDescriptor());
								} catch (Exception e) {
									throw new RuntimeException(e.toString());
								} finally {
									if (out != null) try {out.close();} catch (IOException e) {}
									if (fis != null) try {fis.close();} catch (IOException e) {}
								}
							}
						}
					}
				}
				break;
			case 8888:
				if (resultCode == Activity.RESULT_OK) {
					String result=data.getStringExtra("SCAN_RESULT");
					// A valid url opens in a new active tab. Text that is not a url goes on to the
					// WIFI: handling or the message dialog.
					if (URLUtil.isValidUrl(result)){
						// "url###cookie1;cookie2" carries cookies to set for the url's origin
						int index=result.indexOf("###");
						if(index!=-1){
							String url=result.substring(0,index);
							CookieManager cookieManager=CookieManager.getInstance();
							int pathStart=url.indexOf("/",8);
							String origin=url.substring(0,pathStart==-1?url.length(): pathStart);
							for(String cookie:result.substring(index+3).split(";")){
								cookieManager.setCookie(origin, cookie);
							}
							cookieManager.flush();
							openUrlInNewTab(url, true);
						}else
						   openUrlInNewTab(result,true);
					}else if(!TextUtils.isEmpty(result)){
						// A "WIFI:" payload opens the connection dialog. Any other text is shown
						// in a message dialog, selectable, at 13sp and at most 15 lines, with a
						// scroll bar.
						if(result.startsWith("WIFI:")){
							connectTowifi(result);
						}else{
							TextView tv = (TextView)new AlertDialog.Builder(mActivity) .setMessage(result).show() .findViewById(android.R.id.message);
							tv.setTextIsSelectable(true);
							tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
							tv.setMaxLines(15);
							tv.setVerticalScrollBarEnabled(true);
						}
					}
				}
				break;
			default:
				mWebViewManager.onActivityResult(request, resultCode, data);
		}
	}

	/**
	 * The first character of each field is its key, and the value starts after the key and colon,
	 * so "S:Home" gives ssid "Home". T is matched but sets nothing, so the type spinner starts at
	 * position 0. H goes through Boolean.valueOf, so only "true" in any case means hidden.
	 */
	private void connectTowifi(String result){
		String ssid=null;
		String passwd=null;
		boolean isHidden=false;
		int securityType=0;
		// fields of "WIFI:T:..;S:..;P:..;H:..;"
		String []fields= result.substring(5).split(";");
		for(String field:fields){
			String key=field.substring(0,1);
			switch(key){
				case "T":
					break;
				case "S":
					ssid=field.substring(2);
					break;
				case "P":
					passwd=field.substring(2);
					break;
				case "H":
					isHidden=Boolean.valueOf(field.substring(2));
					break;
			}
		}
		final AlertDialog ad=new AlertDialog.Builder(mActivity).setTitle("连接WIFI").setView(R.layout.wifi_connect).show();
		final Spinner is_hidden=(Spinner) ad.findViewById(R.id.is_hidden);
		is_hidden.setAdapter(new SimpleTextAdapter(mContext.getResources().getStringArray(R.array.is_hidden), R.layout.list_item3_view, R.layout.list_item_view));
		is_hidden.setSelection(isHidden ? 1: 0);
		final Spinner type=(Spinner) ad.findViewById(R.id.type);
		type.setAdapter(new SimpleTextAdapter(mContext.getResources().getStringArray(R.array.type), R.layout.list_item3_view, R.layout.list_item_view));
		type.setSelection(securityType);
		final TextView name=(TextView) ad.findViewById(R.id.name);
		name.setFilters(new InputFilter[]{new NoEnterInputFilter()});
		name.setText(ssid);
		final TextView password=(TextView) ad.findViewById(R.id.password);
		password.setFilters(new InputFilter[]{new NoEnterInputFilter()});
		password.setText(passwd);
		// The dialog stays open when connect returns -1, so the fields can be edited and tried
		// again.
		ad.findViewById(R.id.connect).setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					int result = connect(name.getText().toString().trim(), password.getText().toString().trim(), type.getSelectedItemPosition(),is_hidden.getSelectedItemPosition() == 1);
					if (result != -1)
						ad.dismiss();
				}
			});
	}
	/**
	 * The SSID and password are wrapped in double quotes. An empty password leaves preSharedKey
	 * unset. Any saved network with the same quoted SSID is removed first, so the new entry
	 * replaces it. Only a successful add (id not -1) is enabled, and a toast reports the outcome
	 * either way.
	 */
	private int connect(String ssid, String passwd, int type, boolean isHidden){
		WifiConfiguration config=new WifiConfiguration();
		config.SSID = "\"" + ssid + "\"";
		if (!TextUtils.isEmpty(passwd)) {
			config.preSharedKey = "\"" + passwd + "\"";
		}
		config.hiddenSSID = isHidden;
		config.status = WifiConfiguration.Status.ENABLED;
		WifiManager wm = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
		for(WifiConfiguration existing:wm.getConfiguredNetworks()){
			if(config.SSID.equals(existing.SSID)){
				wm.removeNetwork(existing.networkId);
			}
		}
		int result = wm.addNetwork(config);
		if (result != -1)
			wm.enableNetwork(result, true);
		Toast.makeText(mContext, result == -1 ?"失败": "成功", Toast.LENGTH_SHORT).show();
		return result;
	}
	
	
    
	/**
	 * Adds the fullscreen tab at alpha 0 and fades it in. Only when that fade ends is the exit
	 * button added, 16dp from the right and 48dp (3 × 16dp) from the top. Multiple windows are
	 * turned off for this tab while it is fullscreen and turned back on when it exits.
	 */
	private void fullScreen(final ViewGroup group) {
		MoeWebFramework mwv=mWebViewManager.fullscreenWebview();
		mwv.setAlpha(0);
		final MoeWebView view= mwv.getWebView();
		final ImageView exit=new ImageView(mContext);
		exit.setId(R.id.exit);
		exit.setImageResource(R.drawable.circle);
		exit.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		exit.setBackgroundResource(R.drawable.circle_buttom_ripple);
		// Inserting at childCount - 1 places the tab just below the content's current last child,
		// which stays above it; the exit button later uses the same rule.
		int index=group.getChildCount() - 1;
		group.addView(mwv, index, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		view.getSettings().setSupportMultipleWindows(false);
		exit.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					// After 50 ms the tab fades out. Then both views are removed, the manager
					// leaves fullscreen, the tab's alpha returns to 1 and the first content child
					// fades back in. FLAG_FULLSCREEN is cleared only when that last fade ends.
					mHandler.postDelayed(new Runnable(){

							@Override
							public void run() {
								AnimeUtils.fadeOut(mwv, new AnimeUtils.Callback(){

										@Override
										public void onAnimeStart(View v) {}

										@Override
										public void onAnimeEnd(View v) {
											group.removeView(mwv);
											group.removeView(exit);
											mWebViewManager.fullscreenExit();
											v.setAlpha(1);
											view.getSettings().setSupportMultipleWindows(true);
											AnimeUtils.fadeIn(group.getChildAt(0), new AnimeUtils.Callback(){

													@Override
													public void onAnimeStart(View v) {
														v.setAlpha(0);
														v.setVisibility(View.VISIBLE);
													}

													@Override
													public void onAnimeEnd(View v) {
														mActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
													}
												});
										}
									});
							}
						}, 50);

				}


			});
		AnimeUtils.fadeIn(mwv, new AnimeUtils.Callback(){

				@Override
				public void onAnimeStart(View v) {}

				@Override
				public void onAnimeEnd(View v) {
					FrameLayout.LayoutParams fl=new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
					fl.gravity = Gravity.END | Gravity.TOP;
					fl.rightMargin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, mContext.getResources().getDisplayMetrics());
					fl.topMargin = fl.rightMargin * 3;
					group.addView(exit, group.getChildCount() - 1, fl);
				}
			});
	}

	@Override
	public void onAttach(Activity activity) {
		mActivity = (BrowserActivity)activity;
		
	}


	@Override
	public void onDestroy() {
		mWebViewManager.onDestory();
		Settings.unregisterOnChangedListener(this);
		JavaScriptManager.getInstance(mContext).destory();
	}

	@Override
	public boolean onBackPressed() {
		if (isFullscreenVideo()) {
			MoeWebFramework mwf = mWebViewManager.getWebView();
			if (mwf != null) {
				mwf.closeVideo();
			}
			return true;
		}
		LinkedList<String> tags = this.tags;
		// a dialog shown over the main screen without a tag (DialogFragment.show) closes first
		android.app.Fragment top = getFragmentManager().findFragmentById(android.R.id.content);
		if (top instanceof DialogFragment && top.isVisible() && !tags.contains(top.getTag())) {
			if (!(top instanceof BackReport) || !((BackReport) top).onBackPressed())
				((DialogFragment) top).dismiss();
			return true;
		}
		if (tags != null) {
			android.app.Fragment fragment = getFragmentManager().findFragmentByTag(tags.peek());
			// A tagged dialog may keep the press through BackReport. Otherwise its tag is popped
			// and the dialog is dismissed.
			if (fragment instanceof DialogFragment) {
				if (fragment instanceof BackReport) {
					if (((BackReport) fragment).onBackPressed()) return true;
				}
				tags.pop();
				((DialogFragment)fragment).dismiss();
				return true;
			} else if (tags.size() > 0) {
				android.app.Fragment hide = getFragmentManager().findFragmentByTag(tags.peek());

				if (hide instanceof BackReport && !(hide instanceof ContentFragment) && ((BackReport)hide).onBackPressed()) {
					return true;
				}
				tags.pop();
				FragmentTransaction ft=getFragmentManager().beginTransaction();
				if(hide!=null)
					ft.hide(hide).remove(hide);
				android.app.Fragment next=getFragmentManager().findFragmentByTag(tags.peek());
				if(next!=null)
					ft.show(next);
				else
					ft.show(mFragment);
				FragmentUtils.commit(ft);
				return true;
			}
		}
		if (mBottomBox != null) {
			if (mBottomBox.onBackPressed()) {
				return true;
			}
		}

		if (mRecentManger != null) {
			if (mRecentManger.onBackPressed()) {
				return true;
			}
		}
		return mWebViewManager.onBackPressed();
	}

	@Override
	public boolean onNewIntent(Intent intent) {
		if (intent == null || intent.getAction() == null || mWebViewManager == null) return false;
		switch (intent.getAction()) {
			case Intent.ACTION_WEB_SEARCH:
				MoeWebFramework view=new MoeWebFramework(mActivity);
				mWebViewManager.search(view, intent.getStringExtra(SearchManager.QUERY));
				mWebViewManager.addWebView(view, true);
				// Removes all tagged overlays so the new tab is not hidden behind them.
				checkTopFragement();
				return true;
			case "download":
				return true;
			case Intent.ACTION_MAIN:
				if (mWebViewManager == null) {
					return false;
				}
				for (int i=0;i < mWebViewManager.getCount();i++) {
					mWebViewManager.getWebView(i).setContentDescription(null);
				}
				return false;
			case Intent.ACTION_SEND:
			case Intent.ACTION_VIEW:
				Uri url = intent.getData();
				// A data string ending in .apk or .xapk, optionally followed by repeats of ".1" as
				// in "file.apk.1", is copied to a temp file in the external cache. That file is
				// handed to the package installer through a FileProvider uri with read permission.
				// An IOException is only logged.
				if (url != null && intent.getData() != null && intent.getDataString().matches(".*\\.x?apk(\\.1)*")) {
					
					try (InputStream in=mContext.getContentResolver().openInputStream(intent.getData()))
					{
						File temp=File.createTempFile(UUID.randomUUID().toString(), ".apk", mContext.getExternalCacheDir());
						FileUtils.copy(in, new FileOutputStream(temp));
						Intent i = new Intent(Intent.ACTION_VIEW);
						i.setDataAndType(FileProvider.getUriForFile(mContext, FileProvider.AUTHORITY, temp), "application/vnd.android.package-archive");
						i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
						mActivity.startActivity(i);
					} catch (IOException e) {
						MLog.log(e);
					}
				} else {
					if (url == null && intent.getClipData() != null) {
						url = intent.getClipData().getItemAt(0).getUri();
					}
					if (url == null && intent.getStringExtra(Intent.EXTRA_TEXT) != null) {
						Pattern pattern = Pattern.compile("(?s)((http|https)://[-a-zA-z0-9&\\?\\.=&\\[\\]/\\\\+_$,;\\*#:!\\(\\)]*)");
						Matcher matcher = pattern.matcher(intent.getStringExtra(Intent.EXTRA_TEXT));
						if (matcher.find()) {
							url = Uri.parse(matcher.group(1));
						}
					}
					if (url != null) {
						// The referrer's host becomes the new tab's content description. This
						// app's own package and the listed system service packages count as no
						// referrer, and a later ACTION_MAIN clears all these descriptions.
						String host = null;
						if (mActivity.getReferrer() != null)
							host = mActivity.getReferrer().getHost();
						if (mContext.getPackageName().equals(host) || "com.google.android.as".equals(host) || "com.google.android.ext.services".equals(host) || "android.ext.services".equals(host)) {
							host = null;
						}
						mWebViewManager.openUrlInNewTab(url.toString(), true,false).setContentDescription(host);
						checkTopFragement();
						return true;
					}
				}



		}
		return false;
	}

	@Override
	public void saveWebState() {
		if (Settings.getBoolean("private")) {
			String privateMode = Settings.getString(mContext.getContentResolver(), "private_mode", "0");
			switch (privateMode) {
				case "0":
					new File(mContext.getExternalFilesDir(null), "history").delete();
				case "2":
					break;
				case "1":
					save();
					break;
			}
		} else {
			save();
		}
	}

	@Override
	public WebView openUrl(String url) {
		MoeWebFramework mwf=mWebViewManager.getWebView();
		if (mwf != null) {
			if (URLUtil.isJavaScriptUrl(url)) {
				mwf.evaluateJavascript(Uri.decode(url));
			} else
				mwf.loadUrlNew(url);
			return (WebView) mwf.getWebView();
		}
		return openUrlInNewTab(url, true);
	}

	@Override
	public WebView openUrlInNewTab(final String url, boolean active) {
		return openUrlInNewTab(url,active,false,null);
	}

	@Override
	public WebView openUrlInNewTab(String url, boolean active, boolean dialog, Map<String, String> request) {
		final MoeWebFramework mwf= mWebViewManager.openUrlInNewTab(url,active,dialog,false,request);
		if (mwf != null) {
			return (WebView) mwf.getWebView() ;
		}
		return null;
	}

	@Override
	public void onViewCreated(final View view, Bundle state) {
		mView=view;
		// Later code uses this application context for resolvers, toasts and system services, and
		// mActivity where a window or dialog is needed.
		mContext = mActivity.getApplicationContext();
		MoeServiceManager.addService("handler", mHandler);
		Settings.registerOnChangedListener(this);
		// WebView remote debugging follows the app's own debuggable flag.
		WebView.setWebContentsDebuggingEnabled((mContext.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
		cm = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
		HostUtils.initHosts(mContext.getApplicationContext());
		// Tabs are placed inside R.id.over_refresh, the same view used further down as the
		// pull-to-refresh layout.
		mWebViewManager = new WebViewManager((ViewGroup) view.findViewById(R.id.over_refresh), this);
		DialogLayout  dialog_layout=new DialogLayout(mContext);
		ViewGroup content = (ViewGroup) mActivity.findViewById(android.R.id.content);
		dialog_layout.setId(R.id.dialog);
		// A full-size dialog layout and then a video layout are added over the activity content in
		// that order, so the video layout sits above the dialog layout.
		content.addView(dialog_layout, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		FrameLayout video_layout = new FrameLayout(mContext);
		video_layout.setId(R.id.video);
		content.addView(video_layout, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		// The bottom box gets mHandler, so its messages reach the same SUCCESS and image cases.
		BottomBox bottomBox = new BottomBox(getFragmentManager(), view, mWebViewManager, mHandler, this);
		bottomBox.setInputBoxVisible(!Settings.getBoolean("hide_input_box"));
		mBottomBox = bottomBox;

		mContextBox=new ContextBox(this,getFragmentManager(),mWebViewManager);
		mSwipeRefreshLayout = (OverScrollRefreshLayout) view.findViewById(R.id.over_refresh);
		if (mSwipeRefreshLayout != null) {
			mSwipeRefreshLayout.setOnRefreshListener(this);
			mSwipeRefreshLayout.setEnabled(Settings.getBoolean(mContext.getContentResolver(), "pullRefresh", true));
		}
		search_history = (ListView) view.findViewById(R.id.search_history);
		SearchItemClickListener searchItemListener=new SearchItemClickListener();
		search_history.setOnItemClickListener(searchItemListener);
		search_history.setAdapter(mSearchHistoryAdapter = new SearchHistoryAdapter());
		// A transparent divider, since ColorDrawable has no color by default.
		search_history.setDivider(new ColorDrawable());
		this.radius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());
		search_history.setOutlineProvider(new ViewOutlineProvider(){

				@Override
				public void getOutline(View view, Outline outline) {
					// bottom corners pushed out of view so only the top is rounded
					outline.setRoundRect(0, 0, view.getWidth(), view.getHeight() + (int)radius, radius);
				}
			});
		search_history.setClipToOutline(true);
		search_history.setForeground(new Shadow());
		search_history.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		search_history.setOverScrollMode(View.OVER_SCROLL_NEVER);
		mSearchHistoryAdapter.setOnItemDeleteListener(searchItemListener);
		// The private and wallpaper handlers run once now, so the window flags and wallpaper match
		// the stored settings from the start.
		onChanged("private");
		onChanged("wallpaper");
		// If restoring fails, the error and its stack trace are logged. The finally block still
		// handles the launching intent and, when that opened nothing and no tab exists, adds a
		// blank tab with a null url. The bottom box is resized and webpage_transparent applied
		// only after the tabs exist.
		try {
			mWebViewManager.onRestoreState();
		} catch (Exception e) {
			MLog.log("标签恢复失败：" + e.toString());
			for (StackTraceElement element:e.getStackTrace()) {
				MLog.log(element.toString());
			}
		} finally {
			if (!loadIntent() && mWebViewManager.getCount() == 0)
				openUrlInNewTab(null, true);
			mBottomBox.onSizeChanged();
			onChanged("webpage_transparent");
		}
	}
	/**
	 * onSaveState is called with null, and an IOException is only logged.
	 */
	private void save() {
		try {
			if(mWebViewManager!=null)
			   mWebViewManager.onSaveState(null);
		} catch (IOException e) {
			MLog.log(e.toString());
		}
	}

	@Override
	public void onChanged(final String key) {
		switch (key) {
			case "webpage_transparent":
				((BrowserActivity)mActivity).onWebpageTransparent(Settings.getBoolean(key));
				break;
			case "private":
				// "private" sets the private flag on recents and the ghost icon of the recents
				// fragment, and toggles FLAG_SECURE, which keeps the window out of screenshots and
				// recent-app thumbnails.
				boolean isPrivate = Settings.getBoolean("private");
				if (mRecentManger != null) {
					mRecentManger.setPrivate(isPrivate);
				}
				WebViewRecentsFragment wrf=(WebViewRecentsFragment) mActivity.getFragmentManager().findFragmentByTag(WebViewRecentsFragment.class.getName());
				if(wrf!=null)
				wrf.setGhostImage(isPrivate ? R.drawable.ghost : R.drawable.ghost_off);
				if (mActivity == null) break;
				Window window = mActivity.getWindow();
				if(window==null)break;
				if (isPrivate) {
					window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
				} else {
					window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
				}
				break;
			case "pullRefresh":
				if (mSwipeRefreshLayout != null)
					mSwipeRefreshLayout.setEnabled(Settings.getBoolean(null, key, true));
				break;
			case "hide_windows":
				if (mBottomBox != null)
					mBottomBox.setShowWindows(!Settings.getBoolean(null, "hide_windows", false));
				break;
			case "wallpaper":
				// The wallpaper is decoded from the stored path inside Promise.supply and passed
				// to the activity's setWallpaper. A missing path passes null, and an IOException
				// while setting it is ignored.
				Promise.supply(new Supplier<Bitmap>(){

						@Override
						public Bitmap get() {
							String path = Settings.getString(mContext.getContentResolver(), key, null);
							if (path != null) {
								return BitmapFactory.decodeFile(path);
							}
							return null;
						}
					}).then(new Consumer<Bitmap>(){

						@Override
						public void accept(Bitmap bitmap) {
							try {
								mActivity.setWallpaper(bitmap);
							} catch (IOException e) {

							}
						}


					});
				break;
		}
	}

	@Override
	public void onWallpaperChanged() {
		Bitmap bitmap = ((BrowserActivity)mActivity).getBackgroundBitmap();
		if (bitmap != null) {
			search_history.setTag(new PopupList.GlobalLayoutListener(search_history, bitmap));
			search_history.getViewTreeObserver().addOnPreDrawListener((ViewTreeObserver.OnPreDrawListener) search_history.getTag());
		} else {
			ViewTreeObserver.OnPreDrawListener listener = (ViewTreeObserver.OnPreDrawListener) search_history.getTag();
			if (listener != null) {
				search_history.getViewTreeObserver().removeOnPreDrawListener(listener);
			}
			search_history.setBackground(new ColorDrawable(getResources().getColor(R.color.background)));
		}
	}

	@Override
	public void search(String key) {
		if (mWebViewManager != null)
			mWebViewManager.search(key);
	}


	@Override
	public void buildQrCode(final Bitmap bitmap, final String title, final String url) {
		LinearLayout ll = new LinearLayout(mContext);
		ImageView iv = new QRCodeView(mContext);
		iv.setImageBitmap(bitmap);
		TextView tv = new TextView(mContext);
		tv.setText(title);
		LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		params.setMargins((int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, mContext.getResources().getDisplayMetrics()), (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, mContext.getResources().getDisplayMetrics()), 0, 0);
		tv.setLayoutParams(params);
		tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16); 
		tv.setTextColor(mContext.getResources().getColor(R.color.normal));
		ll.setOrientation(LinearLayout.VERTICAL);
		ll.addView(iv);
		ll.addView(tv);
		AlertDialog dialog=new AlertDialog.Builder(mActivity, R.style.Theme_Dialog).setView(ll).setPositiveButton(R.string.share, new DialogInterface.OnClickListener(){

				@Override
				public void onClick(DialogInterface dialog, int which) {
					final File save = new File(FileUtils.getTmpDir(mContext), EncodeUtils.encode(String.valueOf(new Random(System.nanoTime()).nextLong())).concat(".jpg"));
					FileOutputStream os = null;
					try {
						os = new FileOutputStream(save);
						bitmap.compress(Bitmap.CompressFormat.WEBP, 99, os);
						os.flush();
						
						MediaScannerConnection.scanFile(mContext, new String[]{save.getAbsolutePath()}, new String[]{"image/jpeg"}, new MediaScannerConnection.OnScanCompletedListener(){

								@Override
								public void onScanCompleted(String path, Uri uri) {
									ArrayList<Uri> list=new ArrayList<>();
									list.add(FileProvider.getUriForFile(mContext, FileProvider.AUTHORITY, save));
									Intent intent=new Intent(Intent.ACTION_SEND_MULTIPLE);
									intent.setType("image/jpg");
									intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, list);
									intent.putExtra(Intent.EXTRA_TITLE, title);
									intent.putExtra(Intent.EXTRA_TEXT, url);
									intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
									try {
										mContext.startActivity(intent);
									} catch (Exception e) {
										Toast.makeText(mContext, R.string.no_allow_package, Toast.LENGTH_SHORT).show();
									}
								}
							});
					} catch (IOException e) {
						Toast.makeText(mContext, R.string.fail, Toast.LENGTH_SHORT).show();
					} finally {
						if (os != null) {
							try {
								os.close();
							} catch (IOException e) {}
						}
					}
				}


			}).setNegativeButton(R.string.save, new DialogInterface.OnClickListener(){

				@Override
				public void onClick(DialogInterface dialog, int which) {
					final File save = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), EncodeUtils.encode(String.valueOf(new Random(System.nanoTime()).nextLong())).concat(".jpg"));
					FileOutputStream os = null;
					try {
						os = new FileOutputStream(save);
						bitmap.compress(Bitmap.CompressFormat.WEBP, 99, os);
						os.flush();
						MediaScannerConnection.scanFile(mContext, new String[]{save.getAbsolutePath()}, new String[]{"image/jpeg"}, null);
						Toast.makeText(mContext, save.getAbsolutePath(), Toast.LENGTH_SHORT).show();
					} catch (IOException e) {
						Toast.makeText(mContext, R.string.fail, Toast.LENGTH_SHORT).show();
					} finally {
						if (os != null) {
							try {
								os.close();
							} catch (IOException e) {}
						}
					}
				}
			}).setOnDismissListener(new DialogInterface.OnDismissListener(){
				@Override
				public void onDismiss(DialogInterface dialog) {
					bitmap.recycle();
				}
			}).create();
		dialog.show();
	}

	/**
	 * Removes every tagged fragment in one transaction, emptying tags, and shows the main
	 * fragment. Nothing happens when the stack is already empty.
	 */
	private void checkTopFragement() {
		if (tags.size() > 0) {
			FragmentTransaction ft=getFragmentManager().beginTransaction();
			while (tags.size() > 0){
				ft.remove(getFragmentManager().findFragmentByTag(tags.pop()));
			}
			ft.show(mFragment);
			FragmentUtils.commit(ft);
		}
	}

	
	private void showVideoWindow(MediaEmpty media) {
		new ExoPlayerDialog().show(getFragmentManager(),media);
	}



	
	@Override
	public void showMedia(final View mediaView) {
		final MoeWebFramework mwf=mWebViewManager.getWebView();
		if(mwf==null)return;
		final ListPopupWindow popup = new ListPopupWindow(mActivity);
		// set while a long press asks for the menu of a video or playlist, whose tap plays it
		final boolean[] menuOnly = new boolean[1];
		popup.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.dialog_background));
		popup.setAnchorView(mediaView);
		popup.setModal(true);
		popup.setWidth((int) (Math.min(mContext.getResources().getDisplayMetrics().widthPixels,mContext.getResources().getDisplayMetrics().heightPixels) * 0.8f));
		popup.setAdapter(new MediaAdapter(((MoeWebView) mwf.getWebView()).getMediaResource()));
		popup.setOnItemClickListener(new AdapterView.OnItemClickListener(){

				@Override
				public void onItemClick(AdapterView<?> parent, final View itemView, int position, long id) {
					final MediaEmpty me = (MediaEmpty)itemView.getTag();
					if (me == null) {
						Toast.makeText(mContext, "媒体为空", Toast.LENGTH_SHORT).show();
						return ;
					}
					// A null type skips direct play and goes to the menu, just like a long press.
					if (!menuOnly[0] && me.type != null && (me.type.startsWith("video/") || me.isM3u())) {
						showVideoWindow(me);
						popup.dismiss();
						return ;
					}
					final PopupMenu pm = new PopupMenu(itemView.getContext(), itemView);
					pm.getMenuInflater().inflate(R.menu.browser_media_menu, pm.getMenu());
					JSONArray players = AppManager.getInstance(mContext).getPlayer();
					if (players.length() > 0) {
						for (int i=0;i < players.length();i++) {
							try {
								String title = players.getJSONObject(i).getString("title");
								// Player items use group Menu.FIRST with their array index as id.
								// The default case reads players by that id, so fixed menu ids
								// must not fall in 0 to n-1.
								pm.getMenu().add(Menu.FIRST, i, i, title);
							} catch (JSONException e) {}
						}
					}
					pm.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener(){

							@Override
							public boolean onMenuItemClick(final MenuItem item) {
								MediaEmpty me = (MediaEmpty)itemView.getTag();
								switch (item.getItemId()) {
									case R.id.download:
										popup.dismiss();
										// For a playlist whose first entry is a segment with a
										// uri, the page's loaded requests are searched for one
										// containing that uri. If that request equals the
										// segment's url, the media downloads as is; a different
										// url goes to askDecrypt. No match, or any other shape,
										// downloads as is, and an empty playlist downloads
										// nothing.
										M3u8 m3u = me.getM3u();
										if (m3u != null) {
											List<Tag> list = m3u.getList();
											if (!list.isEmpty()) {
												Tag first=list.get(0);
												if (first instanceof TagInf) {
													TagInf ti = (TagInf)first;
													// a loaded request containing the segment uri reveals its real prefix/suffix
													if (ti.getUri() != null) {
														for (MoeWebRequest req:((MoeWebView)mwf.getWebView()).getWebResources()) {
															String url = req.getStringUrl();
															if (url != null && url.contains(ti.getUri())) {
																if (url.equals(ti.getUrl())) {
																	downloadMedia(me);
																} else {
																	askDecrypt(me, ti, url);
																}
																return true;
															}
														}
														
													} 
													downloadMedia(me);
												} else {
													downloadMedia(me);
												}
											}
										} else {
											downloadMedia(me);
										}
										break;
									case R.id.dlna:
										popup.dismiss();
										mActivity.startActivity(new Intent(mContext, DlnaActivity.class).setData(Uri.parse(me.url)).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
										break;
									case R.id.play:
										popup.dismiss();
										Intent intent = new Intent(Intent.ACTION_VIEW);
										intent.setDataAndType(Uri.parse(me.url), me.type);
										intent.putExtra(Intent.EXTRA_TEXT, me.url);
										intent.putExtra(Intent.EXTRA_TITLE, me.title);
										intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
										try{
											mActivity.startActivity(intent);
										} catch (Exception e) {
											Toast.makeText(mContext, R.string.no_allow_package, Toast.LENGTH_SHORT).show();
										}
										break;
									case R.id.share:
										Intent shareIntent=new Intent(Intent.ACTION_SEND);
										shareIntent.setType(me.type);
										shareIntent.putExtra(Intent.EXTRA_TEXT, me.url);
										shareIntent.putExtra(Intent.EXTRA_TITLE, me.title);
										shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
										try{
											mActivity.startActivity(shareIntent);
										} catch (Exception e) {
											Toast.makeText(mContext, R.string.no_allow_package, Toast.LENGTH_SHORT).show();
										}
										break;
									case R.id.open:
										popup.dismiss();
										Intent openIntent = new Intent(Intent.ACTION_VIEW);
										openIntent.setData(Uri.parse(me.url));
										openIntent.putExtra(Intent.EXTRA_TEXT, me.url);
										openIntent.putExtra(Intent.EXTRA_TITLE, me.title);
										openIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
										try{
											mActivity.startActivity(openIntent);
										} catch (Exception e) {
											Toast.makeText(mContext, R.string.no_allow_package, Toast.LENGTH_SHORT).show();
										}
										break;
									// The media url is Base64-encoded without line wrapping and
									// then url-encoded into the bundled video_player.html query,
									// with the title url-encoded beside it.
									case R.id.play_inside:
										pm.dismiss();
										popup.dismiss();
										openUrlInNewTab(String.format("file:///android_asset/video_player.html?url=%s&title=%s", Uri.encode(Base64.encodeToString(me.url.getBytes(), Base64.NO_WRAP)), Uri.encode(me.title)), true);
										break;
									case R.id.download_m3u8:
										popup.dismiss();
										// Headers are a copy of the captured request headers plus
										// the cookie, so me.request itself is never changed.
										Map<String, String> headers = me.request == null ? new HashMap<String, String>() : new HashMap<>(me.request);
										if (me.cookie != null)
											headers.put("Cookie", me.cookie);
										mWebViewManager.onDownload(me.url, me.title, headers);
										break;
									default:
										popup.dismiss();
										try {
											JSONObject jo = players.getJSONObject(item.getItemId());
											String player = jo.getString("player");
											if (TextUtils.isEmpty(player)) {
												String packageName=jo.getString("package");
												intent = new Intent(Intent.ACTION_VIEW);
												String type = jo.has("overrideMimeType") ? jo.getString("overrideMimeType") : me.type;
												intent.setDataAndType(Uri.parse(me.url), type);
												intent.setPackage(packageName);
												try{
													mActivity.startActivity(intent);
												} catch (Exception e) {
													Toast.makeText(mContext,jo.getString("title")+"客户端未安装", Toast.LENGTH_SHORT).show();
												}
												break;
											} else if (URLUtil.isValidUrl(player)) {
												openUrlInNewTab(String.format("%s?url=%s&title=%s", player, Uri.encode(me.url), Uri.encode(me.title)), true);
											} else {
												openUrlInNewTab(String.format("moe://%s%s?url=%s&title=%s", jo.getString("package"), player, Uri.encode(Base64.encodeToString(me.url.getBytes(), Base64.NO_WRAP)), Uri.encode(me.title)), true);
											}
										} catch (JSONException e) {}
								}
								// Every item, known or not, counts as handled.
								return true;
							}
						});
					pm.show();
				}
			});

		popup.show();
		// Set after show, because ListPopupWindow creates its list view only when shown.
		popup.getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){

				@Override
				public boolean onItemLongClick(AdapterView<?> parent, View itemView, int position, long id) {
					// menuOnly is set around a synchronous performItemClick, so the click listener
					// takes the menu path for this call only.
					menuOnly[0] = true;
					parent.performItemClick(itemView, position, id);
					menuOnly[0] = false;
					return true;
				}
			});
	}
	
	private void askDecrypt(final MediaEmpty me,final TagInf item, final String url) {
		new AlertDialog.Builder(mActivity)
			.setTitle("可能需要破解")
			.setMessage("该资源疑似有防盗，是否尝试破解！")
			.setPositiveButton("破解", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					int start = url.indexOf(item.getUri());
					int end = item.getUri().length() + start;
					String prefix = url.substring(0, start);
					String suffix = url.substring(end);
					for (Tag target:me.getM3u().getList()) {
						if (target instanceof TagInf) {
							TagInf ti = (TagInf)target;
							if (ti.isAd()) continue;
							ti.setUrl(prefix + ti.getUri() + suffix);
						}
					}
					downloadMedia(me);
				}
			}).setNegativeButton("直接下载", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					downloadMedia(me);
				}
			}).show();
	}
	
	/**
	 * Starts CreateTaskActivity with the title as "name". A data: url with a playlist sends only
	 * the playlist binder, with no Uri or headers. Otherwise the Uri is set, the playlist binder
	 * is added when present, and headers are the request headers plus Cookie. Any failure to start
	 * shows a toast.
	 */
	private void downloadMedia(MediaEmpty me) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.putExtra("name", me.title);
		if (me.url.startsWith("data:") && me.getM3u() != null) {
			Bundle b=new Bundle();
			b.putBinder("data", me.asBinder());
			intent.putExtra("m3u8", b);
		} else {
			intent.setData(Uri.parse(me.url));
			if (me.getM3u() != null) {
				Bundle b = new Bundle();
				b.putBinder("data", me.asBinder());
				intent.putExtra("m3u8", b);
			}
			HashMap<String, String> headers;
			if (me.request != null) {
				headers = new HashMap<>(me.request);
			} else {
				headers = new HashMap<>();
			}
			if (me.cookie != null)
				headers.put("Cookie", me.cookie);
			intent.putExtra("headers", headers);
		}
		try {
			mActivity.startActivity(intent.setClass(mContext, CreateTaskActivity.class));
		} catch (Throwable e) {
			Toast.makeText(mContext, R.string.no_allow_package, Toast.LENGTH_SHORT).show();
		}
	}
}
