/*
 * Feeds browser_recents_item_view cards from a list of SimpleEmpty held by reference. The adapter
 * itself listens to every card and close button; both carry the same ViewHolder as tag, so onClick
 * reads the holder from whichever view was tapped and passes it, with its current position, to the
 * listener.
 */
package browser.adapter;

import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import browser.empty.SimpleEmpty;

import java.util.List;

import moe.browser.R;

/**
 * The tabs as cards of a grid: each entry's picture (obj, a Bitmap or null) under its title
 * (text1), with a close button. Taps go to the OnItemClickListener.
 */
public class RecentsAdapter extends BaseAdapter implements View.OnClickListener {
	private List<SimpleEmpty> list;
	private OnItemClickListener mOnItemClickListener;

	public RecentsAdapter(List<SimpleEmpty> list) {
		this.list = list;
	}

	public void setOnItemClickListener(OnItemClickListener l) {
		mOnItemClickListener = l;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public SimpleEmpty getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		ViewHolder vh;
		if (view == null) {
			view = LayoutInflater.from(parent.getContext()).inflate(R.layout.browser_recents_item_view, parent, false);
			vh = new ViewHolder(view);
			view.setTag(vh);
			// The close button gets the holder too, so onClick finds it whichever view was tapped.
			vh.close.setTag(vh);
			view.setOnClickListener(this);
			vh.close.setOnClickListener(this);
		} else {
			vh = (ViewHolder) view.getTag();
		}
		// Updated on each bind, since holders travel with recycled views.
		vh.position = position;
		SimpleEmpty se = list.get(position);
		vh.title.setText(se.text1);
		// obj must be a Bitmap or null; null clears the picture left from the view's last use.
		vh.image.setImageBitmap((Bitmap) se.obj);
		return view;
	}

	@Override
	public void onClick(View v) {
		// Without a listener, taps do nothing.
		if (mOnItemClickListener == null)
			return;
		ViewHolder vh = (ViewHolder) v.getTag();
		if (v.getId() == R.id.close)
			mOnItemClickListener.onItemClose(this, vh);
		else
			mOnItemClickListener.onItemClick(this, vh);
	}

	public interface OnItemClickListener {
		void onItemClick(RecentsAdapter adapter, ViewHolder vh);

		void onItemClose(RecentsAdapter adapter, ViewHolder vh);
	}

	public static class ViewHolder {
		/**
		 * The entry's position in the list, set on each bind.
		 */
		public int position;
		TextView title;
		ImageView image;
		View close;

		ViewHolder(View v) {
			title = (TextView) v.findViewById(R.id.title);
			image = (ImageView) v.findViewById(R.id.image);
			close = v.findViewById(R.id.close);
		}
	}
}
