/*
 * The tab-list popup, built once in the constructor over a RecentAdapter that reads the tabs from
 * the WebViewManager. Row taps switch tabs by adapter position. A long press opens a PopupMenu
 * that closes or exports the tab, and the bar's buttons open a blank tab, hand import to the
 * Callback or flip the stored private flag. The private icon changes only through setPrivate, not
 * when the flag is flipped.
 */
package browser.content;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.PopupWindow;

import browser.list.adapter.BaseAdapter;
import browser.list.adapter.RecentAdapter;
import browser.webkit.MoeWebFramework;
import browser.webkit.WebViewManager;

import moe.browser.R;
import moe.velsania.Settings;

/**
 * The tab list, over the bottom of the main screen: one row per tab. A tap switches to the tab, a
 * long press closes or exports it. Its bar opens a new tab, imports one and switches private mode.
 */
public class RecentManager implements View.OnClickListener, BaseAdapter.OnClickListener, BaseAdapter.OnLongClickListener {
	private View mRoot;
	private WebViewManager mWebViewManager;
	private Callback mCallback;
	private PopupWindow mPopupWindow;
	private RecyclerView mListView;
	private RecentAdapter mAdapter;
	private ImageView mPrivate;

	public RecentManager(View root, WebViewManager manager, Callback callback) {
		mRoot = root;
		mWebViewManager = manager;
		mCallback = callback;
		View view = LayoutInflater.from(root.getContext()).inflate(R.layout.recycler_view, null);
		mListView = view.findViewById(R.id.recent_listview);
		mListView.setLayoutManager(new LinearLayoutManager(root.getContext()));
		mListView.setAdapter(mAdapter = new RecentAdapter(manager));
		mAdapter.setOnClickListener(this);
		mAdapter.setOnLongClickListener(this);
		view.findViewById(R.id.add).setOnClickListener(this);
		view.findViewById(R.id.import_).setOnClickListener(this);
		mPrivate = view.findViewById(R.id.hide_private);
		mPrivate.setOnClickListener(this);
		// Starts from the stored flag; later changes come in through setPrivate.
		setPrivate(Settings.getBoolean("private"));
		// Not focusable, so back goes through the main screen, which calls onBackPressed.
		mPopupWindow = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		mPopupWindow.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
		mPopupWindow.setOutsideTouchable(true);
	}

	public void show() {
		// Refreshed on every show, since tabs may have changed while the list was hidden.
		mAdapter.notifyDataSetChanged();
		// A second show while the list is open only refreshes and scrolls.
		if (!mPopupWindow.isShowing())
			mPopupWindow.showAtLocation(mRoot, Gravity.BOTTOM, 0, 0);
		// Brings the current tab's row into view, e.g. row 7 when the eighth of twelve tabs is
		// current.
		mListView.scrollToPosition(mWebViewManager.getCurrentIndex());
	}

	public void dismiss() {
		mPopupWindow.dismiss();
	}

	public boolean isShown() {
		return mPopupWindow.isShowing();
	}

	public void notifyDataSetChanged() {
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * Returns true only when it closed the list, so a second back press goes on to the screen.
	 */
	public boolean onBackPressed() {
		if (mPopupWindow.isShowing()) {
			mPopupWindow.dismiss();
			return true;
		}
		return false;
	}

	/**
	 * Shows whether private mode is on, as the grid of tabs does.
	 */
	public void setPrivate(boolean isPrivate) {
		mPrivate.setImageResource(isPrivate ? R.drawable.ghost : R.drawable.ghost_off);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.add:
				// Opens a tab with no address, in front and not in a dialog.
				mWebViewManager.openUrlInNewTab(null, true, false);
				dismiss();
				break;
			case R.id.import_:
				// The list is closed before import is handed over, as it is for export below.
				dismiss();
				mCallback.onImportTag();
				break;
			case R.id.hide_private:
				// Flips the stored "private" flag; the main screen passes the change back through setPrivate.
				Settings.put(v.getContext().getContentResolver(), "private", !Settings.getBoolean("private"));
				break;
		}
	}

	@Override
	public void onClick(RecyclerView.Adapter adapter, RecyclerView.ViewHolder vh) {
		// The row's adapter position is used as the tab index, so rows must follow the manager's
		// tab order.
		mWebViewManager.toggleWebView(vh.getAdapterPosition());
		dismiss();
	}

	@Override
	public boolean onLongClick(RecyclerView.Adapter adapter, RecyclerView.ViewHolder vh) {
		// The tab is fixed now, so the chosen item acts on this tab even if positions shift before
		// the user picks.
		final MoeWebFramework view = mWebViewManager.getWebView(vh.getAdapterPosition());
		// When the manager has no tab at this position, no menu opens and the press is not
		// consumed.
		if (view == null)
			return false;
		PopupMenu pm = new PopupMenu(vh.itemView.getContext(), vh.itemView);
		pm.getMenu().add(Menu.NONE, R.id.close, Menu.NONE, "关闭");
		pm.getMenu().add(Menu.NONE, R.id.export_, Menu.NONE, "导出");
		pm.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

				@Override
				public boolean onMenuItemClick(MenuItem item) {
					switch (item.getItemId()) {
						case R.id.close:
							// Closing a tab leaves the list open.
							mWebViewManager.removeWebView(view);
							break;
						case R.id.export_:
							dismiss();
							mCallback.onExportTag(view);
							break;
					}
					// Every item, listed or not, is reported as handled.
					return true;
				}
			});
		pm.show();
		return true;
	}

	/**
	 * What the tab list asks of the main screen.
	 */
	public interface Callback {
		/**
		 * Saves the tab's state to a file the user picks; the tab may be one not on screen.
		 */
		void onExportTag(MoeWebFramework view);

		void onImportTag();
	}
}
