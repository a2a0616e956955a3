/*
 * Sorts a request into one of the Type values that filter options such as "$script" or "$~image"
 * name. Each type gets its own bit, so the set of types a rule allows fits in one int. parse
 * decides from the request itself: first the frame and the action type, then the Accept header,
 * then the extension of the path.
 */
package adblock;

import adblock.webkit.MoeWebRequest;

import android.net.Uri;

/**
 * The kind of a request, as filter options name it.
 */
public class ContentType {
	public enum Type {
		EMPTY, DOCUMENT, SUBDOCUMENT, SCRIPT, STYLESHEET, IMAGE, FONT, OBJECT, MEDIA, OTHER,
		XHR, PING, POPUP, WEBSOCKET, SERVICEWORKER, WEBRTC;

		/**
		 * One bit a type; EMPTY has none.
		 */
		public int getBitMask() {
			// DOCUMENT, ordinal 1, gets 1 << 0 = 1, and WEBRTC, ordinal 15, gets 1 << 14, so all
			// fifteen types fit in an int.
			return this == EMPTY ? 0 : 1 << (ordinal() - 1);
		}

		/**
		 * The type a filter option names, with or without its leading '~'.
		 */
		public static Type getType(String option) {
			// '~' is stripped, so a negated option names the same type. Names not listed give
			// EMPTY, whose mask is 0; "subdocument" is one of them, and Suffix maps it to FRAME.
			switch (option.startsWith("~") ? option.substring(1) : option) {
				case "script":
					return SCRIPT;
				case "css":
				case "stylesheet":
					return STYLESHEET;
				case "image":
					return IMAGE;
				case "object":
					return OBJECT;
				case "document":
				case "doc":
					return DOCUMENT;
				case "font":
					return FONT;
				case "media":
					return MEDIA;
				case "other":
					return OTHER;
				case "popup":
					return POPUP;
				case "webrtc":
					return WEBRTC;
				case "sw":
				case "serviceworker":
					return SERVICEWORKER;
				case "ping":
					return PING;
				case "xmlhttprequest":
				case "xhr":
					return XHR;
				case "websocket":
				case "ws":
					return WEBSOCKET;
				default:
					return EMPTY;
			}
		}

		public static boolean checkType(Type type, Type kind) {
			// Masks here are single bits, so this amounts to equality, except that EMPTY matches
			// nothing, not even itself.
			return (type.getBitMask() & kind.getBitMask()) != 0;
		}
	}

	/**
	 * A page's own document, an XHR the page announced, else the type its Accept header or its
	 * file extension tells.
	 */
	public static Type parse(MoeWebRequest request) {
		if (request.isForMainFrame() || request.getActionType() == Type.DOCUMENT) {
			return Type.DOCUMENT;
		}
		if (request.getActionType() == Type.XHR) {
			return Type.XHR;
		}
		// Accept is checked only by its start, so "text/html,application/xhtml+xml" gives
		// SUBDOCUMENT; other values go on to the extension.
		String accept = request.get("Accept");
		if (accept != null) {
			if (accept.startsWith("text/html")) {
				return Type.SUBDOCUMENT;
			} else if (accept.startsWith("text/css")) {
				return Type.STYLESHEET;
			} else if (accept.startsWith("image/")) {
				return Type.IMAGE;
			}
		}
		Uri url = request.getUrl();
		// The path excludes the query and is lowercased, so "/static/app.min.JS?v=1" gives "js",
		// which is SCRIPT. With no dot, lastIndexOf gives -1 and the whole path is compared;
		// "/a.b/c" gives "b/c", which is OTHER.
		String path = url.getPath() == null ? "" : url.getPath().toLowerCase();
		switch (path.substring(path.lastIndexOf('.') + 1)) {
			case "js":
				return Type.SCRIPT;
			case "css":
				return Type.STYLESHEET;
			case "png":
			case "jpg":
			case "jpeg":
			case "gif":
			case "webp":
			case "svg":
			case "ico":
				return Type.IMAGE;
			case "woff":
			case "woff2":
			case "ttf":
			case "otf":
				return Type.FONT;
			case "mp4":
			case "webm":
			case "mp3":
			case "m3u8":
			case "ts":
				return Type.MEDIA;
			case "html":
			case "htm":
				return Type.SUBDOCUMENT;
			default:
				return Type.OTHER;
		}
	}
}
