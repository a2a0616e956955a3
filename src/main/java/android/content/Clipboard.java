/*
 * Subclass of ClipboardManager whose package-private constructor passes the context and handler to
 * the parent, and whose setText override hands the text unchanged to the deprecated parent method.
 */
package android.content;

import android.os.Handler;
import android.os.ServiceManager.ServiceNotFoundException;

public class Clipboard extends ClipboardManager {
    Clipboard(Context context, Handler handler) throws ServiceNotFoundException {
        super(context, handler);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void setText(final CharSequence text) {
        super.setText(text);
    }
}
