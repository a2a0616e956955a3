/*
 * Shows bookmark and folder rows, each with a fading highlight background and an overflow menu.
 * Each item's arg2 picks the row type: 0 builds a bookmark holder, and 1 builds a folder holder
 * that hides the summary and trims the popup menu. A caller-owned checked map decides which rows
 * bind highlighted, and while it holds any entry every menu button is hidden. setOldParent marks
 * one position to play the fade once on its next bind. Menu selections go, with their holder, to
 * the listener set through setOnMenuItemClickListener.
 */
package browser.list.adapter;

import android.support.v7.widget.RecyclerView;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;

import browser.empty.SimpleEmpty;
import browser.graphics.FadeDrawable;

import java.util.List;

import moe.browser.R;

public class BookmarkAdapter extends BaseAdapter<BookmarkAdapter.BookmarkViewHolder> {

    private List<SimpleEmpty> data;
    /**
     * Shared with the caller, which fills it by position; a row binds as checked when the value
     * stored at its position equals the item's _id.
     */
    private SparseIntArray checked;
    /**
     * -1 means no pending fade; adapter positions are never negative, so -1 matches no row.
     */
    private int oldPosition = -1;
    private OnMenuItemClickListener menuItemClickListener;

    public BookmarkAdapter(List<SimpleEmpty> data, SparseIntArray checked) {
        this.data = data;
        this.checked = checked;
    }

    public void setOldParent(int index) {
        this.oldPosition = index;
    }

    @Override
    public BookmarkViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        switch(viewType) {
            case 0: return new BookmarkViewHolder(
                    LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.browser_item_menu, parent, false));
            case 1: return new BookmarkFolderViewHolder(
                    LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.browser_item_menu, parent, false));
        }
        return null;
    }

    @Override
    public void onBindViewHolder(BookmarkViewHolder vh, int index) {
        SimpleEmpty item = data.get(index);
        vh.title.setText(item.text1);
        vh.summary.setText(item.text2);
        // Every holder's constructor installs a FadeDrawable, so this cast holds; a null
        // background skips the highlight step entirely.
        FadeDrawable d = (FadeDrawable) vh.view.getBackground();
        if(d != null) {
            // Playing the fade resets the mark, so it plays only once; for example, after
            // setOldParent(3), binding row 3 starts the fade and sets oldPosition to -1, and later
            // binds of row 3 fall through to the checked or plain state.
            if(this.oldPosition == vh.getAdapterPosition()) {
                d.start();
                this.oldPosition = -1;
            } else if(this.checked.get(index) == item._id) {
                d.showStart();
            } else {
                d.showEnd();
            }
        }
        // The menu shows only while checked is empty, so one checked entry hides the menu on every
        // row.
        vh.menu.setVisibility(checked.size() == 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    public int getItemCount() {
        return this.data.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The value goes straight to onCreateViewHolder as the view type: 0 gives a bookmark row
        // and 1 a folder row.
        return data.get(position).arg2;
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener l) {
        this.menuItemClickListener = l;
    }

    public interface OnMenuItemClickListener {
        void onClick(RecyclerView.ViewHolder vH, MenuItem item);
    }

    class BookmarkViewHolder extends ViewHolder implements View.OnClickListener, PopupMenu.OnMenuItemClickListener {

        View view;
        ImageView icon;
        TextView title;
        TextView summary;
        ImageView menu;

        /**
         * Built on the first tap of the menu button and reused on later taps.
         */
        PopupMenu mPopup;

        BookmarkViewHolder(View v) {
            super(v);
            this.view = v;
            v.setBackground(new FadeDrawable(v.getResources().getColor(R.color.highlight)));
            icon = (ImageView) v.findViewById(R.id.icon);
            // The layout's icon is forced visible and set to a star; the folder subclass swaps the
            // image afterwards.
            icon.setVisibility(View.VISIBLE);
            icon.setImageResource(R.drawable.star);
            title = (TextView) v.findViewById(R.id.title);
            summary = (TextView) v.findViewById(R.id.summary);
            summary.setMaxLines(4);
            menu = (ImageView) v.findViewById(R.id.menu);
            menu.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            switch(v.getId()) {
                case R.id.menu:
                    if(mPopup == null) mPopup = createPopupMenu(v);
                    mPopup.show();
                    break;
            }
        }

        @Override
        public boolean onMenuItemClick(MenuItem item) {
            if(menuItemClickListener != null) menuItemClickListener.onClick(this, item);
            // Returns true even with no listener set, so the menu always treats the item as
            // handled.
            return true;
        }

        protected PopupMenu createPopupMenu(View v) {
            PopupMenu popup = new PopupMenu(v.getContext(), v);
            popup.setOnMenuItemClickListener(this);
            popup.getMenuInflater().inflate(R.menu.browser_bookmark_item_menu, popup.getMenu());
            return popup;
        }
    }

    class BookmarkFolderViewHolder extends BookmarkViewHolder {

        BookmarkFolderViewHolder(View v) {
            super(v);
            icon.setImageResource(R.drawable.folder_star);
            RelativeLayout.LayoutParams params =
                    (RelativeLayout.LayoutParams) icon.getLayoutParams();
            // Centers the icon vertically instead of aligning it to the top, because the folder
            // row hides its summary line.
            params.removeRule(RelativeLayout.ALIGN_PARENT_TOP);
            params.addRule(RelativeLayout.CENTER_VERTICAL);
            icon.setLayoutParams(params);
            summary.setVisibility(View.GONE);
        }

        @Override
        protected PopupMenu createPopupMenu(View v) {
            PopupMenu popup = super.createPopupMenu(v);
            // Hides the open and home-screen entries from the inherited menu; each findItem must
            // find its id in the menu resource, or the setVisible call would throw.
            popup.getMenu().findItem(R.id.open_b).setVisible(false);
            popup.getMenu().findItem(R.id.open_n).setVisible(false);
            popup.getMenu().findItem(R.id.add_to_home).setVisible(false);
            popup.getMenu().findItem(R.id.send_to_launcher).setVisible(false);
            return popup;
        }
    }
}
