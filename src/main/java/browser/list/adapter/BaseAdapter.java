/*
 * Routes RecyclerView row clicks and long clicks to listeners set on the adapter. Each ViewHolder
 * installs its own click handlers on its root view when it is built. The adapter links a holder to
 * itself when the row attaches to the window and unlinks it on detach. Clicks on an unlinked
 * holder, or with no listener set, are dropped, and a dropped long click returns false. Subclasses
 * that override attach or detach must call super, or clicks stop reaching the listeners.
 */
package browser.list.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public abstract class BaseAdapter<V extends BaseAdapter.ViewHolder> extends RecyclerView.Adapter<V> {

    /**
     * Package-private so the holders' click handlers can read them directly; null means that kind
     * of click is ignored.
     */
    OnClickListener onClickListener;
    OnLongClickListener onLongClickListener;

    public void setOnClickListener(OnClickListener l) {
        this.onClickListener = l;
    }

    public void setOnLongClickListener(OnLongClickListener l) {
        this.onLongClickListener = l;
    }

    @Override
    public void onViewAttachedToWindow(V holder) {
        super.onViewAttachedToWindow(holder);
        // Links the holder to this adapter, so clicks on attached rows reach the listeners.
        holder.setAdapter(this);
    }

    @Override
    public void onViewDetachedFromWindow(V holder) {
        super.onViewDetachedFromWindow(holder);
        // Unlinking on detach means a holder that has left the window forwards no clicks until it
        // is attached again.
        holder.setAdapter(null);
    }

    public interface OnClickListener {
        void onClick(RecyclerView.Adapter adapter, RecyclerView.ViewHolder vh);
    }

    public interface OnLongClickListener {
        /**
         * The returned value becomes the view's long-click result; true consumes the event.
         */
        boolean onLongClick(RecyclerView.Adapter adapter, RecyclerView.ViewHolder vh);
    }

    public static abstract class ViewHolder extends RecyclerView.ViewHolder {

        /**
         * Set only through the adapter's attach and detach callbacks, so it is null while the row
         * is not in a window.
         */
        BaseAdapter adapter;

        public ViewHolder(View v) {
            super(v);
            // These handlers sit on the row's root view, so a subclass that sets its own click
            // listener on that same view would replace them.
            v.setOnClickListener(new ItemClickListener());
            v.setOnLongClickListener(new ItemLongClickListener());
        }

        void setAdapter(BaseAdapter adapter) {
            this.adapter = adapter;
        }

        class ItemClickListener implements View.OnClickListener {

            @Override
            public void onClick(View v) {
                if(adapter == null || adapter.onClickListener == null) return;
                adapter.onClickListener.onClick(adapter, ViewHolder.this);
            }
        }

        class ItemLongClickListener implements View.OnLongClickListener {

            @Override
            public boolean onLongClick(View v) {
                if(adapter == null || adapter.onLongClickListener == null) return false;
                return adapter.onLongClickListener.onLongClick(adapter, ViewHolder.this);
            }
        }
    }
}
