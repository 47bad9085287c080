/*
 * Checks WpsModule.openWps end to end against a StandInServer and a MainActivity set up by
 * Robolectric. The first call downloads record 42 into the cache's office folder and starts a VIEW
 * intent that carries the three flags. The second call asks for record 43, which has no file, and
 * must show a toast without starting anything. awaitStartedActivity lets the download thread post
 * its result to the main looper, which the test then runs.
 */
package com.solrotra.cloud.office.busi.smartlink.appoffice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.facebook.react.bridge.ReactApplicationContext;
import com.solrotra.cloud.office.busi.smartlink.MainActivity;
import com.solrotra.cloud.office.busi.smartlink.MainApplication;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class OpenWpsTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void openWpsDownloadsTheRecordAndOpensItInTheOfficeApp() throws Exception {
        // Port 0 lets the server take any free port, and server.url builds addresses against it;
        // what the server answers comes from files under getFolder().
        StandInServer server = new StandInServer(0, temp.newFolder());
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        app.getApplicationInfo().nativeLibraryDir = new File(app.getCacheDir(), "lib").getPath();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        try {
            byte[] doc = "the record's document".getBytes(StandardCharsets.UTF_8);
            // The record id is the file name under office/, so these bytes answer record 42;
            // nothing is written for 43.
            Files.write(new File(server.getFolder(), "office/42").toPath(), doc);
            WpsModule wps = new WpsModule(new ReactApplicationContext(app));
            // The three booleans go in as true, false, true and come back as the readOnly,
            // revisionTrace and forbidInk extras asserted below; the last argument names the local
            // copy.
            wps.openWps(server.url("/office/msg"), "doc", "42", "alice", true, false, true, "a.doc");
            Intent intent = awaitStartedActivity(controller.get());
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            // Each default passed to getBooleanExtra is the opposite of the expected value, so a
            // missing extra fails the check instead of passing on the default.
            assertTrue(intent.getBooleanExtra("readOnly", false));
            assertFalse(intent.getBooleanExtra("revisionTrace", true));
            assertTrue(intent.getBooleanExtra("forbidInk", false));
            // shared through the app's FileProvider from the cache folder
            assertEquals("content://com.asean.wanban.oa.project.provider/cache/office/a.doc", intent.getData().toString());
            // The cached copy takes its name from the last argument rather than the record id, and
            // holds the served bytes unchanged.
            assertArrayEquals(doc, Files.readAllBytes(new File(app.getCacheDir(), "office/a.doc").toPath()));

            // a record the server has no file for: no office app, a toast
            wps.openWps(server.url("/office/msg"), "doc", "43", "alice", false, true, false, "b.doc");
            // awaitStartedActivity also returns at the first toast, so null here means the failure
            // was reported without any activity starting.
            assertNull(awaitStartedActivity(controller.get()));
            assertEquals("文档下载失败", ShadowToast.getTextOfLatestToast());
        } finally {
            // Doing this in finally keeps a failed assertion from leaving the activity alive and
            // the server running.
            controller.destroy();
            server.stop();
        }
    }

    /** Runs the main looper until the download thread has started an activity, for at most 5 s. */
    private static Intent awaitStartedActivity(MainActivity activity) throws InterruptedException {
        // 50 rounds of 100 ms give the 5 s limit; each round sleeps first so the download thread
        // can post, then idles the main looper to run what it posted.
        for (int i = 0; i < 50; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(activity).getNextStartedActivity();
            // Either outcome ends the wait; when only a toast appeared, the intent returned is
            // null.
            if (intent != null || ShadowToast.shownToastCount() > 0) {
                return intent;
            }
        }
        return null;
    }
}
