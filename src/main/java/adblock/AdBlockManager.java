/*
 * Keeps every filter in memory as one shared instance and answers the browser's questions about
 * it. refresh empties all tables and refills them through add: first the user's own patterns, then
 * each enabled list file through loadDataSource. add sends cosmetic rules to addCosmetic and
 * builds the rest with SuffixUrlBlock into the block or white table. matches and matchDocument
 * look rules up through candidates, which gathers only the rules filed under the request's host,
 * its parent domains and the generic slot. getBlock, getStyleSheet and getScripts build page text
 * through forPage, given the hideFlags that matchDocument returns. Every method that touches the
 * tables is synchronized on the instance, so a refresh never interleaves with a lookup.
 */
package adblock;

import adblock.rule.Rule;
import adblock.rule.SuffixUrlBlock;
import adblock.util.CharArrays;
import adblock.util.DisorderList;
import adblock.util.HashTable;
import adblock.webkit.MoeWebRequest;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.regex.PatternSyntaxException;

import provider.DataStore;
import utils.BytesUtil;
import utils.MLog;

/**
 * The ad blocker: the rules of the user's own filters (DataStore.AD) and of the enabled
 * subscribed lists (DataStore.ADONLINE). Network rules are filed by the host they name, element
 * hiding ("##", "#@#" exceptions, "#$#" style sheets) and script ("#%#") rules by the hosts they
 * are for, "" for every page.
 */
public class AdBlockManager {
	/**
	 * A header map that allows any origin; singletonMap makes it unmodifiable.
	 */
	public static final Map<String, String> HEADERS = Collections.singletonMap("Access-Control-Allow-Origin", "*");
	/**
	 * A single shared zero-length stream: every read on it gives end of stream, so sharing it
	 * between callers never changes what any of them reads.
	 */
	public static final InputStream EMPTY = new ByteArrayInputStream(new byte[0]);
	/**
	 * Created lazily by getInstance and then kept for the life of the process.
	 */
	private static AdBlockManager mAdBlockManager;
	private final Context mContext;
	/**
	 * Network rules: block holds blocking filters and white holds "@@" exceptions, each filed
	 * under the hash that the rule's getChain gives.
	 */
	private final HashTable<Rule> block = new HashTable<>(), white = new HashTable<>();
	/**
	 * Cosmetic bodies keyed by the domain they are for, with "" for generic ones: hide holds "##"
	 * selectors, styles holds "#$#" bodies and scripts holds "#%#" bodies. The lists keep the
	 * order in which filters were added and accept duplicates.
	 */
	private final HashMap<String, List<String>> hide = new HashMap<>(), styles = new HashMap<>(), scripts = new HashMap<>();
	/**
	 * Bodies of "#@#" rules and of rules written for a "~domain", keyed by that domain; forPage
	 * drops any rule of any kind whose exact body appears here.
	 */
	private final HashMap<String, HashSet<String>> hideExceptions = new HashMap<>();

	private AdBlockManager(Context context) {
		// The application context is kept, so the long-lived singleton never holds on to an
		// Activity.
		mContext = context.getApplicationContext();
		// All rules are loaded here, so the first getInstance call does the database and file
		// reading on the caller's thread.
		refresh();
	}

	public static synchronized AdBlockManager getInstance(Context context) {
		if (mAdBlockManager == null) {
			mAdBlockManager = new AdBlockManager(context);
		}
		return mAdBlockManager;
	}

	/**
	 * Reads every rule again from the user's filters and the enabled lists.
	 */
	public synchronized void refresh() {
		// Every table is emptied first, so a filter deleted from the database, or a list that was
		// switched off, is gone after the reload.
		block.clear();
		white.clear();
		hide.clear();
		styles.clear();
		scripts.clear();
		hideExceptions.clear();
		Cursor cursor = mContext.getContentResolver().query(DataStore.AD.CONTENT_URI, new String[]{DataStore.AD.PATTERN}, null, null, null);
		while (cursor.moveToNext()) {
			add(cursor.getString(0));
		}
		cursor.close();
		// Only rows whose ENABLED is 1 are read, and the PATH column names the file that
		// loadDataSource reads.
		cursor = mContext.getContentResolver().query(DataStore.ADONLINE.CONTENT_URI, new String[]{DataStore.ADONLINE.PATH}, DataStore.ADONLINE.ENABLED + "=1", null, null);
		while (cursor.moveToNext()) {
			loadDataSource(cursor.getString(0));
		}
		cursor.close();
	}

	/**
	 * Adds the rules of a filter list file, one a line.
	 */
	public synchronized void loadDataSource(String path) {
		// A missing or unreadable file is only logged; the rules read before the error stay added.
		try (BufferedReader reader = new BufferedReader(new FileReader(path))) {
			String line;
			while ((line = reader.readLine()) != null) {
				add(line);
			}
		} catch (IOException e) {
			MLog.log(e);
		}
	}

