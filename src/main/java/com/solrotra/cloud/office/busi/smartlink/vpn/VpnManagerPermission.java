/*
 * Checks at runtime whether the permissions the VPN needs are granted, and asks for any that are
 * missing. checkPermissions fills the not-granted list, and only then does the explanatory
 * dialog's button call requestPermissions with that list. The grant result goes back to the host
 * Activity, not to this class. showRequestPermissionFailedDialog gives two ways out: open the
 * app's system settings page, or quit. Both end with the process exiting.
 */
package com.solrotra.cloud.office.busi.smartlink.vpn;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.List;

public class VpnManagerPermission {
    public static final String USER = "demo_user";
    public static final String PASSWD = "<VPN_PASSWORD>";
    public final static int PERMISSION_REQUEST_CODE = 2;
    /**
     * Filled and cleared again by each shouldRequestPermissions call, and read by
     * startRequestPermissions, so it only holds what the latest check found.
     */
    public List<String> mPermissionsNotGranted; // permission not granted
    public final static String[] ALL_PERMISSIONS_WE_NEED = {
            Manifest.permission.INTERNET,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.ACCESS_WIFI_STATE,
            Manifest.permission.ACCESS_NETWORK_STATE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.BLUETOOTH,
    };
    /**
     * Both the dialogs and the permission calls run against this Activity, so the grant callback
     * arrives there.
     */
    Activity mContext;

    public VpnManagerPermission(Activity activity) {
        this.mContext = activity;
    }

    /**
     * Returns false when a dialog was shown and the outcome is still pending, and true when
     * nothing needs asking for.
     */
    public Boolean checkPermissions() {
        // if we need to request permission.
        if (shouldRequestPermissions()) {
            showRequestPermissionsReasonDialog();
            return false;
        }
        return true;
    }

    // Whether any needed permission still has to be requested.
    @SuppressLint("NewApi")
    private boolean shouldRequestPermissions() {

        // No need to request permission under android M.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return false;
        }

        // Also if target version lower then 23, no need to request permission too.
        if (mContext.getApplicationInfo().targetSdkVersion < Build.VERSION_CODES.M) {
            return false;
        }

        // Created on first use and cleared on each call, so checking twice does not add the same
        // permission twice.
        if (null == mPermissionsNotGranted) {
            mPermissionsNotGranted = new ArrayList<>();
        }

        // clear not granted permission list.
        mPermissionsNotGranted.clear();

        // collect not granted permissions
        for (int i = 0; i < ALL_PERMISSIONS_WE_NEED.length; i++) {
            // Checks each permission on its own, so a partial grant leaves only the missing ones
            // in the list.
            boolean isGranted = (PackageManager.PERMISSION_GRANTED == mContext.checkSelfPermission(ALL_PERMISSIONS_WE_NEED[i]));
            if (!isGranted) {
                // not granted.
                mPermissionsNotGranted.add(ALL_PERMISSIONS_WE_NEED[i]);
            }
        }
        // if size of permissions to request > 0, we need to request this so return true.
        return !mPermissionsNotGranted.isEmpty();
    }

    private void showRequestPermissionsReasonDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle("VpnTest权限管理");
        builder.setMessage("VPN需要相关权限，请在授权页面进行授权");
        builder.setPositiveButton("点击此处申请权限", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Relies on the list filled by the check that opened this dialog.
                startRequestPermissions();
            }
        });
        // With cancelling turned off, the button is the only way to close the dialog, so the
        // request is never skipped.
        builder.setCancelable(false);
        builder.show();
    }


    // request permission
    @SuppressLint("NewApi")
    private void startRequestPermissions() {
        String[] permissions = new String[mPermissionsNotGranted.size()];
        mPermissionsNotGranted.toArray(permissions);
        // The framework later reports the result to the Activity's onRequestPermissionsResult with
        // request code 2.
        mContext.requestPermissions(permissions, PERMISSION_REQUEST_CODE);
    }

    public void showRequestPermissionFailedDialog() {
        new AlertDialog.Builder(mContext)
                .setTitle("VpnTest权限管理")
                .setMessage("VPN申请权限失败，请前往系统设置的“权限”页面进行授权")
                .setPositiveButton("前往权限页面", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The settings page is started before the process exits, so the user is
                        // left on that page.
                        gotoAppPermissionManageActivity();
                        dialog.dismiss();
                        exitApp();
                    }
                })
                .setNegativeButton("退出app", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        exitApp();
                    }
                })
                .setCancelable(false)
                .show();
    }

    public void gotoAppPermissionManageActivity() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // The "package:" URI with this app's package name selects this app's details page.
        intent.setData(Uri.parse("package:" + mContext.getPackageName()));
        // Starts the settings page in a task of its own, apart from this app's task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);
    }


    public void exitApp() {
        // Ends the whole process with status 0, not just the current Activity.
        System.exit(0);
    }
}
