package com.solrotra.cloud.office.busi.smartlink;

import static org.robolectric.Shadows.shadowOf;

import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.shell.MainReactPackage;
import com.facebook.react.uimanager.ViewManager;
import com.solrotra.cloud.office.busi.smartlink.appoffice.WpsModule;
import com.solrotra.cloud.office.busi.smartlink.document.module.DocumentModule;
import com.solrotra.cloud.office.busi.smartlink.vpn.VpnManagerPermission;
import com.solrotra.cloud.office.busi.smartlink.vpn.VpnModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.lang.reflect.Method;
import java.util.List;

/**
 * Starts the app here: Robolectric is the Android host, and React Native's JavaScript side is not in this
 * repository. Run: bash build.sh test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @SuppressWarnings("unchecked")
    @Test
    public void start() throws Exception {
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        // The host's part: Android sets the folder of the app's native libraries, Robolectric leaves it null.
        app.getApplicationInfo().nativeLibraryDir = new File(app.getCacheDir(), "lib").getPath();
        // ... and the user has granted the app's permissions.
        shadowOf(app).grantPermissions(VpnManagerPermission.ALL_PERMISSIONS_WE_NEED);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println("started " + activity.getClass().getName() + " as " + app.getClass().getName());

        // The JavaScript side's part: the bridge builds the modules from the application's packages.
        ReactApplicationContext context = new ReactApplicationContext(app);
        context.onHostResume(activity);
        Method getPackages = ReactNativeHost.class.getDeclaredMethod("getPackages");
        getPackages.setAccessible(true);
        List<ReactPackage> packages = (List<ReactPackage>) getPackages.invoke(app.getReactNativeHost());
        for (ReactPackage reactPackage : packages) {
            System.out.println("package " + reactPackage.getClass().getName());
            if (reactPackage instanceof MainReactPackage) {
                // React Native's own modules and views: the bridge makes them when scripts ask for them.
                continue;
            }
            for (NativeModule module : reactPackage.createNativeModules(context)) {
                System.out.println("  module " + module.getName());
                if (module instanceof WpsModule) {
                    ((WpsModule) module).openWps("http://127.0.0.1:18080/office", "doc", "1", "demo", true, false, false, "a.doc");
                } else if (module instanceof VpnModule) {
                    ((VpnModule) module).openVpn("127.0.0.1");
                } else if (module instanceof DocumentModule) {
                    ((DocumentModule) module).isDocumentModified(new Callback() {
                        @Override
                        public void invoke(Object... args) {
                            System.out.println("  DocumentModule.isDocumentModified -> " + args[0]);
                        }
                    });
                }
            }
            for (ViewManager manager : reactPackage.createViewManagers(context)) {
                System.out.println("  view manager " + manager.getName());
            }
        }
        // What the scripts' calls made MainActivity do.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MainActivity")) {
            System.out.println("MainActivity: " + item.msg);
        }
    }
}
