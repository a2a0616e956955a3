/*
 * Pairs an intent that can open the page in another app with the activity found for it, as two
 * public mutable fields. The one-argument constructor leaves info null, which stands for no
 * handler found.
 */
package browser.content;

import android.content.Intent;
import android.content.pm.ActivityInfo;

/**
 * An intent that can open the page in another app, with the activity that handles it. info is null
 * when no installed activity was found for the intent.
 */
public class IntentInfo {
    public Intent intent;
    public ActivityInfo info;

    public IntentInfo(Intent intent, ActivityInfo info) {
        this.intent = intent;
        this.info = info;
    }

    public IntentInfo(Intent intent) {
        this(intent, null);
    }
}
