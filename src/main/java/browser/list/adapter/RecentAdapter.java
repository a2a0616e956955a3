/*
 * Lists the open web views from a WebViewManager, one row per view in manager order. It keeps no
 * copy of the data, so the count and each row are read from the manager at every bind. The current
 * view's row gets a translucent accent background, and private views get a different summary
 * color. The lock icon toggles the view's ALLOW_BACKGROUND flag and updates only its own icon,
 * without notifying the adapter.
 */
package browser.list.adapter;

import android.graphics.Color;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import browser.webkit.MoeWebFramework;
import browser.webkit.WebViewManager;

import moe.browser.R;

public class RecentAdapter extends BaseAdapter<RecentAdapter.ViewHolder> {

    private WebViewManager manager;

    public RecentAdapter(WebViewManager manager) {
        this.manager = manager;
    }

    @Override
    public RecentAdapter.ViewHolder onCreateViewHolder(ViewGroup group, int viewType) {
        return new RecentAdapter.ViewHolder(
                LayoutInflater.from(group.getContext())
                        .inflate(R.layout.recent_item_view, group, false));
    }

    @Override
    public void onBindViewHolder(RecentAdapter.ViewHolder vh, int position) {
        MoeWebFramework view = manager.getWebView(position);
        vh.title.setText(view.getTitle());
        // The URL is percent-decoded for display only.
        vh.summary.setText(Uri.decode(view.getUrl()));
        vh.itemView.setBackgroundColor(
                view == manager.getWebView() ?
                        (view.getResources().getColor(R.color.accent) & 0x30ffffff) : Color.TRANSPARENT);
        vh.summary.setTextColor(view.getResources().getColor(
                view.isPrivate() ? R.color.privateMode : R.color.summary));
        // The title color is reset on every bind, unlike the summary, which depends on private
        // mode.
        vh.title.setTextColor(view.getResources().getColor(R.color.title));
        vh.lock.setImageResource(
                view.isAllowBackground() ? R.drawable.lock : R.drawable.unlock);
    }

    @Override
    public int getItemCount() {
        return manager.getCount();
    }

    class ViewHolder extends BaseAdapter.ViewHolder implements View.OnClickListener {

        TextView title;
        TextView summary;
        ImageView lock;

        ViewHolder(View v) {
            super(v);
            title = (TextView) v.findViewById(R.id.title);
            summary = (TextView) v.findViewById(R.id.summary);
            lock = (ImageView) v.findViewById(R.id.lock);
            lock.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            switch(v.getId()) {
                case R.id.lock:
                    // Looks up the view by the holder's current adapter position, so the toggle
                    // hits the row as it is now placed.
                    MoeWebFramework view = manager.getWebView(getAdapterPosition());
                    if(view.isAllowBackground()) view.clearFlags(MoeWebFramework.ALLOW_BACKGROUND);
                    else view.addFlags(MoeWebFramework.ALLOW_BACKGROUND);
                    // Redraws the icon from the new flag state; only this row changes, since no
                    // notify call is made.
                    lock.setImageResource(
                            view.isAllowBackground() ? R.drawable.lock : R.drawable.unlock);
                    break;
            }
        }
    }
}
