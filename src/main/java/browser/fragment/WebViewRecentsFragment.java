/*
 * Shows the open web views as a two-column grid of snapshots in a full-screen dialog, and lets the
 * user switch to one, close one, open a new one at the home page, close all, or flip the "private"
 * setting. Each time the dialog is shown, refresh rebuilds the shared list from the
 * WebViewManager, putting the current view first and the others after it, each with a bitmap drawn
 * by getBitmap. Each time it is hidden, those bitmaps are recycled and the list is emptied. The
 * list and adapter are created in onDialogViewCreated, so onHiddenChanged relies on that having
 * run first. Actions that change the set of views end with a back press.
 */
package browser.fragment;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.TimeInterpolator;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.widget.GridView;
import android.widget.ImageView;

import browser.adapter.RecentsAdapter;
import browser.empty.SimpleEmpty;
import browser.webkit.MoeWebFramework;
import browser.webkit.WebViewManager;

import java.util.ArrayList;
import java.util.List;

import moe.browser.R;
import moe.velsania.Settings;

public class WebViewRecentsFragment extends DialogFragment implements View.OnClickListener, RecentsAdapter.OnItemClickListener {
    /**
     * Holds the animator built by the latest onCreateDialogAnimator call, replaced on every call.
     */
    private AnimatorSet anime;

    private TimeInterpolator mEnterInterpolator = new AccelerateDecelerateInterpolator(); //开
    private TimeInterpolator mExitInterpolator = new AccelerateInterpolator(); //关

    private WebViewManager wvm;
    private RecentsAdapter mRecentsAdapter;
    private List<SimpleEmpty> list;
    private ImageView ghost;
    private GridView gv;

    /**
     * Until this is set, the add and clear buttons do nothing and refresh leaves the grid empty,
     * so item clicks and closes only happen once a manager exists.
     */
    public void setWebViewMnager(WebViewManager wvm) {
        this.wvm = wvm;
    }

    /**
     * Before onDialogViewCreated has run, ghost is null and the call is ignored.
     */
    public void setGhostImage(int res) {
        if (ghost != null) {
            ghost.setImageResource(res);
        }
    }

    @Override
    public boolean canDetach() {
        return false;
    }

