/*
 * Drives each page load in a WebView and filters every request it makes. onPageStarted resets the
 * per-page state: the loading flag, the visible counter, the cached element rule, mainUri and the
 * hide level from the ad-block document match. onPageCommitVisible then injects blocking and
 * viewport scripts once, and onPageFinished wraps up. Every resource passes through
 * shouldInterceptRequest, which logs it, serves local schemes and /moe_ paths, answers blocked
 * requests with substitute bodies and hands GET media to the media hooks. rule and hide are
 * guarded by the class lock and resources by its own monitor, because request interception runs
 * off the UI thread.
 */
package browser.webkit;

import adblock.AdBlockManager;
import adblock.ContentType;
import adblock.rule.Rule;
import adblock.webkit.MoeWebRequest;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Message;
import android.webkit.HttpAuthHandler;
import android.webkit.SafeBrowsingResponse;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;

import browser.empty.MediaEmpty;
import browser.utils.MimeTypes;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import javascript.ScriptManager;
import javascript.ScriptSource;

import moe.app.Promise;
import moe.browser.R;
import moe.velsania.CacheInputStream;
import moe.velsania.MediaHook;
import moe.velsania.Settings;
import moe.velsania.StaticCache;
import moe.io.LazyFileInputStream;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import utils.MLog;
import utils.Md5Utils;

public class MoeWebViewClient extends browser.webkit.WebViewClient implements MediaHook.Callback {
	/**
	 * Cached element-hiding stylesheet text; getEleRule builds it lazily and onPageStarted clears
	 * it so each page gets its own.
	 */
	private String rule;
	/**
	 * Set by onPageStarted and cleared by the first onPageFinished that follows, so later finish
	 * callbacks for the same load do nothing.
	 */
	private boolean loading;
	private Context mContext;
	/**
	 * Every logged request, newest first, because log inserts at index 0.
	 */
	private List<MoeWebRequest> resources;
	private VisualCallback visualCallback;
	private Uri mainUri;
	/**
	 * Flags from the document match, with bit 1 also set when common rules are off; the value 3
	 * skips all ad-block stylesheets and scripts.
	 */
	private int hide;
	/**
	 * Counts scheme-swap retries in onReceivedError; it is only incremented, so once above zero no
	 * later connection error is retried.
	 */
	private int redirect_count=0;
	private MoeWebViewClient.Callback mCallback;
	/**
	 * Lets onPageCommitVisible act only once per page; onPageStarted resets it to 0.
	 */
	private int visible_count=0;
	// a page's /moe_csp/ fetch goes to public hosts only, at every redirect: never to this device or its network
	private static final OkHttpClient CSP_CLIENT = new OkHttpClient.Builder().addNetworkInterceptor(chain -> {
		// Every resolved address is checked, so a host with even one local address is refused; for
		// IPv6, a first byte of fc or fd passes the 0xfe mask test and is rejected too.
		for (InetAddress address : InetAddress.getAllByName(chain.request().url().host()))
			if (address.isLoopbackAddress() || address.isSiteLocalAddress() || address.isLinkLocalAddress() || address.isAnyLocalAddress()
				|| address instanceof Inet6Address && (address.getAddress()[0] & 0xfe) == 0xfc)
				throw new IOException(chain.request().url().host() + " is not a public host");
		return chain.proceed(chain.request());
	}).build();
	
	/**
	 * callback must be non-null, since its context is read here.
	 */
	public MoeWebViewClient(Callback callback) {
		super(callback);
		mCallback = callback;
		visualCallback = new VisualCallback();
		mContext = callback.getContext();
		resources = new ArrayList<>(20);
	}
	
