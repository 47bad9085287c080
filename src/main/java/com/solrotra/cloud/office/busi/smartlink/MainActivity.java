package com.solrotra.cloud.office.busi.smartlink;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.facebook.react.ReactActivity;
import com.solrotra.cloud.office.busi.smartlink.appoffice.OfficeEvent;
import com.solrotra.cloud.office.busi.smartlink.vpn.VpnEvent;
import com.solrotra.cloud.office.busi.smartlink.vpn.VpnManagerPermission;

import de.greenrobot.event.EventBus;
import vpnclient.VpnClient;

public class MainActivity extends ReactActivity {
    private static final String TAG = "MainActivity";

    VpnEvent vpnEvent;
    VpnManagerPermission vpnManagerPermission;

    /**
     * The name the app's JavaScript registers its root component under.
     */
    @Override
    protected String getMainComponentName() {
        return "SmartLink";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    public void onEventMainThread(OfficeEvent event) {
        Log.i(TAG, "OfficeEvent " + event.getFile_name());
    }

    public void onEventMainThread(VpnEvent event) {
        vpnEvent = event;
        vpnManagerPermission = new VpnManagerPermission(this);
        // false: a reason dialog asks for the missing permissions, onRequestPermissionsResult goes on
        if (vpnManagerPermission.PermissionCheck()) {
            loginVpn();
        }
    }

    private void loginVpn() {
        boolean ok = VpnClient.login(vpnEvent.getApiIp(), VpnManagerPermission.USER, VpnManagerPermission.PASSWD);
        Log.i(TAG, "VPN login " + vpnEvent.getApiIp() + (ok ? " ok" : " failed"));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == VpnManagerPermission.PERMISSION_REQUEST_CODE) {
            if (allGranted(grantResults)) {
                loginVpn();
            } else {
                vpnManagerPermission.showRequestPermissionFailedDialog();
            }
        }
    }

    private static boolean allGranted(int[] grantResults) {
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) return false;
        }
        // an empty result means the request was cancelled
        return grantResults.length > 0;
    }
}
