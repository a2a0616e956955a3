/*
 * Recognises media requests by the suffix of the URL path and builds a MediaEmpty that carries
 * what a player needs to fetch the same media again: type, request headers and cookies.
 */
package browser.webkit;

import adblock.webkit.MoeWebRequest;

import android.webkit.CookieManager;
import android.webkit.MimeTypeMap;

import browser.empty.MediaEmpty;
import browser.utils.MimeTypes;

import java.util.Map;

/**
 * Tells whether a script's request (XHR or fetch) fetches media, such as an HLS player loading its
 * playlist, by the URL's extension.
 */
public class MediaCheck {

	/**
	 * The media the request loads, or null. Its title is the extension, which MoeWebView prefixes
	 * with the page title.
	 */
	public static MediaEmpty check(MoeWebRequest request) {
		String url = request.getStringUrl();
		// the path only, so a host like "mp4.example.com" does not count
		int pathStart = url.indexOf("/", 10);
		String suffix = MimeTypes.getMediaSuffix(url.substring(pathStart == -1 ? 0 : pathStart));
		if (suffix == null)
			return null;
		MediaEmpty me = new MediaEmpty(url);
		// Any suffix starting with "m3u" is typed as an HLS playlist, since a lookup by extension
		// may not know it.
		if (suffix.startsWith("m3u"))
			me.type = "application/x-mpegurl";
		else
			me.type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(suffix);
		// When the type is unknown, the media is treated as MP4.
		if (me.type == null)
			me.type = "video/mp4";
		me.title = suffix;
		Map<String, String> headers = request.getRequestHeaders();
		me.request = headers;
		me.referer = headers.get("Referer");
		me.origin = headers.get("Origin");
		me.userAgent = headers.get("User-Agent");
		// The cookies come from the WebView's store, not from the request headers, so the player
		// sends what the page has.
		me.cookie = CookieManager.getInstance().getCookie(url);
		return me;
	}
}
