package com.solrotra.cloud.office.busi.smartlink.base;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SharePrencesUtilsTest {

    @Test
    public void keepsReadsDefaultsAndForgets() {
        SharePrencesUtils prefs = SharePrencesUtils.getInstance();
        assertEquals("1", prefs.getStringValue(SharePrencesUtils.HEAD_URL));
        assertEquals(Boolean.TRUE, prefs.getValue(SharePrencesUtils.IS_FRIST));

        prefs.setValue(SharePrencesUtils.HEAD_URL, "http://127.0.0.1/a.png");
        prefs.setValue2(SharePrencesUtils.IS_FRIST, false);
        assertEquals("http://127.0.0.1/a.png", SharePrencesUtils.getInstance().getStringValue(SharePrencesUtils.HEAD_URL));
        assertEquals(Boolean.FALSE, SharePrencesUtils.getInstance().getValue(SharePrencesUtils.IS_FRIST));

        prefs.remove(SharePrencesUtils.HEAD_URL);
        assertEquals("1", prefs.getStringValue(SharePrencesUtils.HEAD_URL));
    }
}
