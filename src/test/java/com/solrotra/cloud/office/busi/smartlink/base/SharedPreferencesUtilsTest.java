/*
 * Checks the SharedPreferencesUtils singleton against Robolectric's preferences. Before any write,
 * HEAD_URL reads "1" and IS_FIRST reads TRUE. Values written are seen through later getInstance()
 * calls, and remove brings HEAD_URL back to "1".
 */
package com.solrotra.cloud.office.busi.smartlink.base;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SharedPreferencesUtilsTest {

    @Test
    public void keepsReadsDefaultsAndForgets() {
        SharedPreferencesUtils prefs = SharedPreferencesUtils.getInstance();
        assertEquals("1", prefs.getStringValue(SharedPreferencesUtils.HEAD_URL));
        assertEquals(Boolean.TRUE, prefs.getValue(SharedPreferencesUtils.IS_FIRST));

        prefs.setValue(SharedPreferencesUtils.HEAD_URL, "http://127.0.0.1/a.png");
        prefs.setBooleanValue(SharedPreferencesUtils.IS_FIRST, false);
        // Reading through a fresh getInstance() call checks that the write reached the shared
        // store, not only this reference.
        assertEquals("http://127.0.0.1/a.png", SharedPreferencesUtils.getInstance().getStringValue(SharedPreferencesUtils.HEAD_URL));
        assertEquals(Boolean.FALSE, SharedPreferencesUtils.getInstance().getValue(SharedPreferencesUtils.IS_FIRST));

        prefs.remove(SharedPreferencesUtils.HEAD_URL);
        assertEquals("1", prefs.getStringValue(SharedPreferencesUtils.HEAD_URL));
    }
}
