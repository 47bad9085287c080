package com.solrotra.cloud.office.busi.smartlink.appoffice;

import static org.junit.Assert.assertEquals;

import com.facebook.react.bridge.ReactApplicationContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import de.greenrobot.event.EventBus;

@RunWith(RobolectricTestRunner.class)
public class WpsModuleTest {
    private OfficeEvent received;

    public void onEvent(OfficeEvent event) {
        received = event;
    }

    @Test
    public void openWpsPostsTheRequest() {
        EventBus.getDefault().register(this);
        try {
            new WpsModule(new ReactApplicationContext(RuntimeEnvironment.getApplication()))
                    .openWps("http://127.0.0.1:1/office", "doc", "42", "alice", true, false, true, "a.doc");
        } finally {
            EventBus.getDefault().unregister(this);
        }
        assertEquals("http://127.0.0.1:1/office", received.getWeburl());
        assertEquals("doc", received.getFile_type());
        assertEquals("42", received.getFile_id());
        assertEquals("alice", received.getUsername());
        assertEquals(Boolean.TRUE, received.getOnlyread());
        assertEquals(Boolean.FALSE, received.getIstrail());
        assertEquals(Boolean.TRUE, received.getForbinInk());
        assertEquals("a.doc", received.getFile_name());
    }
}
