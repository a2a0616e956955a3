/*
 * Wraps a WebView resource request, or a bare URL built from strings, for ad-block matching. It
 * caches the URL, host characters, port, headers and parsed content type the first time each is
 * asked for. The constructors work out two flags against the main page: fromMain from the Referer
 * header's host, and isFirstParty from the request host's root host. A caller can attach the
 * matching Rule.Result with setResult and read it back later. The WebResourceRequest methods
 * return fixed defaults when there is no underlying request.
 */
package adblock.webkit;

import adblock.AdblockUtils;
import adblock.ContentType;
import adblock.rule.Rule;

import android.net.Uri;
import android.text.TextUtils;
import android.webkit.WebResourceRequest;

import java.util.HashMap;
import java.util.Map;

import utils.HostUtils;

public class MoeWebRequest implements WebResourceRequest {
	WebResourceRequest req = null;
	Map<String, String> headers;
	ContentType.Type type = null;
	ContentType.Type actionType = null;
	char[] host;
	String stringUrl;
	Uri url;
	String mainHost;
	private boolean fromMain;
	private boolean isFirstParty;
	/**
	 * -2 means the port has not been computed yet, and -1 is the value kept when there is no URL.
	 */
	int port = -2;
	private Rule.Result result;

	public MoeWebRequest(WebResourceRequest req, Uri mainUrl,
			ContentType.Type actionType) {
		this.req = req;
		this.actionType = actionType;
		if (mainUrl != null) {
			setMainHost(mainUrl.getHost());
		}
		String ref = get("Referer");
		// fromMain is true for main-frame requests, for requests without a Referer, or when no
		// main URL is known; otherwise the Referer host must equal the main host exactly.
		if (ref != null && !req.isForMainFrame()) {
			fromMain = mainUrl == null
					|| TextUtils.equals(Uri.parse(ref).getHost(),
							this.mainHost);
		} else {
			fromMain = true;
		}
	}

	public MoeWebRequest(String mainUrl, String url,
			ContentType.Type actionType) {
		// url is set before setMainHost because the first-party check reads getUrl(), which would
		// otherwise fall through to the null req.
		this.stringUrl = url;
		this.url = Uri.parse(stringUrl);
		setMainHost(Uri.parse(mainUrl).getHost());
		this.actionType = actionType;
		fromMain = true;

	}

	public MoeWebRequest setUrl(Uri url) {
		this.url = url;
		return this;

	}

	public MoeWebRequest(WebResourceRequest req, Uri mainHost) {
		this(req, mainHost, null);
	}

	public void setType(ContentType.Type type) {
		this.type = type;

	}

	public boolean isFromMain() {
		return this.fromMain;

	}

	public int getPort() {
		if (this.port == -2) {
			this.port = -1;
			Uri url = getUrl();
			if (url != null) {
				this.port = url.getPort();
			}
		}
		return this.port;
	}

	public MoeWebRequest setResult(Rule.Result res) {
		this.result = res;
		return this;
	}

	public Rule.Result getResult() {
		return result;
	}

	public void setMainHost(String host) {
		this.mainHost = host;
		// first-party check
		this.isFirstParty = this.mainHost == null
				|| AdblockUtils.hostEndsWith(this.mainHost,
						HostUtils.getRootHost(getUrl().getHost()));

	}

	public boolean isFirstParty() {

		return this.isFirstParty;

	}

	public String getStringType() {
		return getType().name();
	}

	@Override
	public Uri getUrl() {
		if (url == null) {
			url = req.getUrl();
		}
		return url;

	}

	public String getStringUrl() {
		if (stringUrl == null) {
			stringUrl = getUrl().toString();
		}
		return stringUrl;
	}

	public String getMainHost() {
		if (this.mainHost != null) {
			return this.mainHost;
		}
		// With no known main host, the request's own host is returned.
		return getUrl().getHost();
	}

	public char[] getHost() {
		if (host == null) {
			try {
				// A null URL or host throws here and the exception is swallowed, leaving host null
				// so the next call tries again.
				host = getUrl().getHost().toCharArray();
			} catch (NullPointerException npe) {
			}
		}
		return host;

	}

	@Override
	public boolean isForMainFrame() {
		return req != null && req.isForMainFrame();
	}

	@Override
	public boolean isRedirect() {
		return req != null && req.isRedirect();
	}

	@Override
	public boolean hasGesture() {
		return req != null && req.hasGesture();
	}

	@Override
	public String getMethod() {
		return (req == null ? "GET" : req.getMethod());
	}

	@Override
	public Map<String, String> getRequestHeaders() {
		if (headers == null) {
			// The first map obtained is cached; an empty HashMap is made when there is no request
			// or it has no headers, so put always has a map to write to.
			headers = (req == null || req.getRequestHeaders() == null) ? new HashMap<String, String>()
					: req.getRequestHeaders();
		}
		return headers;

	}

	public void put(String k, String v) {
		this.getRequestHeaders().put(k, v);
	}

	public String get(String k) {
		return this.getRequestHeaders().get(k);
	}

	public ContentType.Type getType() {
		if (type == null) {
			type = ContentType.parse(this);
		}
		return type;
	}

	public ContentType.Type getActionType() {
		// EMPTY replaces a null action type so callers need no null check.
		return actionType == null ? ContentType.Type.EMPTY : actionType;
	}

	public String getContentType() {
		// Main-frame requests are always reported as HTML; other requests map from the parsed
		// type, and any type not matched falls to application/octet-stream.
		if (isForMainFrame()) {
			return "text/html";
		} else {
			ContentType.Type t = getType();
			if (ContentType.Type.checkType(t, ContentType.Type.DOCUMENT)) {
				return "text/html";
			} else if (ContentType.Type.checkType(t,
					ContentType.Type.SUBDOCUMENT)) {
				return "text/html";
			} else if (ContentType.Type.checkType(t,
					ContentType.Type.SCRIPT)) {
				return "text/javascript";
			} else if (ContentType.Type.checkType(t,
					ContentType.Type.STYLESHEET)) {
				return "text/css";
			} else if (ContentType.Type.checkType(t,
					ContentType.Type.IMAGE)) {
				return "image/jpeg";
			} else if (ContentType.Type.checkType(t,
					ContentType.Type.MEDIA)) {
				return "video/mp4";
			}

		}
		return "application/octet-stream";

	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(getUrl().toString());
		sb.append("\n");
		sb.append(getStringType());
		sb.append("\n").append("主页面:").append(isForMainFrame());
		return sb.toString();
	}

}
