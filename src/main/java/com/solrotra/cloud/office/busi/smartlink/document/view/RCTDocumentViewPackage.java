/*
 * Groups the document view for React Native registration, adding no native modules and one
 * RCTDocumentViewManager built with the given context.
 */
package com.solrotra.cloud.office.busi.smartlink.document.view;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Arrays;
import java.util.List;

public class RCTDocumentViewPackage implements ReactPackage{

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // An empty list, so DocumentModule is not registered through this package.
        return Arrays.<NativeModule>asList();
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Arrays.<ViewManager>asList(new RCTDocumentViewManager(reactContext));
    }
}
