/*
 * Builds a FrameLayout root inside android.R.id.content, puts the subclass panel in it as its only
 * child, and tints the root to dim the screen. show either adds the fragment or, after a dismiss
 * that only hid it, unhides it and replays the enter animator. dismiss runs the exit animator and
 * then removes or hides the fragment through finish. mDialogView exists only between onViewCreated
 * and onDestroyView, so animator and outline calls outside that span do nothing.
 */
package browser.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Outline;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.WindowInsets;
import android.widget.FrameLayout;

import browser.utils.FragmentUtils;
import browser.widget.PopupList;

import moe.browser.R;

/**
 * A fragment shown over the activity content like a dialog: a panel (the dialog view) on a dim
 * layer that fills the screen. Subclasses give the panel through onCreateDialogView and set it up
 * in onDialogViewCreated, which runs before onActivityCreated.
 */
public abstract class DialogFragment extends Fragment {
    /**
     * A negative radius means none was set, so the outline falls back to 8dp.
     */
    private float radius = -1;
    /**
     * Stored so that onViewCreated can apply a value set before the view exists.
     */
    private float dim = 0.5f;
    private View mDialogView;

    /**
     * Adds the fragment over the activity content, tagged with its class name, or shows it again
     * if an earlier dismiss only hid it.
     */
    public void show(FragmentManager manager) {
        // A fragment that is already added can't be added again, so this branch only unhides it,
        // and one that is already visible is left as it is.
        if (isAdded()) {
            if (isHidden()) {
                FragmentUtils.commit(manager.beginTransaction().show(this));
                startAnimator(true);
            }
        } else {
            // A fresh add gets its enter animation from onViewCreated, not here.
            FragmentUtils.commit(manager.beginTransaction().add(android.R.id.content, this, getClass().getName()));
        }
    }

    /**
     * Plays the exit animator, then removes the fragment, or only hides it when canDetach() is
     * false.
     */
    public void dismiss() {
        // With no panel, because the view is gone, or with no animator, the fragment leaves at
        // once.
        Animator anime = mDialogView == null ? null : onCreateDialogAnimator(mDialogView, false);
        if (anime == null) {
            finish();
            return;
        }
        anime.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // The animator may be kept and reused by the subclass, so the listener goes.
                animation.removeListener(this);
                finish();
            }
        });
        anime.start();
    }

    private void finish() {
        FragmentManager fm = getFragmentManager();
        // The fragment may already be detached when a late animation ends, and then there is
        // nothing to commit.
        if (fm == null) return;
        FragmentTransaction ft = fm.beginTransaction();
        if (canDetach()) {
            ft.remove(this);
        } else {
            ft.hide(this);
        }
        FragmentUtils.commit(ft);
    }

    private void startAnimator(boolean enter) {
        if (mDialogView == null) return;
        Animator anime = onCreateDialogAnimator(mDialogView, enter);
        if (anime != null) anime.start();
    }

    /**
     * False keeps the fragment (hidden) when dismissed, so it can be shown again as it was.
     */
    public boolean canDetach() {
        return true;
    }

    /**
     * Whether a touch on the dim layer outside the panel dismisses the fragment.
     */
    public boolean cancelableOnTouchOutside() {
        return true;
    }

    /**
     * Whether the panel gets the standard dialog background; false leaves the background of the
     * dialog view as it is.
     */
    public boolean useSystemBackground() {
        return true;
    }

    /**
     * The corner radius of the panel in pixels; 8dp unless set.
     */
    public void setRadius(float radius) {
        this.radius = radius;
        // invalidateOutline makes the provider run again and pick up the new radius.
        if (mDialogView != null) mDialogView.invalidateOutline();
    }

    /**
     * How dark the layer behind the panel is, from 0 (clear) to 1 (black).
     */
    public void setDimBehiend(float dim) {
        this.dim = dim;
        View view = getView();
        // Example: a dim of 0.5 gives alpha Math.round(127.5) = 128, a half-transparent black.
        if (view != null) view.setBackgroundColor(Color.argb(Math.round(dim * 255), 0, 0, 0));
    }

    /**
     * The panel, inflated with parent as its parent but not attached to it.
     */
    public abstract View onCreateDialogView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState);

    /**
     * Makes the panel keep its own touches, gives it its background and clips it to the rounded
     * corners. Subclasses call it first.
     */
    public void onDialogViewCreated(View view, Bundle savedInstanceState) {
        // A clickable panel consumes its own taps, so they never reach the root, whose click
        // listener would dismiss.
        view.setClickable(true);
        if (useSystemBackground()) {
            view.setBackgroundResource(R.drawable.dialog_background);
        }
        view.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                // The radius is read on every outline pass, which is why setRadius only needs to
                // invalidate the outline.
                float r = radius >= 0 ? radius : TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, view.getResources().getDisplayMetrics());
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), r);
            }
        });
        view.setClipToOutline(true);
    }

    /**
     * The animator played on the panel when it is shown (enter) and before it goes; null for none.
     * By default the panel fades in and out.
     */
    public Animator onCreateDialogAnimator(View view, boolean enter) {
        Animator anime = enter ? ObjectAnimator.ofFloat(view, View.ALPHA, 0f, 1f) : ObjectAnimator.ofFloat(view, View.ALPHA, 1f, 0f);
        anime.setDuration(200);
        return anime;
    }

    /**
     * Receives the window insets for the panel. By default the dim layer takes them as padding,
     * which keeps the panel clear of the system bars.
     */
    public WindowInsets onApplyWindowInsets(View view, WindowInsets insets) {
        ((View) view.getParent()).setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
                insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
        // Returned unchanged, not consumed.
        return insets;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout root = new FrameLayout(inflater.getContext());
        // Only taps on the dim area reach this listener, because the clickable panel takes its
        // own.
        root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (cancelableOnTouchOutside()) dismiss();
            }
        });
        // Passing root lets the panel's layout params be generated as FrameLayout params, which
        // the gravity check below relies on.
        View view = onCreateDialogView(inflater, root, savedInstanceState);
        // A panel whose layout names no gravity sits at the bottom, as a sheet.
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        // Example: a layout with no layout_gravity keeps UNSPECIFIED_GRAVITY and is moved to
        // bottom-centre, while one that names center stays centred.
        if (lp instanceof FrameLayout.LayoutParams && ((FrameLayout.LayoutParams) lp).gravity == FrameLayout.LayoutParams.UNSPECIFIED_GRAVITY) {
            ((FrameLayout.LayoutParams) lp).gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        }
        root.addView(view);
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The panel is child 0 of the root built in onCreateView.
        mDialogView = ((ViewGroup) view).getChildAt(0);
        setDimBehiend(dim);
        // The insets arrive on the panel, but by default they are applied to its parent, the dim
        // root.
        mDialogView.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
            @Override
            public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                return DialogFragment.this.onApplyWindowInsets(v, insets);
            }
        });
        // onDialogViewCreated runs before the inset request and the enter animator, so a subclass
        // can change the panel before it is laid out or animated.
        onDialogViewCreated(mDialogView, savedInstanceState);
        view.requestApplyInsets();
        startAnimator(true);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cleared so that dismiss and startAnimator do not touch a destroyed view.
        mDialogView = null;
    }

    /**
     * PopupList's listener, for panels that show the activity background behind them.
     */
    protected static class GlobalLayoutListener extends PopupList.GlobalLayoutListener {
        public GlobalLayoutListener(View view, Bitmap bitmap) {
            super(view, bitmap);
        }
    }
}
