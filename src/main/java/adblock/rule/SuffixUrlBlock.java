/*
 * Parses one network filter rule, made of a pattern followed by comma-separated options, and tests
 * web requests against it. The constructor passes the pattern part to getBlock. It turns each
 * option into one of these: a flag, a content-type or action-type bit mask, a redirect resource,
 * return data, or an ObjectBox keyed by a Suffix that holds parsed data such as Host arrays or a
 * PortBox. An option from the unsupported set marks the rule as errored, which stops parsing and
 * makes both matches and getUrlBlock return null. matches first checks the pattern against the URL
 * and host, then matchesOptions runs the suffix checks and the type masks, and only when all of
 * them pass is a Result built carrying the redirect and the return data.
 */
package adblock.rule;

import adblock.AdblockUtils;
import adblock.ContentType;
import adblock.ObjectBox;
import adblock.Suffix;
import adblock.box.PortBox;
import adblock.util.CharArrays;
import adblock.webkit.MoeWebRequest;

import android.text.TextUtils;
import android.util.Base64;

import utils.List;
import utils.MLog;

public class SuffixUrlBlock extends Rule {
	/**
	 * Pattern rule built from the characters before index; when it is null, matches skips the
	 * pattern test and every URL goes on to the option checks.
	 */
	private Rule mUrlBlock;
	private boolean content;
	private boolean shide;
	private boolean important;
	private boolean generichide;
	/**
	 * Set when an unsupported option is met; suffix is then never assigned, and matches and
	 * getUrlBlock both return null.
	 */
	private boolean error;
	/**
	 * Resource name handed to Result.setRedirect; each redirect-type option overwrites it, so the
	 * last one in the option list wins.
	 */
	private String redirect;
	private byte[] returnData;
	/**
	 * type_match and type_nomatch are ORed content-type bits; actionTypeMatch and
	 * actionTypeMatchNot are ORed action-type bits; 0 means the option was not given.
	 */
	private int type_match, type_nomatch, actionTypeMatch, actionTypeMatchNot;
	/**
	 * Options that need per-request checks, in rule order; each entry's data array is read by
	 * checkSuffix according to its Suffix key.
	 */
	private ObjectBox<Suffix, Object>[] suffix;

