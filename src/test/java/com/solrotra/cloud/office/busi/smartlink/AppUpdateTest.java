/*
 * Exercises the app's update check under Robolectric. Each test points the static
 * IappOfficeTagManager.VERSION_URL at a local StandInServer, serves an APK named after a version,
 * starts MainActivity, and watches the cache file gulf.apk, the latest ProgressDialog and any
 * started activity. The tests expect an installer only when the package manager reports the
 * archive's signature as the one setUp gives the installed app. setUp and tearDown restore the
 * static URL, clear FileProvider's cached roots and destroy started activities, because all of
 * these outlive a single test.
 */
package com.solrotra.cloud.office.busi.smartlink;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Looper;
import android.support.v4.content.FileProvider;

import com.solrotra.cloud.office.busi.smartlink.appoffice.IappOfficeTagManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Callable;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class AppUpdateTest {
    /**
     * setUp makes this the installed app's signature, and the first test gives the archive the
     * same one.
     */
    private static final Signature APP_KEY = new Signature("3082010a0282010100a1");

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The download target: the installer URI asserted below ends in /cache/gulf.apk, the
     * provider's mapping of this file.
     */
    private final File apk = new File(app.getCacheDir(), "gulf.apk");
    private StandInServer server;
    private String settingUrl;
    /**
     * Holds the served bytes so each test can compare the download byte for byte.
     */
    private byte[] offered;

    /**
     * FileProvider keeps each authority's roots in a static cache, which outlives a test here, and each test has
     * its own cache folder.
     */
    private static void forgetFileProviderRoots() throws Exception {
        // The field is static, so get(null) reads it; if the support library lacks a field by this
        // name, getDeclaredField throws and setUp fails.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    @Before
    public void setUp() throws Exception {
        forgetFileProviderRoots();
        server = new StandInServer(0, tmp.getRoot());
        // The old value is kept so tearDown can restore it; otherwise later tests would reach a
        // stopped server.
        settingUrl = IappOfficeTagManager.VERSION_URL;
        IappOfficeTagManager.VERSION_URL = server.url("/update/version");
        // Gives the installed package a signature in the shadow package manager, for comparison
        // with the archive's.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[]{APP_KEY};
    }

    @After
    public void tearDown() throws Exception {
        MainActivityTest.destroyStarted();
        forgetFileProviderRoots();
        IappOfficeTagManager.VERSION_URL = settingUrl;
        server.stop();
    }

    private void offer(String version) throws Exception {
        offered = new byte[100000];
        // Seed 1 makes every test serve the same 100000 bytes; only the file name carries the
        // version.
        new Random(1).nextBytes(offered);
        Files.write(new File(server.getFolder(), "update/" + version + ".apk").toPath(), offered);
    }

    /** The package manager's reading of the downloaded archive. */
    private void archiveSignedWith(Signature key) {
        PackageInfo archive = new PackageInfo();
        archive.packageName = app.getPackageName();
        archive.signatures = new Signature[]{key};
        // The archive info is keyed by this exact path, so it must match where the app writes the
        // download.
        shadowOf(app.getPackageManager()).setPackageArchiveInfo(apk.getPath(), archive);
    }

    private static void waitFor(Callable<Boolean> done) throws Exception {
        // The loop polls every 20 ms for up to 20 seconds and idles the main looper each round so
        // that work posted to the main thread, such as dialog updates and activity starts,
        // actually runs.
        long end = System.currentTimeMillis() + 20000;
        while (!done.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static Callable<Boolean> downloadDone() {
        return () -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            // The download counts as finished only when the latest dialog is a ProgressDialog at
            // 100 that is no longer showing.
            return dialog instanceof ProgressDialog && ((ProgressDialog) dialog).getProgress() == 100 && !dialog.isShowing();
        };
    }

    @Test
    public void higherVersionIsDownloadedAndInstalledWhenSignedLikeTheApp() throws Exception {
        offer("1.0.1");
        archiveSignedWith(APP_KEY);
        // Granting storage up front keeps the app from asking for it.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowActivity activity = shadowOf(MainActivityTest.start().get());
        // The installer launch is the first activity start the shadow records.
        waitFor(() -> activity.peekNextStartedActivity() != null);

        assertArrayEquals(offered, Files.readAllBytes(apk.toPath()));
        assertTrue(downloadDone().call());
        Intent installer = activity.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        // The installer gets a FileProvider content URI, not a file path.
        assertEquals("content://com.asean.wanban.oa.project.provider/cache/gulf.apk", installer.getData().toString());
        assertEquals("application/vnd.android.package-archive", installer.getType());
    }

    @Test
    public void archiveSignedOtherwiseOpensNoInstaller() throws Exception {
        offer("1.1.0");
        archiveSignedWith(new Signature("3082010a0282010100b2"));
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowActivity activity = shadowOf(MainActivityTest.start().get());
        // The download still completes here; only the installer launch is expected to be missing.
        waitFor(downloadDone());

        assertArrayEquals(offered, Files.readAllBytes(apk.toPath()));
        // One more idle flushes any start still queued before the check for none.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(activity.getNextStartedActivity());
    }

    @Test
    public void equalVersionDownloadsNothing() throws Exception {
        offer("1.0.0");
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivityTest.start();
        // With nothing positive to wait for, the looper runs for a fixed 3 seconds before the
        // checks that no file was written and no dialog was shown.
        long end = System.currentTimeMillis() + 3000;
        while (System.currentTimeMillis() < end) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(apk.exists());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void withoutWritePermissionAsksAndDownloadsAfterTheGrant() throws Exception {
        offer("2.0.0");
        MainActivity activity = MainActivityTest.start().get();
        // Without write permission, the app asks for read and write storage under request code 1
        // and downloads nothing yet.
        waitFor(() -> shadowOf(activity).getLastRequestedPermission() != null);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(1, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                request.requestedPermissions);
        assertFalse(apk.exists());

        // The test grants the permissions in the shadow and delivers the result to the activity
        // itself.
        shadowOf(app).grantPermissions(request.requestedPermissions);
        activity.onRequestPermissionsResult(1, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        waitFor(downloadDone());
        assertArrayEquals(offered, Files.readAllBytes(apk.toPath()));
    }
}
