/*
 * Declares what the browser UI asks of whatever shows a page, so the same menus work with a single
 * view or a tab. Two defaults are built on the abstract methods: the block log on getWebResources
 * and pageTop on scrollTo.
 */
package browser.webkit;

import adblock.rule.Rule;
import adblock.util.DisorderList;
import adblock.webkit.MoeWebRequest;

import android.graphics.Bitmap;

import browser.content.IntentInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * What a page holder answers: a single MoeWebView, or a MoeWebFramework (a tab) that forwards to
 * its current MoeWebView.
 */
public interface MoeWeb {
	float getScale();

	List<MoeWebRequest> getWebResources();

	/**
	 * The ad-block results of the logged requests that matched a rule.
	 */
	default List<Rule.Result> getBlockLog() {
		// A new list is built on each call; the logged requests are only read.
		List<Rule.Result> log = new ArrayList<>();
		List<MoeWebRequest> resources = getWebResources();
		// When no requests are logged, the block log is empty.
		if (resources != null) {
			for (MoeWebRequest request : resources) {
				Rule.Result result = request.getResult();
				// Requests with no result, or with a result that matched no rule, are left out.
				if (result != null && result.isMatch())
					log.add(result);
			}
		}
		return log;
	}

	int getMediaSize();

	Map<String, Map<String, String>> getScriptMenu();

	default void pageTop() {
		// Scrolls back to the top left corner of the page.
		scrollTo(0, 0);
	}

	Bitmap getFavicon();

	String getUrl();

	void evaluateJavascript(String script);

	void scrollTo(int x, int y);

	void scrollBy(int x, int y);

	int getProgress();

	int getStatusColor();

	DisorderList<DisorderList.Entry<String, IntentInfo>> getIntentInfo();

	boolean isLoading();
}
