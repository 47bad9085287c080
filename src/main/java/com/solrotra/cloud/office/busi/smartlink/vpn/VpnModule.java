/*
 * Exposes a method to React Native JavaScript under the name "VpnModule"; calling openVpn posts a
 * VpnEvent with the fixed callback id "1" and the given address.
 */
package com.solrotra.cloud.office.busi.smartlink.vpn;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

public class VpnModule extends ReactContextBaseJavaModule {
    public VpnModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @ReactMethod
    public void openVpn(String apiIp) {
        VpnEvent.post("1", apiIp);
    }

    @Override
    public String getName() {
        // JavaScript looks the module up by this string, so renaming it breaks existing callers.
        return "VpnModule";
    }
}