	@SuppressWarnings("unchecked")
	public SuffixUrlBlock(char[] rule, int offset, int index) {
		this.mUrlBlock = getBlock(CharArrays.subChars(rule, offset, index));
		List<ObjectBox<Suffix, Object>> options = new List<>();
		// Labelled so an unsupported option can leave the whole loop at once instead of only the
		// inner switch.
		parse:
		for (String option : CharArrays.split(rule, ++index, ',')) {
			switch (option) {
				case "stealth":
				case "inline-font":
				case "inline-script":
				case "cname":
				case "jsinject":
				case "extension":
				case "network":
					error = true;
					break parse;
				case "urlblock":
					break;
				case "important":
					important = true;
					break;
				case "script":
				case "css":
				case "image":
				case "stylesheet":
				case "object":
				case "document":
				case "doc":
				case "font":
				case "media":
				case "other":
					type_match |= ContentType.Type.getType(option).getBitMask();
					break;
				case "match-case":
				case "object-subrequest":
					break;
				case "~script":
				case "~css":
				case "~image":
				case "~stylesheet":
				case "~object":
				case "~document":
				case "~doc":
				case "~font":
				case "~media":
				case "~other":
					type_nomatch |= ContentType.Type.getType(option).getBitMask();
					break;
				case "popup":
				case "webrtc":
				case "sw":
				case "ping":
				case "xmlhttprequest":
				case "websocket":
				case "serviceworker":
				case "xhr":
				case "ws":
					// Action types are kept apart from content types: a request has at most one,
					// which suffix tests against the accumulated mask.
					actionTypeMatch |= ContentType.Type.getType(option).getBitMask();
					break;
				case "~popup":
				case "~webrtc":
				case "~sw":
				case "~ping":
				case "~xmlhttprequest":
				case "~websocket":
				case "~serviceworker":
				case "~xhr":
				case "~ws":
					actionTypeMatchNot |= ContentType.Type.getType(option).getBitMask();
					break;
				case "rewrite":
				case "redirect-rule":
				case "redirect":
				case "empty":
					// A bare redirect-type option with no '=' uses the "empty" resource.
					redirect = "empty";
					break;
				case "mp4":
					redirect = "noop-1s.mp4";
					break;
				case "content":
					content = true;
					break;
				case "genericblock":
				case "generichide":
					generichide = true;
					break;
				case "ehide":
				case "elemhide":
					content = true;
					break;
				case "ghide":
					generichide = true;
					break;
				case "shide":
				case "specifichide":
					shide = true;
					break;
				case "all":
					break;
				default:
					// Only options not matched above get here; name=value forms are split at the
					// first '=', so a value may itself contain '='.
					int eq = option.indexOf("=");
					if (eq != -1) {
						String name = option.substring(0, eq);
						String val = option.substring(eq + 1);
						switch (name) {
							case "cookie":
							case "removeparam":
							case "app":
							case "replace":
							case "dnstype":
								error = true;
								break parse;
							case "port":
							case "~port":
								// "port" and "~port" share one parsing path; the Suffix from
								// getSuffix(name) decides in checkSuffix whether a PortBox hit
								// passes or rejects the request.
								options.add(new ObjectBox<Suffix, Object>(Suffix.getSuffix(name), new Object[]{new PortBox(val)}));
								break;
							case "denyallow":
							case "domain":
								String[] entries = AdblockUtils.splitWorker(val, '|', false);
								List<Host> domains = new List<>();
								List<Host> denyDomains = new List<>();
								for (int u = 0; u < entries.length; u++) {
									Host d = new Host();
									// Empty entries, for example from "x||y", are skipped; only
									// entries with text reach either list.
									if (!TextUtils.isEmpty(entries[u])) {
										d.excluded = entries[u].charAt(0) == '~';
										d.host = entries[u].substring(d.excluded ? 1 : 0);
										if (entries[u].contains("*")) {
											// Wildcard hosts are split on '*' into pieces that
											// checkHost passes to hostMatchesWildcard instead of the
											// plain host.
											d.pieces = AdblockUtils.splitWorker(d.host, '*', false);
										}
										if (d.excluded) {
											denyDomains.add(d);
										} else {
											domains.add(d);
										}
									}
								}
								// data[0] holds the entries without '~' and data[1] the '~'
								// entries; checkSuffix reads the two slots differently for DOMAIN
								// and DENYALLOW.
								options.add(new ObjectBox<Suffix, Object>(Suffix.getSuffix(name), new Object[]{
										domains.toArray(new Host[domains.size()]),
										denyDomains.toArray(new Host[denyDomains.size()])}));
								break;
							case "return":
								// 7 is the length of "base64:", so only the encoded text after the
								// prefix is decoded.
								if (val.startsWith("base64:")) {
									returnData = Base64.decode(val.substring(7), Base64.DEFAULT);
								} else {
									// Without the prefix, the value's bytes in the platform
									// default charset are used as the response body.
									returnData = val.getBytes();
								}
								break;
							case "redirect":
							case "rewrite":
							case "redirect-rule":
								// map resource aliases to the bundled resource names
								switch (val) {
									case "noopframe":
										redirectTo("noop.html");
										break;
									case "1x1-transparent.gif":
										redirectTo("1x1.gif");
										break;
									case "2x2-transparent.png":
									case "abp-resource:2x2-transparent-png":
										redirectTo("2x2.png");
										break;
									case "3x2-transparent.png":
									case "abp-resource:3x2-transparent-png":
										redirectTo("3x2.png");
										break;
									case "32x32-transparent.png":
									case "abp-resource:32x32-transparent-png":
										redirectTo("32x32.png");
										break;
									case "abp-resource:blank-mp3":
									case "noopmp3-0.1":
										redirectTo("noop-0.1s.mp3");
										break;
									case "noopmp4-1s":
										redirectTo("noop-1s.mp4");
										break;
									case "noopcss":
									case "abp-resource:blank-css":
										redirectTo("noop.css");
										break;
									case "nooptext":
										redirectTo("noop.txt");
										break;
									case "abp-resource:blank-text":
										redirectTo("empty");
										break;
									case "noopjs":
									case "abp-resource:blank-js":
										redirectTo("noop.js");
										break;
									case "abp-resource:blank-html":
										redirectTo("noop.html");
										break;
									case "popads.net.js":
										redirectTo("popads.js");
										break;
									case "silent-noeval.js":
										redirectTo("noeval-silent.js");
										break;
									case "noopvmap-1.0":
										redirectTo("noop-vmap1.0.xml");
										break;
									case "abp-resource:1x1-transparent-gif":
										redirectTo("1x1.gif");
										break;
									case "google-analytics.com/analytics.js":
									case "googletagmanager.com/gtm.js":
									case "googletagmanager_gtm.js":
										redirectTo("google-analytics_analytics.js");
										break;
									case "googletagservices.com/gpt.js":
										redirectTo("googletagservices_gpt.js");
										break;
									case "googlesyndication.com/adsbygoogle.js":
										redirectTo("googlesyndication_adsbygoogle.js");
										break;
									case "scorecardresearch.com/beacon.js":
										redirectTo("scorecardresearch_beacon.js");
										break;
									case "google-analytics.com/ga.js":
										redirectTo("google-analytics_ga.js");
										break;
									case "google-analytics.com/cx/api.js":
										redirectTo("google-analytics_cx_api.js");
										break;
									case "widgets.outbrain.com/outbrain.js":
										redirectTo("outbrain-widget.js");
										break;
									case "amazon-adsystem.com/aax2/amzn_ads.js":
										redirectTo("amazon_ads.js");
										break;
									case "addthis.com/addthis_widget.js":
										redirectTo("addthis_widget.js");
										break;
									case "doubleclick.net/instream/ad_status.js":
										redirectTo("doubleclick_instream_ad_status.js");
										break;
									case "google-analytics.com/inpage_linkid.js":
										redirectTo("google-analytics_inpage_linkid.js");
										break;
									case "static.chartbeat.com/chartbeat.js":
										redirectTo("chartbeat.js");
										break;
									case "ligatus.com/*/angular-tag.js":
										redirectTo("ligatus_angular-tag.js");
										break;
									case "d3pkae9owd2lcf.cloudfront.net/mb105.js":
										redirectTo("monkeybroker.js");
										break;
									case "nowoif.js":
										redirectTo("window.open-defuser.js");
										break;
									case "ampproject.org/v0.js":
										redirectTo("ampproject_v0.js");
										break;
									case "bab-defuser.js":
										redirectTo("nobab.js");
										break;
									case "fuckadblock.js-3.2.0":
										redirectTo("nofab.js");
										break;
									// Names with no alias entry are used as the resource name
									// unchanged.
									default:
										redirectTo(val);
								}
								break;
							default:
								// Any other name=value option is logged and stored with its raw
								// value; checkSuffix rejects the request for every key it has no
								// case for.
								MLog.log(option);
								options.add(new ObjectBox<Suffix, Object>(Suffix.getSuffix(name), new Object[]{val}));
						}
					} else {
						// Skipped only when the option both starts and ends with '_', so "_x_" is
						// dropped while "_x" is kept.
						if (!option.startsWith("_") || !option.endsWith("_")) {
							options.add(new ObjectBox<Suffix, Object>(Suffix.getSuffix(option), new Object[0]));
						}
					}
			}
		}
		// On error, suffix stays null, so the partly collected options are discarded.
		if (!error) {
			suffix = options.toArray(new ObjectBox[options.size()]);
		}
	}

