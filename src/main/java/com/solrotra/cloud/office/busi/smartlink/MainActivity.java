package com.solrotra.cloud.office.busi.smartlink;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.facebook.react.ReactActivity;
import com.solrotra.cloud.office.busi.smartlink.appoffice.OfficeEvent;
import com.solrotra.cloud.office.busi.smartlink.http.DownloadManager;
import com.solrotra.cloud.office.busi.smartlink.vpn.VpnEvent;
import com.solrotra.cloud.office.busi.smartlink.vpn.VpnManagerPermission;

import de.greenrobot.event.EventBus;
import vpnclient.VpnClient;

public class MainActivity extends ReactActivity {
    private static final String TAG = "MainActivity";

    DownloadManager downloadManager;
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
        downloadManager = new DownloadManager(this);
        downloadManager.initPross();
        downloadManager.getVersionHttp();
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    public void onEventMainThread(OfficeEvent event) {
        Log.i(TAG, "OfficeEvent " + event.getFile_name());
        final OfficeEvent office = event;
        // Under the cache folder, which the app's FileProvider shares (res/xml/file_paths.xml).
        final java.io.File dir = new java.io.File(getCacheDir(), "office");
        dir.mkdirs();
        // The download runs off the main thread; the office app is started back on it.
        new Thread(() -> {
            boolean downloaded;
            try {
                downloaded = new com.almetix.iappofficeserver.iAppOfficeServer(office.getWeburl(), office.getFile_id(),
                        office.getFile_type(), dir.getPath() + "/", office.getUsername(), office.getFile_name())
                        .downloadOpen(java.util.Collections.<String>emptyList(), java.util.Collections.<String>emptyList());
            } catch (Exception e) {
                Log.e("OfficeEvent", "download of " + office.getFile_name() + " failed", e);
                downloaded = false;
            }
            if (!downloaded) {
                runOnUiThread(() -> android.widget.Toast.makeText(this, "文档下载失败", android.widget.Toast.LENGTH_LONG).show());
                return;
            }
            String name = office.getFile_name();
            android.content.Intent intent = new android.content.Intent(android.content.Intent.ACTION_VIEW);
            intent.setDataAndType(android.support.v4.content.FileProvider.getUriForFile(this, "com.asean.wanban.oa.project.provider",
                    new java.io.File(dir, name)), android.webkit.MimeTypeMap.getSingleton()
                    .getMimeTypeFromExtension(name.substring(name.lastIndexOf('.') + 1).toLowerCase()));
            intent.addFlags(android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION | android.content.Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            intent.putExtra("readOnly", Boolean.TRUE.equals(office.getOnlyread()));
            intent.putExtra("revisionTrace", Boolean.TRUE.equals(office.getIstrail()));
            intent.putExtra("forbidInk", Boolean.TRUE.equals(office.getForbinInk()));
            runOnUiThread(() -> {
                try {
                    startActivity(intent);
                } catch (android.content.ActivityNotFoundException e) {
                    android.widget.Toast.makeText(this, "没有可打开此文档的应用", android.widget.Toast.LENGTH_LONG).show();
                }
            });
        }).start();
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
        // 1: DownloadManager asked for storage to download the newer version it found
        if (requestCode == 1) {
            if (allGranted(grantResults)) {
                downloadManager.putApk();
            }
        } else if (requestCode == VpnManagerPermission.PERMISSION_REQUEST_CODE) {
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
