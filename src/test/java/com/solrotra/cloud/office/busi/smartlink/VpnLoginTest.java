/*
 * Checks VpnModule's login against VpnClient's static state. With every permission granted,
 * openVpn passes the address to VpnClient at once. With one permission denied, it shows a reason
 * dialog, asks for that permission, and logs in only when a result grants it. Each test starts
 * MainActivity first and calls openVpn through a fresh module, and tearDown destroys the
 * activities.
 */
package com.solrotra.cloud.office.busi.smartlink;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.facebook.react.bridge.ReactApplicationContext;
import com.solrotra.cloud.office.busi.smartlink.vpn.VpnManagerPermission;
import com.solrotra.cloud.office.busi.smartlink.vpn.VpnModule;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import vpnclient.VpnClient;

@RunWith(RobolectricTestRunner.class)
public class VpnLoginTest {

    @After
    public void tearDown() {
        MainActivityTest.destroyStarted();
    }

    private static void openVpn(String apiIp) {
        // Each call builds a new context and module, so no module state carries from one call to
        // the next.
        new VpnModule(new ReactApplicationContext(RuntimeEnvironment.getApplication())).openVpn(apiIp);
    }

    @Test
    public void allPermissionsGrantedLogsIn() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(VpnManagerPermission.ALL_PERMISSIONS_WE_NEED);
        MainActivityTest.start();
        openVpn("127.0.0.1");
        assertEquals("127.0.0.1", VpnClient.getAddress());
        assertEquals(VpnManagerPermission.USER, VpnClient.getUser());
    }

    @Test
    public void missingPermissionIsAskedForAndItsResultDecides() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(VpnManagerPermission.ALL_PERMISSIONS_WE_NEED);
        // Only READ_PHONE_STATE is withheld, so the request checked below lists just that one
        // permission.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(android.Manifest.permission.READ_PHONE_STATE);
        MainActivity activity = MainActivityTest.start().get();
        openVpn("127.0.0.2");
        assertNotEquals("127.0.0.2", VpnClient.getAddress());

        AlertDialog reason = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("VPN需要相关权限，请在授权页面进行授权", shadowOf(reason).getMessage().toString());
        // The request appears only after the positive button is clicked and the main looper runs.
        reason.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(VpnManagerPermission.PERMISSION_REQUEST_CODE, request.requestCode);
        assertArrayEquals(new String[]{android.Manifest.permission.READ_PHONE_STATE}, request.requestedPermissions);

        // A denied result brings up a second dialog and still leaves the login undone.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        AlertDialog failed = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("VPN申请权限失败，请前往系统设置的“权限”页面进行授权", shadowOf(failed).getMessage().toString());
        assertNotEquals("127.0.0.2", VpnClient.getAddress());

        // Delivering the same request again as granted logs in with the address kept from before
        // the denial.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("127.0.0.2", VpnClient.getAddress());
    }
}