	/**
	 * Adds one filter; comments ("!"), list headers ("[") and rules this blocker does not know are
	 * left out.
	 */
	public synchronized void add(String filter) {
		String rule = filter.trim();
		// Blank lines, comment lines such as "! Title" and header lines such as "[Adblock Plus
		// 2.0]" are skipped.
		if (rule.isEmpty() || rule.startsWith("!") || rule.startsWith("[")) {
			return;
		}
		// The separator is picked by the order of this array, not by where it first occurs in the
		// text. "example.com#@#.ad" becomes addCosmetic("example.com", "#@#", ".ad").
		for (String separator : new String[]{"#@#", "#%#", "#$#", "##"}) {
			int index = rule.indexOf(separator);
			if (index != -1) {
				addCosmetic(rule.substring(0, index), separator, rule.substring(index + separator.length()));
				return;
			}
		}
		// These extended forms hold none of the four separators above (for example "#?#" has no
		// "##"), so they reach this point and are dropped here.
		if (rule.contains("#?#") || rule.contains("#@%#") || rule.contains("#@$#")) {
			return;
		}
		// The URL pattern ends before the last '$'. For a regex such as "/ads$/", the last '$'
		// (index 4) comes before the last '/' (index 5), so that '$' belongs to the regex and the
		// whole text is the pattern.
		int options = rule.lastIndexOf('$');
		if (options == -1 || rule.startsWith("/") && options < rule.lastIndexOf('/')) {
			options = rule.length();
		}
		Rule r;
		try {
			r = new SuffixUrlBlock(rule.toCharArray(), 0, options).getUrlBlock();
		} catch (PatternSyntaxException e) {
			// A bad regular expression costs only this one filter; loading goes on with the next.
			MLog.log(e);
			return;
		}
		// A null rule means the filter made nothing to file; isWhite chooses the exception table.
		if (r != null) {
			(r.isWhite() ? white : block).put(r);
		}
	}

	/**
	 * Domains are split at commas and empty entries are dropped; with no domains the body goes
	 * under the generic key "". A "~domain" entry makes the body an exception for that domain,
	 * whatever the separator. So "a.com,~b.a.com##.ad" hides .ad on a.com, but forPage drops it on
	 * b.a.com.
	 */
	private void addCosmetic(String domains, String separator, String body) {
		// "##+js(...)" scriptlet rules are not kept.
		if (separator.equals("##") && body.startsWith("+js(")) {
			return;
		}
		for (String domain : domains.isEmpty() ? new String[]{""} : AdblockUtils.splitWorker(domains, ',', false)) {
			if (separator.equals("#@#") || domain.startsWith("~")) {
				String host = domain.startsWith("~") ? domain.substring(1) : domain;
				HashSet<String> set = hideExceptions.get(host);
				if (set == null) {
					hideExceptions.put(host, set = new HashSet<>());
				}
				set.add(body);
			} else {
				HashMap<String, List<String>> map = separator.equals("##") ? hide : separator.equals("#$#") ? styles : scripts;
				List<String> list = map.get(domain);
				if (list == null) {
					map.put(domain, list = new ArrayList<>());
				}
				list.add(body);
			}
		}
	}

	/**
	 * The host and the domains it belongs to: "a.b.com", "b.com", "com".
	 */
	private static List<String> domains(String host) {
		ArrayList<String> list = new ArrayList<>();
		while (host != null && !host.isEmpty()) {
			list.add(host);
			int dot = host.indexOf('.');
			// The loop ends once no dot is left; a host ending in '.' leaves an empty string,
			// which the loop condition also stops at.
			host = dot == -1 ? null : host.substring(dot + 1);
		}
		return list;
	}

	/**
	 * The rules of the table filed under the request's host or one of its domains, and those
	 * filed under no host.
	 */
	private static List<Rule> candidates(HashTable<Rule> table, MoeWebRequest request) {
		ArrayList<Rule> rules = new ArrayList<>();
		// A null host gives an empty list, so only the generic slot is searched.
		List<String> domains = domains(request.getUrl().getHost());
		// Rules that name no host sit in the "" slot and apply to every request.
		domains.add("");
		for (String domain : domains) {
			// A slot holds either a single Rule or a DisorderList of rules, so both shapes are
			// unpacked here.
			Object slot = table.get(CharArrays.hash(domain));
			if (slot instanceof Rule) {
				rules.add((Rule) slot);
			} else if (slot != null) {
				for (Object rule : (DisorderList<?>) slot) {
					rules.add((Rule) rule);
				}
			}
		}
		return rules;
	}

