/*
 * Checks the server for a newer app version and, when one exists, downloads the APK into the app's
 * cache directory and hands it to the system installer. getVersionHttp posts to the version
 * endpoint and compares the returned version with the installed versionName. After the storage
 * permission check it calls putDown; the URL and size it found are kept in fields so putApk can
 * start the same download later. putDown reports progress into progressDialog, which
 * initProgressDialog must create first. On success, installAPK opens the file only if its package
 * name and signing certificates match the installed app.
 */
package com.solrotra.cloud.office.busi.smartlink.http;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.Log;

import com.solrotra.cloud.office.busi.smartlink.appoffice.IappOfficeTagManager;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

public class DownloadManager {

    /**
     * Activity that owns the dialog, supplies the package manager and cache directory, and
     * receives the runOnUiThread and startActivity calls.
     */
    Activity mContext;
    OkHttpHelper okHttpHelper;

    /**
     * Set by getVersionHttp only when the server version is newer; putApk does nothing while it is
     * null or empty.
     */
    String apk_url;

    /**
     * Size reported by the server alongside apk_url, passed unchanged to DownloadUtil.download.
     */
    long fileSize;


    ProgressDialog progressDialog;


    public DownloadManager(Activity context) {
        mContext = context;
        okHttpHelper = OkHttpHelper.getInstance();
    }


    /**
     * Starts the download from the URL and size stored by the last version check that found a
     * newer version. A download that stopped at the permission check can be started again this way
     * without a new request.
     */
    public void putApk() {
        if (TextUtils.isEmpty(apk_url)) return;
        putDown(mContext, apk_url, fileSize);
    }

