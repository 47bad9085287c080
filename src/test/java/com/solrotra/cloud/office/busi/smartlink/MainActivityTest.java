/*
 * Starts MainActivity under Robolectric and checks what startup sets up: the support action bar,
 * the static application context, the native modules and view managers of the app's React Native
 * host, and delivery of OfficeEvent posts only to a live activity. start() and destroyStarted()
 * are also used by AppUpdateTest and VpnLoginTest, which start activities the same way and end
 * them in their own tear-downs.
 */
package com.solrotra.cloud.office.busi.smartlink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.shell.MainReactPackage;
import com.facebook.react.uimanager.ViewManager;
import com.solrotra.cloud.office.busi.smartlink.appoffice.OfficeEvent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Static so that any test class's tear-down can reach every controller that start() built.
     */
    private static final List<ActivityController<MainActivity>> started = new ArrayList<>();

    static ActivityController<MainActivity> start() {
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        // The same host step that StartExample takes, done on the shared application before the
        // activity is built.
        app.getApplicationInfo().nativeLibraryDir = new File(app.getCacheDir(), "lib").getPath();
        // setup() takes the activity through create, start and resume before returning the
        // controller.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        started.add(controller);
        return controller;
    }

    /** Ends what start() started: the default EventBus outlives a test here, and so would their subscriptions. */
    static void destroyStarted() {
        for (ActivityController<MainActivity> controller : started) {
            // Activities that a test already destroyed itself, as the OfficeEvent test does, are
            // skipped.
            if (!controller.get().isDestroyed()) {
                controller.destroy();
            }
        }
        started.clear();
    }

    @After
    public void tearDown() {
        destroyStarted();
    }

    @SuppressWarnings("unchecked")
    @Test
    public void startCreatesTheActivityAndEveryModule() throws Exception {
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        assertTrue(start().get().getSupportActionBar() != null);
        assertEquals(app, MainApplication.getAppContext());

        // getPackages is not public on ReactNativeHost, so it is reached by reflection; the call
        // runs the app host's own version.
        Method getPackages = ReactNativeHost.class.getDeclaredMethod("getPackages");
        getPackages.setAccessible(true);
        List<ReactPackage> packages = (List<ReactPackage>) getPackages.invoke(app.getReactNativeHost());
        // The first package is React Native's own, and subList(1, ...) leaves it out of the names.
        assertTrue(packages.get(0) instanceof MainReactPackage);
        ReactApplicationContext context = new ReactApplicationContext(app);
        List<String> names = new ArrayList<>();
        for (ReactPackage reactPackage : packages.subList(1, packages.size())) {
            for (NativeModule module : reactPackage.createNativeModules(context)) {
                names.add(module.getName());
            }
            for (ViewManager manager : reactPackage.createViewManagers(context)) {
                names.add(manager.getName());
            }
        }
        // Names are collected per package, modules before view managers, so DocumentView coming
        // first means the first app package creates no modules.
        assertEquals(Arrays.asList("DocumentView", "WpsModule", "VpnModule", "DocumentModule", "PusherModule"), names);
    }

    @Test
    public void officeEventReachesTheLiveActivity() {
        ActivityController<MainActivity> controller = start();
        // Only the post made while the activity is alive is logged, so the log holds one entry for
        // a.doc.
        OfficeEvent.post("http://127.0.0.1:1/office", "doc", "7", "alice", true, false, "a.doc");
        controller.destroy();
        OfficeEvent.post("http://127.0.0.1:1/office", "doc", "8", "alice", true, false, "b.doc");
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("MainActivity");
        assertEquals(1, logs.size());
        assertEquals("OfficeEvent a.doc", logs.get(0).msg);
    }
}
