/*
 * A plain FrameLayout subclass with only a context constructor, so it can be made in code but not
 * inflated from XML.
 */
package browser.widget;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * The full-screen layer over the main screen (id dialog) that holds in-window dialogs. While
 * empty it lets every touch through to the screen below.
 */
public class DialogLayout extends FrameLayout {

    public DialogLayout(Context context) {
        super(context);
    }
}
