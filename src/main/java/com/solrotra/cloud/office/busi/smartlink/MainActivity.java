/*
 * Hosts the React Native screen and answers two EventBus events: an office event downloads a
 * document into the cache folder and opens it in another app, and a VPN event logs in to the VPN
 * once the needed permissions are granted. onCreate registers for events and starts the version
 * check; onDestroy unregisters. Permission results come back by request code either to the
 * DownloadManager's package download or to the VPN login, which reads the vpnEvent kept from the
 * last VPN event.
 */
package com.solrotra.cloud.office.busi.smartlink;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.almetix.iappofficeserver.iAppOfficeServer;
import com.facebook.react.ReactActivity;
import com.solrotra.cloud.office.busi.smartlink.appoffice.OfficeEvent;
import com.solrotra.cloud.office.busi.smartlink.http.DownloadManager;
import com.solrotra.cloud.office.busi.smartlink.vpn.VpnEvent;
import com.solrotra.cloud.office.busi.smartlink.vpn.VpnManagerPermission;

import java.io.File;
import java.util.Collections;

import de.greenrobot.event.EventBus;
import vpnclient.VpnClient;

public class MainActivity extends ReactActivity {
    private static final String TAG = "MainActivity";

    /**
     * Made in onCreate; the permission result with code 1 hands the download back to it.
     */
    DownloadManager downloadManager;
    /**
     * Last VPN event received; loginVpn reads its address, so it must be set before a VPN
     * permission result arrives.
     */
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
        // EventBus calls the onEventMainThread methods on the main thread for posted events of
        // their parameter type, until onDestroy unregisters.
        EventBus.getDefault().register(this);
        downloadManager = new DownloadManager(this);
        downloadManager.initProgressDialog();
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
        final File dir = new File(getCacheDir(), "office");
        // An existing folder is fine; the result is not checked.
        dir.mkdirs();
        // The download runs off the main thread; the office app is started back on it.
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean downloaded;
                try {
                    // Blocks on this worker thread; the intent below points at dir plus
                    // getFile_name, so it relies on the file being stored there under that name.
                    downloaded = new iAppOfficeServer(office.getWeburl(), office.getFile_id(), office.getFile_type(),
                            dir.getPath() + "/", office.getUsername(), office.getFile_name())
                            .downloadOpen(Collections.<String>emptyList(), Collections.<String>emptyList());
                } catch (Exception e) {
                    Log.e("OfficeEvent", "download of " + office.getFile_name() + " failed", e);
                    // Any exception is treated like a failed download and gets the same toast.
                    downloaded = false;
                }
                if (!downloaded) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(MainActivity.this, "文档下载失败", Toast.LENGTH_LONG).show();
                        }
                    });
                    // No intent is built for a failed download.
                    return;
                }
                String name = office.getFile_name();
                final Intent intent = new Intent(Intent.ACTION_VIEW);
                // The authority must match a FileProvider declared in the manifest; the type comes
                // from the lower-cased extension, e.g. Report.DOCX gives docx, and a name without
                // a dot uses the whole name.
                intent.setDataAndType(FileProvider.getUriForFile(MainActivity.this, "com.asean.wanban.oa.project.provider",
                        new File(dir, name)), MimeTypeMap.getSingleton()
                        .getMimeTypeFromExtension(name.substring(name.lastIndexOf('.') + 1).toLowerCase()));
                // These grants let the receiving app read and write the file through the content
                // URI.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                // Boolean.TRUE.equals turns a missing (null) flag into false.
                intent.putExtra("readOnly", Boolean.TRUE.equals(office.getOnlyread()));
                intent.putExtra("revisionTrace", Boolean.TRUE.equals(office.getIstrail()));
                intent.putExtra("forbidInk", Boolean.TRUE.equals(office.getForbidInk()));
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Thrown when no installed app handles the intent's type, and shown as
                            // a toast.
                            startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            Toast.makeText(MainActivity.this, "没有可打开此文档的应用", Toast.LENGTH_LONG).show();
                        }
                    }
                });
            }
        }).start();
    }

    public void onEventMainThread(VpnEvent event) {
        vpnEvent = event;
        // A new helper for each event; onRequestPermissionsResult uses the last one for its
        // failure dialog.
        vpnManagerPermission = new VpnManagerPermission(this);
        // false: a reason dialog asks for the missing permissions, onRequestPermissionsResult goes on
        if (vpnManagerPermission.checkPermissions()) {
            loginVpn();
        }
    }

    private void loginVpn() {
        // The result is only logged; both callers run on the main thread.
        boolean ok = VpnClient.login(vpnEvent.getApiIp(), VpnManagerPermission.USER, VpnManagerPermission.PASSWD);
        Log.i(TAG, "VPN login " + vpnEvent.getApiIp() + (ok ? " ok" : " failed"));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 1: DownloadManager asked for storage to download the newer version it found
        if (requestCode == 1) {
            if (allGranted(grantResults)) {
                // Storage denied leaves the download undone, with no message.
                downloadManager.putApk();
            }
        } else if (requestCode == VpnManagerPermission.PERMISSION_REQUEST_CODE) {
            if (allGranted(grantResults)) {
                loginVpn();
            } else {
                // Without every permission there is no login, only the failure dialog.
                vpnManagerPermission.showRequestPermissionFailedDialog();
            }
        }
    }

    private static boolean allGranted(int[] grantResults) {
        // A single denied permission fails the whole request.
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) return false;
        }
        // an empty result means the request was cancelled
        return grantResults.length > 0;
    }
}
