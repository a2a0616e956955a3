/*
 * Checks under Robolectric that moe.browser.R and moe.zendezo.R give the same id and the same text
 * for app_name, and that the application's package name is moe.browser.
 */
package moe.browser;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {
    @Test
    public void resourcesKeepTheCommittedIds() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals(moe.zendezo.R.string.app_name, R.string.app_name);
        assertEquals("moe.browser", context.getPackageName());
        assertEquals(context.getString(R.string.app_name), context.getString(moe.zendezo.R.string.app_name));
    }
}