	/**
	 * Builds the text served as /moe_block.css: the ad-block element rules and stylesheet for
	 * mainUri at the current hide level, then the optional floating-element CSS. A failing
	 * ad-block lookup is only logged, so the result still holds the settings part.
	 */
	public String getEleRule() {
		// also called from the request interception thread, so access is synchronized
		synchronized (MoeWebViewClient.class) {
			// Reuses the text until onPageStarted clears it.
			if (rule != null)
				return rule;
			StringBuilder sb=new StringBuilder();
			try {
				if (hide != 3) {
					sb.append(AdBlockManager.getInstance(mCallback.getContext()).getBlock(mainUri, hide));
					sb.append(AdBlockManager.getInstance(mCallback.getContext()).getStyleSheet(mainUri, hide));
				}
			} catch (Exception e) {
				MLog.log(e);
			}
			sb.append(Settings.getBoolean("float_element") ?
					"*{user-select:auto!important}" +
					"[style*=\"z-index: 999999\"],[style*=\"z-index: 10000\"],[style*=\"z-index: 214748364\"]:not(moe)" +
					"{display:none!important;" +
					"z-index: -1000!important;" +
					"visibility: hidden!important;" +
					"transform: scale(0,0)!important;" +
					"width: 0px!important;" +
					"height: 0px!important;}" +
					"body{padding-top: 0px!important;padding-bottom: 0px!important}" : "")
					;
			rule = sb.toString();
			return rule;
		}
	}

	/**
	 * Locked so the interception threads read the hide value that onPageStarted last wrote.
	 */
	public int getHide() {
		synchronized (MoeWebViewClient.class) {
			return hide;
		}
	}
	/**
	 * Called both from interception threads and from shouldOverrideUrlLoading, hence the lock.
	 */
	public void log(MoeWebRequest request) {
		synchronized (resources) {
			resources.add(0, request);
		}
	}
	@Override
	public Uri getUri() {
		return mainUri;
	}
	
	public String getUrl() {
		if(mainUri != null)
			return mainUri.toString();
		return null;
	}
	
	public boolean isLoading() {
		return loading;
	}
	
	/**
	 * Returns a copy, so callers can iterate while new requests keep being logged.
	 */
	public List<MoeWebRequest> getResources() {
		synchronized (resources) {
			 return new ArrayList<>(resources);
		}
	}
	
	/**
	 * With mainUri null, the next main-frame intercept, visible commit or finish callback records
	 * the new page's URI.
	 */
	public void reload() {
		mainUri = null;
		resources.clear();
	}
    public void onPause() {

    }
	
	public void onDestory()
	{}
	
	@Override
	public void onReceivedLoginRequest(WebView view, String realm, String account, String args) {
		super.onReceivedLoginRequest(view, realm, account, args);
	}
	
	/**
	 * Media found on interception threads or by MediaHook is handed to the callback on the UI
	 * thread.
	 */
	@Override
	public void onLoad(final MediaEmpty me) {
		if (mCallback != null)
			mCallback.runAtUi(new Runnable() {

					@Override
					public void run() {
						mCallback.onLoadMedia(me);
					}
				});
	}
	
	@Override
	public void onSafeBrowsingHit(WebView view, WebResourceRequest request, int threatType, SafeBrowsingResponse callback) {
		// Always shows the interstitial, with reporting allowed.
		callback.showInterstitial(true);
	}
	
