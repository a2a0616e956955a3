/*
 * Callback interface that receives each over-scroll step of a view: the deltas, the current
 * scroll, the ranges, the over-scroll limits and whether a touch drove the step.
 */
package browser.webkit;

import android.view.View;

/**
 * Told of every overScrollBy of a MoeWebView, with the same arguments.
 */
public interface OnOverScrollChangeListener {
	boolean onOverScrollBy(View view, int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX, int scrollRangeY, int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent);
}
