/*
 * Shows the recorded requests of one page as a plain text list, using the ListFragment layout. The
 * data arrives through setData, which may run before or after onViewCreated. The adapter is made
 * in onViewCreated and reads mData on every call, so both orders end with the latest list shown.
 */
package browser.fragment;

import adblock.webkit.MoeWebRequest;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import moe.browser.R;

/**
 * The network log: the requests a page made, one row each (URL, type, main frame), under a toolbar
 * with the page's host (Bundle argument "host") as subtitle. A click copies the request's URL.
 */
public class ResourcesFragment extends ListFragment {
	/**
	 * Starts empty so the adapter reports zero rows until setData runs.
	 */
	private ArrayList<MoeWebRequest> mData = new ArrayList<>();
	private RequestAdapter mAdapter;

	@Override
	public int getTitle() {
		return R.string.network_log;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// The host subtitle is optional; without arguments the toolbar shows only the title.
		if (getArguments() != null)
			getToolbar().setSubtitle(getArguments().getString("host"));
		mAdapter = new RequestAdapter();
		getListView().setAdapter(mAdapter);
	}

	/**
	 * The requests to show; may be called before the view exists.
	 */
	public void setData(ArrayList<MoeWebRequest> data) {
		// The caller's list itself is kept, not a copy, so later changes to it appear at the next
		// notify.
		mData = data;
		// Before onViewCreated there is no adapter yet; the one made there reads mData directly.
		if (mAdapter != null)
			mAdapter.notifyDataSetChanged();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Row positions index mData directly, because the adapter builds its rows in list order.
		String url = mData.get(position).getStringUrl();
		ClipboardManager cm = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
		// The clip has no label; only the URL text is placed on the clipboard.
		cm.setPrimaryClip(ClipData.newPlainText(null, url));
		Toast.makeText(getActivity(), "已复制", Toast.LENGTH_SHORT).show();
	}

	private class RequestAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return mData.size();
		}

		@Override
		public Object getItem(int position) {
			return mData.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The position doubles as the row id because the rows have no stable id of their own.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled row is reused and only its text is replaced. A new row is inflated only
			// when none is offered.
			if (convertView == null) convertView = LayoutInflater.from(parent.getContext())
					.inflate(android.R.layout.simple_list_item_1, parent, false);
			((TextView) convertView.findViewById(android.R.id.text1)).setText(mData.get(position).toString());
			return convertView;
		}
	}
}
