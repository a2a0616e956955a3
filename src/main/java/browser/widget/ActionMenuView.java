/*
 * Extends the platform action menu so each item view's id is its menu item's id and every item
 * view shares one long-click listener. bind does both jobs and runs on three paths. It runs for
 * every child when the listener is set, for each newly added child, and for all children before
 * every layout, because item views can be reused for other items.
 */
package browser.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MenuItem;
import android.view.View;

import com.android.internal.view.menu.MenuView;

/**
 * An ActionMenuView whose item views carry their item's id, so findViewById finds the view of an
 * item and a long-click listener can tell the items apart by View.getId(). The long-click listener
 * goes to every item view.
 */
public class ActionMenuView extends android.widget.ActionMenuView {
    private View.OnLongClickListener mOnLongClickListener;

    public ActionMenuView(Context context) {
        super(context);
    }

    public ActionMenuView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setOnLongClickListener(View.OnLongClickListener l) {
        // Stored so children added later get it as well; the children already present are rebound
        // now.
        mOnLongClickListener = l;
        for (int i = 0; i < getChildCount(); i++) {
            bind(getChildAt(i));
        }
    }

    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        bind(child);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // An item view can be bound to another item without being added again.
        for (int i = 0; i < getChildCount(); i++) {
            bind(getChildAt(i));
        }
        super.onLayout(changed, l, t, r, b);
    }

    /**
     * The framework's item views know their item only through the internal MenuView.ItemView
     * interface; the overflow button is not one of them.
     */
    private void bind(View child) {
        if (child instanceof MenuView.ItemView) {
            MenuItem item = ((MenuView.ItemView) child).getItemData();
            if (item != null) {
                // An item view with no item data keeps whatever id it had.
                child.setId(item.getItemId());
            }
            if (mOnLongClickListener != null) {
                child.setOnLongClickListener(mOnLongClickListener);
            }
        }
    }
}
