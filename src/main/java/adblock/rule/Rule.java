/*
 * Base of every network rule. Its defaults mean no match, not important, no hiding exception and
 * filed under no host, and subclasses override what they check. getBlock keeps the filter text for
 * toString and the blocked-page view, and sets the exception flag. Result carries a request's
 * outcome back to AdBlockManager, with replacement bytes or a redirect set through chained calls.
 */
package adblock.rule;

import adblock.webkit.MoeWebRequest;

import android.text.TextUtils;

/**
 * A filter rule. This base class reads the URL pattern of a filter, where a leading "@@" makes the
 * rule an exception; its subclasses decide whether a request matches.
 */
public class Rule {
	private boolean white;
	private String text = "";

	/**
	 * The rule for a filter's URL pattern, or null when the pattern puts no condition on the URL.
	 */
	public Rule getBlock(char[] pattern) {
		// text keeps the whole filter, "@@" included, so Result.getRule and toHtml show it as it
		// was written.
		text = new String(pattern);
		String p = text;
		if (p.startsWith("@@")) {
			white = true;
			p = p.substring(2);
		}
		// "||a.com^" gives a UrlPattern for it, while "*" or an empty pattern give null.
		return p.isEmpty() || p.equals("*") ? null : new UrlPattern(p);
	}

	public boolean matches(String url, char[] host) {
		return false;
	}

	public Result matches(MoeWebRequest request) {
		return null;
	}

	/**
	 * The hash under which a rule table files this rule; 0 when no host narrows it down.
	 */
	public int getChain() {
		// 0 stands for the generic slot, the one that every request is checked against.
		return 0;
	}

	public boolean isWhite() {
		return white;
	}

	public boolean isghide() {
		return false;
	}

	public boolean isehide() {
		return false;
	}

	public boolean isshide() {
		return false;
	}

	public boolean isImportant() {
		return false;
	}

	public Rule getUrlBlock() {
		// Gives this rule itself unless a subclass overrides it.
		return this;
	}

	@Override
	public String toString() {
		return text;
	}

	/**
	 * What a rule made of a request: whether it matched, and what to answer instead.
	 */
	public static class Result {
		private final String url;
		private final Rule rule;
		private final boolean match;
		private byte[] data;
		private String redirect;

		/**
		 * match can be false, so a Result is not by itself a sign that the request matched.
		 */
		public Result(String url, Rule rule, boolean match) {
			this.url = url;
			this.rule = rule;
			this.match = match;
		}

		public Result setData(byte[] data) {
			// Returns this so it can be chained, as in new Result(url, rule, true).setData(bytes).
			this.data = data;
			return this;
		}

		public Result setRedirect(String redirect) {
			this.redirect = redirect;
			return this;
		}

		public boolean isMatch() {
			return match;
		}

		public boolean isWhite() {
			return rule.isWhite();
		}

		public byte[] getData() {
			return data;
		}

		public String getRedirect() {
			return redirect;
		}

		public CharSequence getRule() {
			return rule.toString();
		}

		public String getUrl() {
			return url;
		}

		/**
		 * The page shown in place of a blocked page.
		 */
		public String toHtml() {
			// Both parts are HTML-escaped, so '<' or '&' in the URL or the rule show as text.
			return "<html><body><p>" + TextUtils.htmlEncode(url) + "</p><p>" + TextUtils.htmlEncode(rule.toString()) + "</p></body></html>";
		}

		@Override
		public String toString() {
			return rule + "\n" + url;
		}
	}
}
