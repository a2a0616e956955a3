/*
 * Holds one shared instance that caches the snippet rows of the content provider and picks them by
 * page host; the rest is fixed page JavaScript. scripts() fills the cache on first use and
 * refresh() replaces it whole, both under the instance lock, so a reader gets the old list or the
 * new one, never a mix. getScripts hands out the matching snippets, getScript, transparent and
 * viewport supply fixed scripts, and destory drops both the cache and the instance so the next
 * getInstance starts fresh.
 */
package browser.webkit;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import browser.empty.JavaScriptEmpty;

import java.util.ArrayList;
import java.util.List;

import moe.app.Promise;

import provider.DataStore;

/**
 * The JavaScript snippets of DataStore.JavaScript, kept in memory and handed out per host, and the
 * page scripts MoeWebViewClient injects itself.
 *
 * A snippet's area lists the hosts it runs on, separated by commas, semicolons or blanks. "*" or an
 * empty area means every host; "example.com" (or "*.example.com") also covers its subdomains.
 */
public class JavaScriptManager {
	/**
	 * Created by getInstance under the class lock and cleared by destory.
	 */
	private static JavaScriptManager sInstance;

	/**
	 * Run at every page start: the functions MoeWebViewClient and MoeWebView call in the page, and
	 * the start of the snippets and userscripts.
	 */
	private static final String PAGE_SCRIPT =
		"(function(){" +
		// the element-hiding style sheet that MoeWebViewClient serves at /moe_block.css
		"window.moeBlockCSS=function(on){" +
			"var l=document.getElementById('moe_block_css');" +
			"if(on){if(!l){l=document.createElement('link');l.id='moe_block_css';l.rel='stylesheet';l.href='/moe_block.css';" +
			"(document.head||document.documentElement).appendChild(l);}}" +
			"else if(l){l.remove();}" +
		"};" +
		// userscript stages: 0 start, 1 body, 2 end, 3 idle
		"window._onbody=function(){moe.onVisible();moe.execRuntime(location.href,1);};" +
		"window._onend=function(){moe.execRuntime(location.href,2);};" +
		"window._complete=function(){moe.onEnd();requestIdleCallback(_onIdle);};" +
		"window._onIdle=function(){moe.execRuntime(location.href,3);};" +
		// a blob: download goes to the app as a data: URL
		"window.downloadBlob=function(url,name){" +
			"fetch(url).then(function(r){return r.blob();}).then(function(b){" +
			"var f=new FileReader();f.onload=function(){moe.save(f.result,name,0);};f.readAsDataURL(b);});" +
		"};" +
		"window.moe_savePassword=function(){" +
			"var ps=document.querySelectorAll('input[type=password]');" +
			"for(var i=0;i<ps.length;i++){" +
				"if(!ps[i].value)continue;" +
				"var user=null,all=ps[i].form?ps[i].form.querySelectorAll('input'):document.querySelectorAll('input');" +
				"for(var j=0;j<all.length&&all[j]!=ps[i];j++){if(/^(text|email|tel)$/.test(all[j].type)&&all[j].value)user=all[j].value;}" +
				"if(user){moe.savePassword(location.href,user,ps[i].value);return;}" +
			"}" +
		"};" +
		// a fullscreen video becomes window.moe_video and is described to MoeWebFramework
		"document.addEventListener('fullscreenchange',function(){" +
			"var e=document.fullscreenElement;if(!e)return;" +
			"var v=e.tagName=='VIDEO'?e:e.querySelector('video');" +
			"window.moe_video=v;" +
			"moe.requestFullscreen(JSON.stringify(v?{video:true,playbackRate:v.playbackRate,duration:v.duration||0," +
			"videoWidth:v.videoWidth,videoHeight:v.videoHeight}:{video:false}));" +
		"});" +
		"moe.onStart(location.host);" +
		"moe.execRuntime(location.href,0);" +
		"})();";

	/**
	 * When the root element does not exist yet, the style waits for DOMContentLoaded. The
	 * !important flag wins over the page's own background rules.
	 */
	private static final String TRANSPARENT_SCRIPT =
		"var s=document.createElement('style');" +
		"s.textContent='html,body{background:transparent!important}';" +
		"if(document.documentElement)document.documentElement.appendChild(s);" +
		"else document.addEventListener('DOMContentLoaded',function(){document.documentElement.appendChild(s);});";

	/**
	 * Desktop mode: the page's mobile viewport gives way to a desktop width.
	 */
	private static final String DESKTOP_VIEWPORT_SCRIPT =
		"(function(){var m=document.querySelector('meta[name=viewport]');" +
		"if(m)m.setAttribute('content','width=1024');})();";

	private final Context mContext;
	/**
	 * Null until the first read, replaced by refresh and reset by destory. It is touched only
	 * under the instance lock.
	 */
	private List<JavaScriptEmpty> scripts;