	/**
	 * The result of a blocking rule that matches the request, unless an exception matches it too:
	 * then the exception's. An important rule wins over exceptions.
	 */
	public synchronized Rule.Result matches(MoeWebRequest request) {
		Rule.Result result = null;
		// The first non-null result is kept, but the loop goes on: a later important rule that
		// answers returns at once, with no exception check.
		for (Rule rule : candidates(block, request)) {
			Rule.Result r = rule.matches(request);
			if (r != null && rule.isImportant()) {
				return r;
			} else if (result == null) {
				result = r;
			}
		}
		// Exceptions are only looked at once some blocking rule has answered, so a request that no
		// rule blocks needs only one walk of the tables.
		if (result == null) {
			return null;
		}
		for (Rule rule : candidates(white, request)) {
			Rule.Result r = rule.matches(request);
			if (r != null) {
				// The first exception that answers wins; its Result carries that exception rule,
				// so isWhite on it is true.
				return r;
			}
		}
		return result;
	}

	/**
	 * Which element hiding the exceptions for a page turn off: 1 the generic rules, 2 the page's
	 * own, 3 both.
	 */
	public synchronized int matchDocument(MoeWebRequest request) {
		int hideFlags = 0;
		for (Rule rule : candidates(white, request)) {
			if (rule.matches(request) != null) {
				// The flags of all exceptions that answer are ORed together. An isghide rule gives
				// 1 and an isshide rule gives 2, 3 together; isehide gives 3 on its own.
				hideFlags |= (rule.isehide() ? 3 : 0) | (rule.isghide() ? 1 : 0) | (rule.isshide() ? 2 : 0);
			}
		}
		return hideFlags;
	}

	/**
	 * The page's rules of one kind, less the page's exceptions, the generic ones only when hideFlags
	 * leaves them on.
	 */
	private List<String> forPage(HashMap<String, List<String>> map, Uri page, int hideFlags) {
		ArrayList<String> list = new ArrayList<>();
		HashSet<String> exceptions = new HashSet<>();
		// A null page host gives an empty list, so only generic rules and generic exceptions can
		// apply.
		List<String> domains = domains(page.getHost());
		for (String domain : domains) {
			if (hideExceptions.containsKey(domain)) {
				exceptions.addAll(hideExceptions.get(domain));
			}
		}
		// Exceptions under "" come from "#@#" rules without domains and apply on every page.
		if (hideExceptions.containsKey("")) {
			exceptions.addAll(hideExceptions.get(""));
		}
		// Bit 1 leaves the "" key out of the walk, so generic rules are skipped.
		if ((hideFlags & 1) == 0) {
			domains.add("");
		}
		for (String domain : domains) {
			// Bit 2 skips every named domain. With flags 3, neither the "" key nor any domain is
			// visited, so the result is empty.
			if ((hideFlags & 2) != 0 && !domain.isEmpty() || !map.containsKey(domain)) {
				continue;
			}
			for (String rule : map.get(domain)) {
				// Exceptions compare the exact body text: "#@#.ad" cancels ".ad" but not "div.ad".
				// A body filed under several of the page's domains is added once for each.
				if (!exceptions.contains(rule)) {
					list.add(rule);
				}
			}
		}
		return list;
	}

	/**
	 * The element hiding CSS for a page.
	 */
	public synchronized String getBlock(Uri page, int hideFlags) {
		StringBuilder css = new StringBuilder();
		for (String selector : forPage(hide, page, hideFlags)) {
			// Each selector gets its own CSS rule, so a selector the engine cannot parse voids
			// only its own rule and not the others; ".ad" becomes ".ad{display:none!important}".
			css.append(selector).append("{display:none!important}\n");
		}
		return css.toString();
	}

	/**
	 * The style sheets ("#$#selector { style }") for a page.
	 */
	public synchronized String getStyleSheet(Uri page, int hideFlags) {
		StringBuilder css = new StringBuilder();
		for (String style : forPage(styles, page, hideFlags)) {
			// Bodies are appended as they are, one to a line.
			css.append(style).append("\n");
		}
		return css.toString();
	}

	public synchronized List<String> getScripts(Uri page, int hideFlags) {
		// forPage builds a new list on every call, so the caller may change it freely.
		return forPage(scripts, page, hideFlags);
	}

	/**
	 * The bytes of a redirect resource, which the app's assets hold under adblock/.
	 */
	public byte[] getData(String name) {
		if (name == null) {
			return null;
		}
		// "empty" is answered without opening the assets.
		if (name.equals("empty")) {
			return new byte[0];
		}
		// A name with no matching asset ends in an IOException and gives null.
		try (InputStream in = mContext.getAssets().open("adblock/" + name)) {
			return BytesUtil.readBytesFromInputStream(in, in.available());
		} catch (IOException e) {
			return null;
		}
	}
}
