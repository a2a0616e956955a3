package browser.fragment;

/**
 * The base of the app's own full-screen fragments.
 */
public class Fragment extends android.app.Fragment {
}