	@Override
	public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
		// Only main-frame errors are handled; subresource errors are ignored.
		if (request.isForMainFrame())
			switch (error.getErrorCode()) {
				case WebViewClient.ERROR_FAILED_SSL_HANDSHAKE:
					break;
				case WebViewClient.ERROR_CONNECT:
					if(redirect_count>0)
						break;
					redirect_count++;
					switch (request.getUrl().getScheme()) {
						case "http":
							view.loadUrl(request.getUrl().toString().replace("http", "https"));
							break;
						case "https":
							view.loadUrl(request.getUrl().toString().replace("https", "http"));
							break;
					}
					break;
				case WebViewClient.ERROR_UNKNOWN:
					break;
				// Codes not handled above are only logged, as code followed by description.
				default:
					MLog.log(String.valueOf(error.getErrorCode()) + error.getDescription());
			}
	}
	
	@Override
	public void onPageCommitVisible(final WebView view, final String url) {
		// A page can commit more than once; only the first commit after onPageStarted injects
		// scripts.
		if(visible_count!=0)
			return;
		visible_count++;
		// VisualCallback.onComplete later uses this URL to pick its scripts.
		visualCallback.url = url;
		if (mainUri == null)
				mainUri = Uri.parse(url);
		view.evaluateJavascript("moeBlockCSS&&moeBlockCSS(true);",null);
		int hide=getHide();
		if (hide != 3) {
			// Scripts are matched against the WebView's current URL, not the committed url
			// parameter.
			List<String> script=AdBlockManager.getInstance(view.getContext()).getScripts(Uri.parse(view.getUrl()), hide);
			for (String s:script) {
				view.evaluateJavascript(s, null);
			}
		}	
		JavaScriptManager.getInstance(view.getContext()).viewport((MoeWebView) view, url);
		view.evaluateJavascript("_onbody&&_onbody();",null);
	}
	
	@Override
	public void doUpdateVisitedHistory(WebView view, final String url, boolean isReload) {
		if (mCallback != null)
			mCallback.doUpdateHistory((MoeWeb)view, url, isReload);
	}
	
	@Override
	public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
		// Every certificate error cancels the load, so such pages never show.
		handler.cancel();
	}
	
	@Override
	public void onPageFinished(final WebView view, final String url) {

		// Ignores finish callbacks that come after the load already ended.
		if (!loading)
			return;
		if (mainUri == null)
			mainUri = Uri.parse(url);
		view.evaluateJavascript("_onend&&_onend();",null);
		if (isLoading())
			view.evaluateJavascript(
				"_complete();" +
				"if(window.location.href.endsWith('.user.js')||" +
				"(document.querySelector('meta[name=color-scheme]')&&document.title=='')" +
				"){" +
				"moe.installMonkey(window.location.href,document.getElementsByTagName('pre')[0].innerText);" +
				"}", null);
		loading = false;
		if (mCallback != null) {
			// Progress is forced to 100 before the finish callback.
			mCallback.onProgressChanged((MoeWeb)view, 100);
			mCallback.onPageFinished((MoeWeb)view, url);
		}
	}

	@Override
	public void onPageStarted(final WebView view, final String url, Bitmap favicon) {
		// Resets the per-page state before any script runs, so a /moe_block.css request from the
		// new page is built with the new hide value.
		loading = true;
		visible_count=0;
		rule = null;
		mainUri = Uri.parse(url);
		// The page URL is matched as a DOCUMENT request, using itself as the main URL.
		hide = AdBlockManager.getInstance(mContext).matchDocument(new MoeWebRequest(url, url, ContentType.Type.DOCUMENT));
		// common rules are switched off in the settings
		if (!Settings.getBoolean("commonRule"))
			hide |= 1;
		if(Settings.getBoolean("webpage_transparent"))
			view.evaluateJavascript(String.format("(function(){%s})();",
				JavaScriptManager.getInstance(view.getContext()).transparent()), null);
		view.evaluateJavascript(
			JavaScriptManager.getInstance(view.getContext()).getScript(), null);
		if (mCallback != null)
			mCallback.onPageStart((MoeWeb)view, url);
	}
	@Override
	public void onFormResubmission(WebView view, final Message dontResend, final Message resend) {
		// The cancel-labelled positive button sends dontResend and the OK-labelled negative button
		// sends resend; the dialog can't be cancelled, so the user has to choose.
		new AlertDialog.Builder(view.getContext(), R.style.Theme_Dialog)
			.setTitle(R.string.form)
			.setMessage(R.string.is_resend_form_data)
			.setPositiveButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (dontResend != null)
						dontResend.sendToTarget();
				}
			}).setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (resend != null)
						resend.sendToTarget();
				}
			}).setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					dialog.cancel();
				}
			}).setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
				}
			}).setCancelable(false).show();
	}
	
	/**
	 * Reads the location and title parameters and passes them to the subscribe callback; a missing
	 * parameter is passed as null.
	 */
	private void subscrible(Uri uri) {
		String abpurl=null;
		String title=null;
		if (!uri.isHierarchical()) {
			// Non-hierarchical URIs are parsed by hand: each pair is split at its first '=' and
			// its value is URL-decoded.
			for (String s:uri.getEncodedQuery().split("&")) {
				int index=s.indexOf("=");
				switch (s.substring(0, index)) {
					case "location":
						abpurl = Uri.decode(s.substring(index + 1));
						break;
					case "title":
						title = Uri.decode(s.substring(index + 1));
				}
			}
		} else {
			abpurl = uri.getQueryParameter("location");
			title = uri.getQueryParameter("title");
		}
		if (mCallback != null)
			mCallback.subscribe(abpurl, title);
	}
	
	/**
	 * Returns true to stop the WebView from navigating. The password-save hook runs for any URL
	 * containing "login", even one that is cancelled afterwards. Block mode or a hidden view
	 * cancels every navigation before the scheme is looked at.
	 */
	public  boolean shouldOverrideUrlLoading(WebView view, String url, MoeWebRequest req) {
		
		if(url.contains("login"))
			view.evaluateJavascript("moe_savePassword&&moe_savePassword();", null);
		if (mCallback.isBlockMode())
			return true;
		if(!view.isShown())
			return true;
		switch (req.getUrl().getScheme()) {
			case "moe":
				// moe URLs go on to load, and checkMoe then serves them during interception.
				break;
			case "abp":
				if (req.getUrl().getSchemeSpecificPart().startsWith("subscribe"))
					subscrible(req.getUrl());
				return true;
			case "magnet":
				mContext.startActivity(new Intent(Intent.ACTION_VIEW)
											   .setData(req.getUrl())
											   .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
				return true;
			case "blob":
				mCallback.download(url, null, null);
				return true;
			case "http":
			case "https":
				if (req.getUrl().getHost().equals("subscribe.adblockplus.org")) {
					subscrible(req.getUrl());
					return true;
				}
				// The navigation is logged with its match, and it is cancelled only when a rule
				// matched and is not a whitelist rule.
				Rule.Result result=AdBlockManager.getInstance(mContext).matches(req);
				log(req.setResult(result));
				return result != null && result.isMatch()
						 && !result.isWhite();
			default:
				// Any other scheme is offered to the callback to open externally; the navigation
				// is cancelled even when there is no callback.
				if (mCallback != null)
					mCallback.onStartActivity((MoeWeb)view, req.getUrl().toString());
				return true;
		}
		return false;
	}
	
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
		// Navigations are matched as POPUP requests, using the current page URI as their main URL.
		MoeWebRequest req = new MoeWebRequest(request, mainUri, ContentType.Type.POPUP);
		if (!shouldOverrideUrlLoading(view, req.getStringUrl(),req))
            return super.shouldOverrideUrlLoading(view, request);
		return true;
	}
	
	 private WebResourceResponse checkMoe(WebView view,Uri uri) throws Exception
	 {
		 String scheme = uri.getScheme();
		 if (scheme != null)
		 switch (scheme) {
			 case "moe":
				 switch (uri.getSchemeSpecificPart()) {
					 case "home":
						 return new WebResourceResponse("text/html", "utf-8", new ByteArrayInputStream("<html></html>".getBytes()));
					 case "home2":
						 return new WebResourceResponse("text/html", "utf-8", mContext.getAssets().open("home.html"));
				 }
					// Resolves host plus path under the app files folder and rejects anything that
					// escapes it; a missing file gets an empty text response.
					File file = resolveInside(view.getContext().getExternalFilesDir("app"), uri.getHost() + uri.getPath());
					// moe://<app> and moe://<app>/ open the app's index.html
					if (file != null && file.isDirectory())
						file = new File(file, "index.html");
					if (file == null || !file.exists())
						return new WebResourceResponse(
							"text/plain", "utf-8",
							new ByteArrayInputStream(new byte[0]));
					return new WebResourceResponse(
						MimeTypes.getTypeFromPath(file.getName()), "utf-8",
						new LazyFileInputStream(file));
			 case "file":
				 // the app's own pages (file:///android_asset/...) are served from the assets below
				 if (uri.getPath().startsWith("/android_asset/"))
					 break;
				 // Any readable local file is served; otherwise the path is returned as text
				 // together with an error message.
				 File f = new File(Uri.decode(uri.getPath()));
				 if(f.isFile() && f.canRead())
				 	return new WebResourceResponse(
				 		MimeTypes.getTypeFromPath(uri.getPath()), "utf-8",
				 		new LazyFileInputStream(f));
				 return new WebResourceResponse(
				 	"text/plain", "utf-8",
				 	new ByteArrayInputStream((uri.getPath() + "文件无法打开").getBytes()));
			 case "http":
			 case "https":
				 break;
			default:
				return new WebResourceResponse("text/plain", "utf-8", new ByteArrayInputStream(new byte[0]));
		}
		 String path=uri.getPath();
		 if (path != null) {
			 if(path.startsWith("/android_asset/"))
			 {
				 try {
				 	 // substring(15) removes "/android_asset/", e.g. "/android_asset/home.css"
				 	 // opens asset "home.css". A missing asset becomes an empty 200 response.
				 	 return new WebResourceResponse(MimeTypes.getTypeFromPath(path), "utf-8", 200, "OK",	AdBlockManager.HEADERS,	mContext.getAssets().open(path.substring(15))); 
				 }catch (FileNotFoundException e){
					 return new WebResourceResponse(MimeTypes.getTypeFromPath(path), "utf-8", 200, "OK",	AdBlockManager.HEADERS, AdBlockManager.EMPTY);
				 }
			 	
			 }
			// Handled on any host; startsWith(…, 5) tests the text after "/moe_".
			if (path.startsWith("/moe_")) {
				if (path.startsWith("script/", 5)) {
					String name = uri.getLastPathSegment();
					// Only a bare file name is served from the script folder; anything else gets
					// an empty script.
					if (!isPlainFileName(name))
						return new WebResourceResponse("text/javascript", "utf-8", 200, "OK",
													   AdBlockManager.HEADERS, AdBlockManager.EMPTY);
					return new WebResourceResponse("text/javascript", "utf-8", 200, "OK",
												   AdBlockManager.HEADERS,
												   new LazyFileInputStream(new File(ScriptManager
																					.getInstance(mContext)
																					.getPath(),
																					   name)));
				} else if (path.startsWith("block.css", 5)) {
					return new WebResourceResponse("text/css", "utf-8", 200, "OK",
												   AdBlockManager.HEADERS,
												   new ByteArrayInputStream(getEleRule().getBytes()));
				} else if (path.startsWith("csp/", 5)) {
					String cacheName = Md5Utils.md5(path.substring(9));
					File cache = new File(mContext
										  .getExternalCacheDir(), cacheName);
					if (cache.exists()) {
						return new WebResourceResponse("text/plain", "utf-8", 200, "OK",
													   AdBlockManager.HEADERS,
													   new LazyFileInputStream(cache));
					}
					Request.Builder rb = new Request.Builder();
					rb.url(Uri.decode(path.substring(9)));
					// A refused host or a network error throws here and ends up in the outer
					// catch, so the WebView then fetches the request itself.
					Response response=CSP_CLIENT.newCall(rb.build()).execute();
					// CacheInputStream is given the target file and the expected length, so the
					// body reaches the page and the cache file as it is read.
					return new WebResourceResponse("text/plain", "utf-8", 200, "OK",
												   AdBlockManager.HEADERS,
												   new CacheInputStream(response.body()
																		.byteStream(), cache,
																		response.body()
																		.contentLength()));
				}
			}
		}
		return null;
	 }
	/**
	 * Compares canonical paths, so ".." segments and symbolic links are resolved before the check;
	 * the added separator stops a sibling such as base "app" matching "app2". A null base returns
	 * the plain relative file without any check.
	 */
	private static File resolveInside(File base, String child) throws IOException {
		File file = new File(base, child);
		if (base == null)
			return file;
		String basePath = base.getCanonicalPath();
		String filePath = file.getCanonicalPath();
		if (!filePath.equals(basePath) && !filePath.startsWith(basePath + File.separator))
			return null;
		return file;
	}

	/**
	 * Accepts only one name with no separators and no dot entries, so it resolves directly inside
	 * the script folder.
	 */
	private static boolean isPlainFileName(String name) {
		return name != null && !name.isEmpty() && !name.equals(".") && !name.equals("..")
			&& name.indexOf('/') < 0 && name.indexOf('\\') < 0;
	}

	/**
	 * Every request is logged first, then local responses are tried, then ad-block rules. A
	 * blocked request gets the rule's own data, else its redirect resource, else an HTML block
	 * page for the main frame. With data the status is 200; with none it is 500 with no body.
	 */
	private WebResourceResponse shouldInterceptRequest(final WebView view, String url, Uri uri, MoeWebRequest request) throws Exception {
		log(request);
		WebResourceResponse resp = checkMoe(view, uri);
		if(resp!=null)
			return resp;
		Rule.Result result=AdBlockManager.getInstance(mContext).matches(request);
		request.setResult(result);
		if (result != null && result.isMatch() && !result.isWhite()) {
			byte[] data= result.getData();
			if (data == null)
				data = AdBlockManager.getInstance(mContext).getData(result.getRedirect());
			if (data == null && request.isForMainFrame())
				data = result.toHtml().getBytes();
			WebResourceResponse blockedResponse=new WebResourceResponse(
				request.getContentType(), "utf-8", data != null?new ByteArrayInputStream(data):null);
			blockedResponse.setResponseHeaders(AdBlockManager.HEADERS);
			if (data != null)
				blockedResponse.setStatusCodeAndReasonPhrase(200, "OK");
			else blockedResponse.setStatusCodeAndReasonPhrase(500, "Internal Server Error");
			return blockedResponse;
		}
		// Only GET requests go on to media detection or the static cache.
		if(!"GET".equals(request.getMethod()))
			return null;

		MediaEmpty me = null;
		// Subtitle files for subresources are reported as media and then loaded normally.
		boolean isvtt=(!request.isForMainFrame() &&
					   (url.endsWith(".vtt") || url.endsWith(".vtt2")));
		if (isvtt) {
			me = new MediaEmpty(url);
			me.type = "text/vtt";
			me.title = "vtt";
			me.request = request.getRequestHeaders();
			onLoad(me);
			return null;
		}
		if (!isvtt)
			MediaParse.parse(null, this::onLoad, request);
		if (me != null)
			request.setType(ContentType.Type.MEDIA);
		else if (request.getType() == ContentType.Type.XHR &&
				 !request.getStringUrl().endsWith(".mp4"))
			me = MediaCheck.check(request);
		if (me != null) {
			onLoad(me);
			if (me.url.equals(request.getStringUrl()))
				return MediaHook.hook(request, me, this);
				}
		else if (Settings.getBoolean(null, "static_cache", false))
			return StaticCache.getDefault(mContext).interceptRequest(request);
		return null;
	}
	
	@Override
	public WebResourceResponse shouldInterceptRequest(final WebView view, WebResourceRequest req) {			

		// The first main-frame request records mainUri and shows progress 10 before any page
		// callback fires.
		if (req.isForMainFrame()) {
			if (mainUri == null)
				mainUri = req.getUrl();
			Promise.post(new Runnable() {
				@Override
				public void run() {
					mCallback.onProgressChanged((MoeWeb)view, 10);
				}
			});
				}
		// The request type comes from the callback, based on the URL.
		MoeWebRequest request = new MoeWebRequest(req, mainUri, mCallback.getType(req.getUrl().toString()));
		try {
			return shouldInterceptRequest(view, request.getUrl().toString(), request.getUrl(), request);
		} catch (Exception e) {
			// only this request fails: the WebView loads it itself
			MLog.log(e);
			return null;
		}
	}

	@Override
	public void onReceivedHttpAuthRequest(final WebView view, final HttpAuthHandler handler, String host, final String realm) {
		// The dialog is built on the view's thread; the trimmed name and password go to the
		// handler, and cancelling the dialog cancels the auth request.
		view.post(new Runnable() {
				@Override
				public void run() {
					LinearLayout ll = new LinearLayout(view.getContext());
					ll.setOrientation(LinearLayout.VERTICAL);
					EditText name = new EditText(view.getContext());
					EditText pw = new EditText(view.getContext());
					ll.addView(name);
					ll.addView(pw);
					name.setHint("用户名");
					pw.setHint("密码");
					name.setSingleLine();
					pw.setSingleLine();
					new AlertDialog.Builder(view.getContext())
						.setTitle(realm).setView(ll)
						.setPositiveButton("登录", new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								handler.proceed(name.getText().toString().trim(), pw.getText().toString().trim());
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								handler.cancel();
							}
						})
						.show();
				}
			});

	}

	/**
	 * Host hooks: getContext is used by the constructor, runAtUi by onLoad, and isBlockMode and
	 * getType by navigation and interception.
	 */
	public interface Callback extends WebViewClient.Callback
	{
		public String getTitle();
		public void onStartActivity(MoeWeb view, String url);
		public void onPageFinished(MoeWeb view, String url);
		public void addonScript(MoeWeb view, String url, ScriptSource source);
		public void onPageStart(MoeWeb view, String url);
		public void doUpdateHistory(MoeWeb view, String url, boolean isReload);
		public void onProgressChanged(MoeWeb view, int progress);
		public Context getContext();
		public boolean isHome(String url);
		public void onLoadMedia(MediaEmpty me);
		public boolean isBlockMode();
		public void runAtUi(Runnable r);
		public void evaluateJavascript(String doc);
		public ContentType.Type getType(String url);
		public void download(String url, String fileName, String headersJson);
		public void subscribe(String location, String title);
		public void onVisual();
	}
	class ProgressStartRunnable implements Runnable {
		private final WebView view;
		private final MoeWebRequest request;

		@Override
		public void run() {
			// Progress is reported only while a load is running.
			if (isLoading())
				mCallback.onProgressChanged((MoeWeb) view, 10);
		}
		ProgressStartRunnable(WebView view,MoeWebRequest request) {
			this.view
				 = view;
			this.request
				= request;
		}
	}
	class LoadMediaRunnable implements Runnable {
		private final MediaEmpty me;

		@Override
		public void run() {
			mCallback.onLoadMedia(me);
		}
		LoadMediaRunnable(MediaEmpty me) {
			this.me = me;
		}
	}
	class VisualCallback extends WebView.VisualStateCallback {
		String url = null;
		/**
		 * Notifies the host, then evaluates the JavaScriptManager scripts and the ScriptManager
		 * runtime scripts (level 2) for the URL recorded at commit, then logs the end and queues
		 * _onIdle for idle time.
		 */
		public void onComplete(long requestId) {
			MoeWebViewClient.Callback call=mCallback;
			if (call!=null) {
				call.onVisual();
				for (String s:JavaScriptManager.getInstance(mContext).getScripts(url, false)) {
					call.evaluateJavascript(s);
				}
				for (String str:ScriptManager.getInstance(mContext).getRuntime(url, 2)) {
					call.evaluateJavascript(str);
				}
				call.evaluateJavascript("moe.log('[end]');requestIdleCallback(_onIdle);");
			}
		}
	}
}
