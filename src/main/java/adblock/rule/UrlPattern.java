/*
 * Compiles one URL pattern either into a case-insensitive regex or into literal pieces with anchor
 * flags, and matches request URLs against it. For a "||" pattern that begins with a whole host,
 * the constructor also works out the host hash that getChain returns, so AdBlockManager can file
 * the rule under that host. matches walks the pieces from left to right through matchFrom; for
 * "||" it retries from each label start inside the host.
 */
package adblock.rule;

import adblock.AdblockUtils;
import adblock.text.CharString;
import adblock.util.CharArrays;

import java.util.regex.Pattern;

/**
 * A filter's URL pattern: "/regex/", or text where '*' stands for any chars, '^' for a separator
 * or the end, '|' at either end anchors it to that end of the address and "||" to the start of
 * the host or of one of its domains. Matching ignores case.
 */
class UrlPattern extends Rule {
	private Pattern regex;
	private boolean hostAnchor, startAnchor, endAnchor;
	private String[] parts;
	private int chain;

	UrlPattern(String pattern) {
		// At least three characters are needed, so "/" and "//" stay plain text.
		if (pattern.length() > 2 && pattern.startsWith("/") && pattern.endsWith("/")) {
			regex = Pattern.compile(pattern.substring(1, pattern.length() - 1), Pattern.CASE_INSENSITIVE);
			return;
		}
		pattern = pattern.toLowerCase();
		hostAnchor = pattern.startsWith("||");
		startAnchor = !hostAnchor && pattern.startsWith("|");
		// The length check stops a lone "|" from counting as both a start anchor and an end
		// anchor.
		endAnchor = pattern.length() > 1 && pattern.endsWith("|");
		String body = pattern.substring(hostAnchor ? 2 : startAnchor ? 1 : 0, pattern.length() - (endAnchor ? 1 : 0));
		// A '*' next to an anchor cancels it: "|*ads" behaves like "ads".
		startAnchor &= !body.startsWith("*");
		endAnchor &= !body.endsWith("*");
		// Empty pieces are dropped, so "ad**x" gives {"ad","x"}; a body with no pieces matches
		// every URL, because matchFrom then returns true.
		parts = AdblockUtils.splitWorker(body, '*', false);
		// A whole host after "||" files the rule under that host's hash.
		int end = 0;
		// The host ends at the first '^', '/', ':', '*' or '|'. "||ads.com^" gives the host
		// "ads.com", but "||ads*.com" stops at '*' with only part of a host, so no hash is made.
		while (end < body.length() && "^/:*|".indexOf(body.charAt(end)) == -1) {
			end++;
		}
		// end > 0 leaves patterns such as "||^x" without a hash, and they stay in the generic
		// slot.
		if (hostAnchor && end > 0 && (end == body.length() || body.charAt(end) != '*')) {
			chain = CharArrays.hash(body.substring(0, end));
		}
	}

	@Override
	public int getChain() {
		return chain;
	}

	@Override
	public boolean matches(String url, char[] host) {
		if (regex != null) {
			return regex.matcher(url).find();
		}
		// The URL is lowercased to match the parts, which the constructor lowercased.
		CharString s = new CharString(url.toLowerCase());
		if (!hostAnchor) {
			return matchFrom(s, 0, startAnchor);
		}
		if (host == null) {
			return false;
		}
		int start = url.indexOf("://") + 3;
		for (int i = start; i < start + host.length; i++) {
			if ((i == start || url.charAt(i - 1) == '.') && matchFrom(s, i, true)) {
				return true;
			}
		}
		return false;
	}

	private boolean matchFrom(CharString s, int pos, boolean anchored) {
		for (int k = 0; k < parts.length; k++) {
			String part = parts[k];
			int index;
			// Under an end anchor, the last piece must sit at the very end: its index is fixed to
			// the length minus its own length. If it is also the anchored first piece, it must
			// start exactly at pos, so "|abc|" matches only "abc".
			if (k == parts.length - 1 && endAnchor) {
				index = s.length() - part.length();
				if (index < pos || (k == 0 && anchored && index != pos) || !s.startsWith(part, index)) {
					return false;
				}
			} else if (k == 0 && anchored) {
				// An anchored first piece must begin exactly at pos.
				index = startsWith(s, part, pos) ? pos : -1;
			} else {
				// Taking the earliest occurrence is enough, because it leaves the most text for
				// the pieces that follow.
				index = s.indexOf(part, pos);
			}
			if (index == -1) {
				return false;
			}
			// When a trailing '^' matched the end of the URL, index plus the piece's length is one
			// past the end, so it is clamped.
			pos = Math.min(index + part.length(), s.length());
		}
		return true;
	}

	/**
	 * Like CharString.startsWith, where a trailing '^' also matches the end of the address.
	 */
	private static boolean startsWith(CharString s, String part, int at) {
		return s.startsWith(part, at) || part.endsWith("^") && at + part.length() - 1 == s.length()
				&& s.startsWith(part.substring(0, part.length() - 1), at);
	}
}