	@Override
	public boolean isghide() {
		// Each of the three hide flags counts only on a rule for which isWhite() is true.
		return isWhite() && generichide;
	}

	@Override
	public boolean isImportant() {
		return important;
	}

	@Override
	public boolean isehide() {
		return isWhite() && content;
	}

	@Override
	public boolean isshide() {
		return isWhite() && shide;
	}

	@Override
	public Rule getUrlBlock() {
		// An errored rule reports no URL block, so callers get null instead of a rule that can
		// never match.
		return error ? null : this;
	}

	@Override
	public int getChain() {
		// Delegates to the pattern rule, with 0 when there is no pattern.
		return mUrlBlock != null ? mUrlBlock.getChain() : 0;
	}

	@Override
	public Result matches(MoeWebRequest request) {
		if (error) {
			return null;
		}
		if (mUrlBlock != null && !mUrlBlock.matches(request.getStringUrl(), request.getHost())) {
			return null;
		}
		if (matchesOptions(request)) {
			// returnData and redirect may both be null, in which case the Result only marks the
			// URL as matched.
			return new Result(request.getStringUrl(), this, true).setData(returnData).setRedirect(redirect);
		}
		return null;
	}

	private boolean matchesOptions(final MoeWebRequest req) {
		if (suffix != null && suffix.length > 0) {
			// subHost is the request URL's own host, and mainHost is what getMainHost returns.
			if (!checkSuffix(req, req.getUrl().getHost(), req.getMainHost(), req.getPort(), req.isForMainFrame())) {
				return false;
			}
		}
		int type = req.getType().getBitMask();
		// checkType needs every bit of the request type to be in the mask: with type_match =
		// script|image, an image request passes and a font request is rejected.
		if (type_match != 0 && !checkType(type_match, type)) {
			return false;
		}
		// If the request's type mask is 0, checkType returns true, so any nonzero type_nomatch
		// rejects it.
		if (type_nomatch != 0 && checkType(type_nomatch, type)) {
			return false;
		}
		type = req.getActionType().getBitMask();
		// A request passes when actionTypeMatch is 0 or holds its action type, and when
		// actionTypeMatchNot does not hold it.
		if (actionTypeMatch != 0 && (type & actionTypeMatch) == 0) {
			return false;
		}
		return (type & actionTypeMatchNot) == 0;
	}

