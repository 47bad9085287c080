/*
 * Exposes openWps to React Native JavaScript under the name returned by getName. Each call passes
 * its arguments unchanged to OfficeEvent.post, which publishes an OfficeEvent on the default
 * EventBus.
 */
package com.solrotra.cloud.office.busi.smartlink.appoffice;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

public class WpsModule extends ReactContextBaseJavaModule {
    public WpsModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @ReactMethod
    public void openWps(String weburl, String file_type, String file_id, String username, Boolean onlyread, Boolean istrail, boolean isForbidInk, String file_name) {
        // Boxing the primitive keeps forbidInk non-null when OfficeEvent.post unboxes it.
        OfficeEvent.post(weburl, file_type, file_id, username, onlyread, istrail, Boolean.valueOf(isForbidInk), file_name);
    }

    @Override
    public String getName() {
        return "WpsModule";
    }
}