    @Override
    public View onCreateDialogView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.browser_recents_view, container, false);
    }

    @Override
    public void onDialogViewCreated(final View v, Bundle savedInstanceState) {
        super.onDialogViewCreated(v, savedInstanceState);
        setRadius(0);
        setDimBehiend(0);

        v.findViewById(R.id.back).setOnClickListener(this);
        v.findViewById(R.id.add).setOnClickListener(this);
        v.findViewById(R.id.clear_all).setOnClickListener(this);

        ghost = v.findViewById(R.id.hide_private);
        // The icon is read from the setting only here; after that it changes only through
        // setGhostImage.
        setGhostImage(Settings.getBoolean("private") ? R.drawable.ghost : R.drawable.ghost_off);
        ghost.setOnClickListener(this);
        gv = v.findViewById(R.id.gridview);
        gv.setClipToPadding(false);
        gv.setNumColumns(2);
        // The adapter holds this same list, so refresh and onItemClose change it in place and then
        // call notifyDataSetChanged.
        gv.setAdapter(mRecentsAdapter = new RecentsAdapter(list = new ArrayList<>()));
        mRecentsAdapter.setOnItemClickListener(this);
        v.setBackgroundColor(0xffEEEEEE);

        // 16dp converted to pixels, for example 48px at a density of 3.0, used as the gap between
        // cells in both directions.
        int space = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, gv.getResources().getDisplayMetrics());
        gv.setVerticalSpacing(space);
        gv.setHorizontalSpacing(space);
    }

    @Override
    public WindowInsets onApplyWindowInsets(View view, WindowInsets insets) {
        // Depends on the layout shape: the root's first child is a ViewGroup whose second child is
        // the bottom bar.
        View bottomBar = ((ViewGroup) ((ViewGroup) view).getChildAt(0)).getChildAt(1);
        // The top padding clears the status bar. The bottom padding clears the navigation bar, the
        // bar's measured height and 16dp, so the last row can scroll above the bar, for example 48
        // + 168 + 48 = 264px at density 3.0. setClipToPadding(false) lets cells draw into that
        // padding.
        gv.setPadding(0, insets.getSystemWindowInsetTop(), 0,
                insets.getSystemWindowInsetBottom() +
                        bottomBar.getMeasuredHeight() +
                        (int) TypedValue.applyDimension(
                                TypedValue.COMPLEX_UNIT_DIP,
                                16,
                                getActivity().getResources().getDisplayMetrics()));
        // Lifts the bar's content above the navigation bar while its background still reaches the
        // screen edge.
        bottomBar.setPadding(0, 0, 0, insets.getSystemWindowInsetBottom());
        return insets;
    }

    @Override
    public Animator onCreateDialogAnimator(View v, boolean enter) {
        // A new AnimatorSet for each direction. Enter zooms 1.5 to 1 and fades in over 200ms,
        // easing in and out. Exit zooms 1 to 2 and fades out over 150ms, accelerating.
        anime = new AnimatorSet();
        if (enter) {
            Animator scaleX = ObjectAnimator.ofFloat(v, "ScaleX", 1.5f, 1f);
            Animator scaleY = ObjectAnimator.ofFloat(v, "ScaleY", 1.5f, 1f);
            Animator alpha = ObjectAnimator.ofFloat(v, "Alpha", 0f, 1f);
            anime.playTogether(scaleX, scaleY, alpha);
            anime.setDuration(200);
        } else {
            Animator scaleX = ObjectAnimator.ofFloat(v, "ScaleX", 1f, 2f);
            Animator scaleY = ObjectAnimator.ofFloat(v, "ScaleY", 1f, 2f);
            Animator alpha = ObjectAnimator.ofFloat(v, "Alpha", 1f, 0f);
            anime.playTogether(scaleX, scaleY, alpha);
            anime.setDuration(150);
        }
        anime.setInterpolator(enter ? mEnterInterpolator : mExitInterpolator);
        return anime;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Fills the grid when the fragment starts out visible, the same way a later show does.
        onHiddenChanged(isHidden());
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back:
                getActivity().onBackPressed();
                break;
            case R.id.add:
                if (wvm != null) {
                    MoeWebFramework wv = new MoeWebFramework(getActivity());
                    wv.home();
                    // The new view has already been sent to the home page before it is added with
                    // the true flag.
                    wvm.addWebView(wv, true);
                    getActivity().onBackPressed();
                }
                break;
            case R.id.clear_all:
                if (wvm != null) {
                    wvm.clear(true);
                    getActivity().onBackPressed();
                }
                break;
            case R.id.hide_private:
                // Flips the stored boolean and writes it back through the activity's content
                // resolver.
                Settings.put(getActivity().getContentResolver(), "private", !Settings.getBoolean("private"));
                break;
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        if (hidden) {
            // Recycling every snapshot frees bitmap memory while the grid is hidden; refresh draws
            // new ones on the next show.
            for (SimpleEmpty se : list) {
                Bitmap bitmap = (Bitmap) se.obj;
                if (bitmap != null) {
                    bitmap.recycle();
                }
            }
            list.clear();
        } else {
            refresh();
            // The current view sits at position 0, so this scrolls it back into sight.
            gv.smoothScrollToPosition(0);
        }
    }

    private void refresh() {
        list.clear();
        // Restored by the FragmentManager, the fragment has no manager until the next show: empty.
        MoeWebFramework wv = wvm == null ? null : wvm.getWebView();
        if (wv != null) {
            // The current view's laid-out size is used for every snapshot. If it has not been laid
            // out, width or height is 0 and no bitmaps are drawn.
            int width = (wv.getRight() - wv.getLeft());
            int height = (wv.getBottom() - wv.getTop());
            SimpleEmpty se = new SimpleEmpty();
            list.add(se);
            se.text1 = wv.getTitle();
            wv.setDrawingCacheEnabled(true);
            if (width > 0 && height > 0) {
                se.obj = getBitmap(wv, width, height);
            }
            // arg2 keeps the manager index and obj1 keeps the view itself.
            se.arg2 = wvm.getCurrentIndex();
            se.obj1 = wv;
            for (int i = 0; i < wvm.getCount(); i++) {
                wv = wvm.getWebView(i);
                // Skips the current view, which is already first. With 3 views and current index
                // 1, the list order is 1, 0, 2.
                if (wv != wvm.getWebView()) {
                    SimpleEmpty other = new SimpleEmpty();
                    list.add(other);
                    other.text1 = wv.getTitle();
                    if (width > 0 && height > 0)
                        other.obj = getBitmap(wv, width, height);
                    other.arg2 = i;
                    other.obj1 = wv;
                }
            }
        }
        mRecentsAdapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(RecentsAdapter ra, RecentsAdapter.ViewHolder vh) {
        // Looks the view up in the manager, not by the list position, because moving the current
        // view to the front shifts positions away from manager indices, and a closed tab shifts
        // the indices held in arg2.
        wvm.toggleWebView(wvm.getList().indexOf(list.get(vh.position).obj1));
        getActivity().onBackPressed();
    }

    @Override
    public void onItemClose(RecentsAdapter ra, RecentsAdapter.ViewHolder vh) {
        // The view is removed from the manager first, then its list entry is dropped and its
        // snapshot recycled. Closing the last one leaves the dialog.
        wvm.removeWebView((MoeWebFramework) list.get(vh.position).obj1);
        Bitmap bitmap = (Bitmap) list.remove(vh.position).obj;
        if (bitmap != null) {
            bitmap.recycle();
        }
        mRecentsAdapter.notifyDataSetChanged();
        if (list.size() == 0) {
            getActivity().onBackPressed();
        }
    }

    /**
     * Allocates a width by height ARGB_8888 bitmap, which is 4 bytes per pixel, so 1080×1920 comes
     * to about 8.3 MB. It then draws the view into it. computeScroll advances any scroll in
     * progress, and the negative translate puts the visible region at the bitmap origin.
     */
    public Bitmap getBitmap(MoeWebFramework view, int width, int height) {
        Bitmap bitmap =
                Bitmap.createBitmap(
                        getActivity().getResources().getDisplayMetrics(), width, height, Bitmap.Config.ARGB_8888);
        // Giving the bitmap the screen density keeps it from being rescaled when it is drawn.
        bitmap.setDensity(getResources().getDisplayMetrics().densityDpi);
        Canvas canvas = new Canvas(bitmap);

        view.computeScroll();
        final int restoreCount = canvas.save();
        canvas.translate(-view.getScrollX(), -view.getScrollY());
        view.draw(canvas);
        canvas.restoreToCount(restoreCount);
        // Detaches the bitmap from the canvas so that only the returned reference remains.
        canvas.setBitmap(null);

        return bitmap;
    }
}