	/**
	 * True when type is a subset of types, which includes type == 0.
	 */
	private boolean checkType(int types, int type) {
		return (types & type) == type;
	}

	private boolean checkSuffix(final MoeWebRequest req, final String subHost, final String mainHost, int port, boolean isForMainFrame) {
		// Options are ANDed: the first one that fails ends the loop with false, and true needs all
		// of them to pass.
		for (ObjectBox<Suffix, Object> option : suffix) {
			Object[] data = option.getData();
			switch (option.getKey()) {
				// The domain option is tested against the main host, not the request host.
				case DOMAIN:
					// an empty include list means only the excluded domains apply
					if (((Host[]) data[0]).length > 0 && !checkHost(mainHost, (Host[]) data[0])) {
						return false;
					}
					if (checkHost(mainHost, (Host[]) data[1])) {
						return false;
					}
					break;
				// denyallow is tested against the request host: data[0] rejects on a hit, while
				// data[1] must contain the host when it is non-empty.
				case DENYALLOW:
					if (checkHost(subHost, (Host[]) data[0])) {
						return false;
					}
					if (((Host[]) data[1]).length > 0 && !checkHost(subHost, (Host[]) data[1])) {
						return false;
					}
					break;
				case NOT_THIRD_PARTY:
				// Both names require req.isFirstParty().
				case FIRST_PARTY:
					if (req.isFirstParty()) {
						break;
					}
					return false;
				case THIRD_PARTY:
					// With a null mainHost, third-party never rejects.
					if (mainHost != null && req.isFirstParty()) {
						return false;
					}
					break;
				case STRICT1P:
					// Compares the request host with the main host directly, with no first-party
					// lookup.
					if (!AdblockUtils.equals(subHost, mainHost)) {
						return false;
					}
					break;
				case STRICT3P:
					if (AdblockUtils.equals(subHost, mainHost)) {
						return false;
					}
					break;
				case PORT:
					if (!((PortBox) data[0]).matches(port)) {
						return false;
					}
					break;
				case NOT_PORT:
					if (((PortBox) data[0]).matches(port)) {
						return false;
					}
					break;
				case FRAME:
					// FRAME passes only requests for which isFromMain() is false, and NOT_FRAME
					// does the reverse.
					if (req.isFromMain()) {
						return false;
					}
					break;
				case NOT_FRAME:
					if (!req.isFromMain()) {
						return false;
					}
					break;
				// Any Suffix not handled above, such as one stored from an unknown name=value
				// option, makes the request fail.
				default:
					return false;
			}
		}
		return true;
	}

	private boolean checkHost(String host, Host[] domain) {
		// A null host matches no entry, so a non-empty include list rejects the request and an
		// exclude list lets it through.
		if (host == null) {
			return false;
		}
		for (Host d : domain) {
			if (d != null && !TextUtils.isEmpty(d.host)) {
				// Wildcard entries are matched by their pieces; the others match when the host
				// ends with the entry, according to hostEndsWith.
				if (d.pieces != null) {
					if (AdblockUtils.hostMatchesWildcard(host, d.pieces)) {
						return true;
					}
				} else if (AdblockUtils.hostEndsWith(host, d.host)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Sets the resource name; a later redirect option overwrites it.
	 */
	private void redirectTo(String resource) {
		redirect = resource;
	}

	/**
	 * excluded is true for '~' (excluded) entries. pieces is set only for hosts containing '*'.
	 */
	class Host {
		/**
		 * Entry text with any leading '~' removed; checkHost skips the entry when this is empty.
		 */
		String host;
		boolean excluded;
		String[] pieces;
	}
}