	private JavaScriptManager(Context context) {
		// The application context is kept because the singleton outlives the activity that first
		// asks for it.
		mContext = context.getApplicationContext();
	}

	public static synchronized JavaScriptManager getInstance(Context context) {
		if (sInstance == null)
			sInstance = new JavaScriptManager(context);
		return sInstance;
	}

	private List<JavaScriptEmpty> load() {
		List<JavaScriptEmpty> list = new ArrayList<>();
		Cursor cursor = mContext.getContentResolver().query(DataStore.JavaScript.CONTENT_URI,
			new String[]{DataStore.JavaScript._ID, DataStore.JavaScript.NAME, DataStore.JavaScript.AREA, DataStore.JavaScript.JS, DataStore.JavaScript.SCRIPT_ID},
			null, null, null);
		// A null cursor yields an empty list, not an exception.
		if (cursor != null) {
			try {
				while (cursor.moveToNext()) {
					// The column indexes follow the projection: id, name, area, js, script id.
					list.add(new JavaScriptEmpty(cursor.getLong(0), cursor.getString(1), cursor.getString(2), cursor.getString(3), cursor.getString(4)));
				}
			} finally {
				cursor.close();
			}
		}
		return list;
	}

	/**
	 * The first caller pays for the database read. The lock stops two first callers from both
	 * loading.
	 */
	private synchronized List<JavaScriptEmpty> scripts() {
		if (scripts == null)
			scripts = load();
		return scripts;
	}

	/**
	 * Reads the snippets again in the background, then runs done (if any) on the main thread.
	 */
	public void refresh(final Runnable done) {
		Promise.async(new Runnable() {
				@Override
				public void run() {
					// The query runs outside the lock, so readers are not held up during it; only
					// the swap of the reference is locked.
					List<JavaScriptEmpty> list = load();
					synchronized (JavaScriptManager.this) {
						scripts = list;
					}
					if (done != null)
						Promise.post(done);
				}
			});
	}

	public List<JavaScriptEmpty> getAllScript() {
		// A copy, so callers can change it without touching the cache.
		return new ArrayList<>(scripts());
	}

	/**
	 * The snippets for a page, each wrapped in a function. isHost tells whether urlOrHost is
	 * already a host (as location.host, a port allowed) or a whole URL.
	 */
	public List<String> getScripts(String urlOrHost, boolean isHost) {
		List<String> list = new ArrayList<>();
		// A URL is cut down to its host. A URL without one, such as about:blank, gives an empty
		// list.
		String host = isHost ? urlOrHost : (urlOrHost == null ? null : Uri.parse(urlOrHost).getHost());
		if (host == null || host.isEmpty())
			return list;
		// The port is dropped before matching, so "example.com:8080" is matched as "example.com".
		int colon = host.indexOf(':');
		if (colon != -1)
			host = host.substring(0, colon);
		for (JavaScriptEmpty js : scripts()) {
			// Snippets with no script text are skipped. Each snippet runs in its own function, so
			// its variables and a top-level return stay inside it.
			if (js.getScript() != null && matches(js.area, host))
				list.add("(function(){\n" + js.getScript() + "\n})();");
		}
		return list;
	}

	private static boolean matches(String area, String host) {
		// Trimming first makes a blank area count as every host too.
		if (area == null || area.trim().isEmpty())
			return true;
		for (String pattern : area.trim().split("[,;\\s]+")) {
			if (pattern.equals("*"))
				return true;
			// With the "*." or "." prefix removed, "*.example.com", ".example.com" and
			// "example.com" match the same hosts.
			if (pattern.startsWith("*."))
				pattern = pattern.substring(2);
			else if (pattern.startsWith("."))
				pattern = pattern.substring(1);
			if (host.equalsIgnoreCase(pattern) || host.toLowerCase().endsWith("." + pattern.toLowerCase()))
				return true;
		}
		return false;
	}

	/**
	 * Fits the page's viewport to the view: in desktop mode the page is laid out at a desktop width.
	 */
	public void viewport(MoeWebView view, String url) {
		// Only http and https pages are changed; about:, data: and file: pages are left alone.
		if (url == null || !(url.startsWith("http:") || url.startsWith("https:")))
			return;
		// Outside desktop mode nothing runs, and the page keeps its own viewport.
		if (view.isDesktopMode())
			view.evaluateJavascript(DESKTOP_VIEWPORT_SCRIPT, null);
	}

	/**
	 * The body of a function that makes the page's background transparent.
	 */
	public String transparent() {
		return TRANSPARENT_SCRIPT;
	}

	/**
	 * The script MoeWebViewClient runs at every page start.
	 */
	public String getScript() {
		return PAGE_SCRIPT;
	}

	/**
	 * Drops the loaded snippets and the instance.
	 */
	public synchronized void destory() {
		// The next read would query the table again. The instance is forgotten under the class
		// lock that getInstance also takes.
		scripts = null;
		synchronized (JavaScriptManager.class) {
			sInstance = null;
		}
	}
}
