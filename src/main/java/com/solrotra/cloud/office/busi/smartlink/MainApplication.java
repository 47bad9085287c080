/*
 * Hosts the React Native runtime for the app. The host built here loads three packages (the stock
 * one, the document view package and SmartLinkPackage), whose modules and views the script can
 * then reach. onCreate keeps the application context in a static field, so that code holding no
 * Context, such as the preference and resource lookups, can get one through getAppContext.
 */
package com.solrotra.cloud.office.busi.smartlink;

import android.app.Application;
import android.content.Context;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.shell.MainReactPackage;
import com.solrotra.cloud.office.busi.smartlink.document.view.RCTDocumentViewPackage;

import java.util.Arrays;
import java.util.List;

/**
 * The React Native application. SoLoader is initialised by the ReactInstanceManager, not here.
 */
public class MainApplication extends Application implements ReactApplication {
    /**
     * Null until onCreate runs, so any getAppContext call made earlier returns null.
     */
    private static Context appContext;

    private final ReactNativeHost mReactNativeHost = new ReactNativeHost(this) {
        @Override
        public boolean getUseDeveloperSupport() {
            // Developer support stays off, so no dev menu or packager connection is offered.
            return false;
        }

        @Override
        protected List<ReactPackage> getPackages() {
            return Arrays.<ReactPackage>asList(
                    new MainReactPackage(),
                    new RCTDocumentViewPackage(),
                    new SmartLinkPackage());
        }
    };

    @Override
    public ReactNativeHost getReactNativeHost() {
        return mReactNativeHost;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
    }

    public static Context getAppContext() {
        return appContext;
    }
}