    public void getVersionHttp() {

        HashMap<String, String> params = new HashMap<String, String>();

        // The request carries no parameters. Only onSuccess acts: a failure, an error response or
        // the pre-request hook leaves the fields unchanged and shows nothing.
        okHttpHelper.post(IappOfficeTagManager.VERSION_URL, params, new BaseCallback<VersionBean>() {
            @Override
            public void onSuccess(Response response, VersionBean model) {
                if (model == null) return;
                if (model.getData() == null) return;
                VersionBean.DataBean dataBean = model.getData();
                String localVersion = getVersion();
                // getVersion returns an empty string when the package lookup fails, so the check
                // stops without comparing.
                if (TextUtils.isEmpty(localVersion)) return;
                try {
                    // The dotted parts are compared as integers one by one, a missing part counting
                    // as 0. A non-numeric part makes parseInt throw, and the catch below ends the
                    // check with no download.
                    String[] serverParts = dataBean.getVersion().split("\\.");
                    String[] localParts = localVersion.split("\\.");
                    int compare = 0;
                    for (int i = 0; compare == 0 && i < Math.max(serverParts.length, localParts.length); i++) {
                        compare = Integer.compare(i < serverParts.length ? Integer.parseInt(serverParts[i]) : 0,
                                i < localParts.length ? Integer.parseInt(localParts[i]) : 0);
                    }
                    // Example: server 1.10 against local 1.9 gives parts [1,10] and [1,9]. Index 0
                    // ties and index 1 gives 10 > 9, so compare is positive and the download
                    // starts. Server 2.0 against local 2 ties at every index, so nothing happens.
                    if (compare > 0) {
                        apk_url = dataBean.getDownloadUrl();
                        fileSize = dataBean.getFileSize();
                        // URL and size are stored before this check. When the permission is
                        // missing and only a request is issued, putApk can later start the same
                        // download.
                        if (!isGrantExternalRW(mContext)) return;
                        if (!TextUtils.isEmpty(apk_url)) {
                            putDown(mContext, apk_url, fileSize);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }


            }

            @Override
            public void onFailure(Request request, Exception e) {
            }

            @Override
            public void onError(Response response, int code, Exception e) {

            }

            @Override
            public void onRequestBefore() {

            }
        });
    }


    public String getVersion() {
        try {
            PackageManager manager = mContext.getPackageManager();
            PackageInfo info = manager.getPackageInfo(mContext.getPackageName(), 0);
            return info.versionName;
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Below API 23 storage permission is granted at install time, so true is returned at once.
     * Otherwise, when write access is missing, a runtime request for read and write is started
     * with request code 1 and false is returned immediately. The user's answer arrives in the
     * Activity's onRequestPermissionsResult, not here.
     */
    public static boolean isGrantExternalRW(Activity activity) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            activity.requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
            return false;
        }
        return true;

    }

    /**
     * initProgressDialog must have run first, because every callback dereferences progressDialog. Each
     * download writes the same cache file, replacing the previous one. Dialog updates go through
     * runOnUiThread because the dialog may only be touched on the UI thread.
     */
    public void putDown(final Context context, final String apkUrl, long fileSize) {
        Log.i("DownloadManager", "putDown " + apkUrl + " " + fileSize);
        // installAPK shares this file through a FileProvider, whose configured paths must cover
        // the cache directory for getUriForFile to succeed.
        final String destFileDir = mContext.getCacheDir().getPath() + "/" + "gulf" + ".apk";
        DownloadUtil.get().download(apkUrl, destFileDir, fileSize, new DownloadUtil.OnDownloadListener() {
            @Override
            public void onDownloadSuccess(final File file) {
                mContext.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The dialog is closed before installAPK, which opens the installer only
                        // when the signature check passes.
                        progressDialog.dismiss();
                        installAPK(file);
                    }
                });

            }

            @Override
            public void onDownloading(final int progress) {
                mContext.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The first progress report shows the dialog and switches it from the
                        // indeterminate mode set in initProgressDialog to a 0 to 100 bar. At 100
                        // it is closed, even before onDownloadSuccess arrives.
                        if (!progressDialog.isShowing()) progressDialog.show();
                        progressDialog.setIndeterminate(false);
                        progressDialog.setProgress(progress);
                        if (progress == 100) progressDialog.dismiss();
                    }
                });

            }

            @Override
            public void onDownloadFailed() {
                mContext.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Only the dialog is closed; no message is shown and no retry is made.
                        if (progressDialog.isShowing()) progressDialog.dismiss();
                    }
                });
            }
        });
    }


    /**
     * Returns true only when all of these hold: the archive can be parsed, it declares this app's
     * package name, both it and the installed app have at least one signature, and the two
     * signature sets are equal. Comparing as sets ignores order and duplicates. Any exception,
     * such as an unreadable file, yields false.
     */
    private boolean isSignedLikeInstalledApp(File file) {
        try {
            PackageManager manager = mContext.getPackageManager();
            PackageInfo archive = manager.getPackageArchiveInfo(file.getPath(), PackageManager.GET_SIGNATURES);
            if (archive == null || !mContext.getPackageName().equals(archive.packageName)) return false;
            PackageInfo installed = manager.getPackageInfo(mContext.getPackageName(), PackageManager.GET_SIGNATURES);
            if (archive.signatures == null || archive.signatures.length == 0
                    || installed.signatures == null || installed.signatures.length == 0) return false;
            return new HashSet<Signature>(Arrays.asList(archive.signatures))
                    .equals(new HashSet<Signature>(Arrays.asList(installed.signatures)));
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Does nothing for a null file or one that fails the signature check. On API 24 and later a
     * content Uri from FileProvider with a read grant is used, since exposing a file Uri there
     * raises FileUriExposedException; older versions take a plain file Uri. setFlags replaces
     * earlier flags, so each branch ends with exactly the one flag it sets.
     */
    private void installAPK(File file) {
        if (file != null && isSignedLikeInstalledApp(file)) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {//判读版本是否在7.0以上
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);//添加这一句表示对目标应用临时授权该Uri所代表的文件
                Uri apkUri =
                        FileProvider.getUriForFile(mContext, "com.asean.wanban.oa.project.provider", file);//在AndroidManifest中的android:authorities值
                intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
            } else {
                intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            mContext.startActivity(intent);
        }
    }


    /**
     * Must run before putDown. The dialog starts indeterminate and cannot be closed by back press
     * or an outside touch, so it stays until a download callback dismisses it.
     */
    public void initProgressDialog() {
        progressDialog = new ProgressDialog(mContext);
        progressDialog.setMessage("发现新版本正在下载中......");
        progressDialog.setIndeterminate(true);//设置进度条是否不明确
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);

    }

    public void isShowPross() {

    }
}
