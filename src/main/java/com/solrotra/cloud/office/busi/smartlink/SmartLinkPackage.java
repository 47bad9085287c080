/*
 * Registers the app's own native modules with React Native. Each createNativeModules call builds
 * new WpsModule, VpnModule, DocumentModule and PusherModule instances, all bound to the given
 * React context, and the package adds no views.
 */
package com.solrotra.cloud.office.busi.smartlink;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;
import com.solrotra.cloud.office.busi.smartlink.appoffice.WpsModule;
import com.solrotra.cloud.office.busi.smartlink.document.module.DocumentModule;
import com.solrotra.cloud.office.busi.smartlink.pusher.PusherModule;
import com.solrotra.cloud.office.busi.smartlink.vpn.VpnModule;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The app's native modules, called by its JavaScript.
 */
public class SmartLinkPackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        return Arrays.<NativeModule>asList(
                new WpsModule(reactContext),
                new VpnModule(reactContext),
                new DocumentModule(reactContext),
                new PusherModule(reactContext));
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        // The document view does not come from here; it comes from RCTDocumentViewPackage, which
        // MainApplication lists separately.
        return Collections.emptyList();
    }
}
