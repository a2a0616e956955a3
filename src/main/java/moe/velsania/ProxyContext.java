package moe.velsania;

import android.content.Context;
import android.content.ContextWrapper;

import java.io.File;

/**
 * Context wrapper that redirects the cache directory to a sibling path
 * (the original cache path with "1" appended) and reports itself as its
 * own base context.
 */
public class ProxyContext extends ContextWrapper {
    private File cache;
    public ProxyContext(Context base) {
        super(base);

        // Computed once at construction, e.g. ".../cache" becomes ".../cache1", a sibling rather
        // than a subdirectory.
        cache = new File(super.getCacheDir().getAbsolutePath().concat("1"));
    }

    @Override
    public File getCacheDir() {
        // Made on demand, as the wrapped context makes its own cache directory.
        cache.mkdirs();
        return cache;
    }

    @Override
    public Context getBaseContext() {
        // Unwrapping through getBaseContext never reaches the wrapped context.
        return this;
    }
}
