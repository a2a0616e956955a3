/*
 * Small string helpers used when reading filters: splitting at one character, and comparing hosts
 * with domains or with wildcard pieces.
 */
package adblock;

import java.util.ArrayList;

public class AdblockUtils {
	/**
	 * Splits str at each separator; empty tokens are kept only when preserveAllTokens is true.
	 */
	public static String[] splitWorker(String str, char separator, boolean preserveAllTokens) {
		ArrayList<String> list = new ArrayList<>();
		int start = 0;
		// i runs one past the end so the last token is added too. ",a,,b" gives {"a","b"} with
		// false and {"","a","","b"} with true.
		for (int i = 0; i <= str.length(); i++) {
			if (i == str.length() || str.charAt(i) == separator) {
				if (preserveAllTokens || i > start) {
					list.add(str.substring(start, i));
				}
				start = i + 1;
			}
		}
		return list.toArray(new String[list.size()]);
	}

	/**
	 * True when host is domain or one of its subdomains.
	 */
	public static boolean hostEndsWith(String host, String domain) {
		if (host == null || domain == null) {
			return false;
		}
		// The character before the matched suffix must be a dot. So "a.ads.com" is under
		// "ads.com", but "bads.com" is not, because the char before "ads.com" is 'b'.
		return host.equals(domain) || host.endsWith(domain) && host.charAt(host.length() - domain.length() - 1) == '.';
	}

	/**
	 * True when the pieces of a host with wildcards, split at each '*', appear in host in their
	 * order.
	 */
	public static boolean hostMatchesWildcard(String host, String[] pieces) {
		// Each piece is searched only after the end of the one before. Pieces {"a","b"} match
		// "xaxb" but not "bxa". Nothing ties the first piece to the start of the host or the last
		// piece to its end.
		int from = 0;
		for (String piece : pieces) {
			int index = host.indexOf(piece, from);
			if (index == -1) {
				return false;
			}
			from = index + piece.length();
		}
		return true;
	}

	public static boolean equals(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}
}
