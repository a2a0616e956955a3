/*
 * Wraps fragment transactions: opening a screen by class on top of the activity content and
 * committing without the saved-state check.
 */
package browser.utils;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;

public class FragmentUtils {
    /**
     * Commits without the state check, so a transaction made after the activity saved its state
     * is still applied instead of throwing.
     */
    public static void commit(FragmentTransaction ft) {
        ft.commitAllowingStateLoss();
    }

    /**
     * Creates the fragment with the given arguments and adds it over the activity content, tagged
     * with its class name and on the back stack, so Back removes it again.
     */
    public static <T extends Fragment> T open(FragmentManager fm, Class<T> cls, Bundle args) {
        T fragment;
        try {
            // This needs a no-argument constructor. Any reflective failure becomes an unchecked
            // exception.
            fragment = cls.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
        fragment.setArguments(args);
        // The class-name tag lets the open fragment be found again with
        // findFragmentByTag(cls.getName()).
        commit(fm.beginTransaction().add(android.R.id.content, fragment, cls.getName()).addToBackStack(null));
        return fragment;
    }

    /**
     * Opens the fragment as above, with caller as its target fragment, through which it can hand
     * a result back.
     */
    public static <T extends Fragment> T open(FragmentManager fm, Class<T> cls, Fragment caller) {
        // The cast picks the Bundle overload. Without it, a bare null would match both overloads.
        T fragment = open(fm, cls, (Bundle) null);
        fragment.setTargetFragment(caller, 0);
        return fragment;
    }
}
