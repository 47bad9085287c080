/*
 * Handles one document on screen, from fetch to upload. Its settings come from an intent or a JSON
 * string. downloadAndShow fetches the file on a background task into the cache directory and opens
 * it in an IAppPDFView added to the given parent. saveAndUpload saves the edits and posts the file
 * to envServer as multipart form data. The cache file named by getFile links these stages, so the
 * download must succeed before show, and show before save. pdfView is the shared state: it is
 * non-null only while a document is open, and close resets it.
 */
package com.solrotra.cloud.office.busi.smartlink.document;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.almetix.iapppdf.ui.viewer.IAppPDFView;
import com.solrotra.cloud.office.busi.smartlink.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * One server document on a screen: downloads it from downloadPath (sending the cookie), shows it in
 * IAppPDFView, and saves and uploads it to envServer. Used by AlmetixActivity and RCTDocumentView.
 */
public class AlmetixDocument {
    private static final String TAG = "AlmetixDocument";
    /**
     * Used both in the Content-Type header and in every part delimiter of the upload body.
     */
    private static final String BOUNDARY = "----AlmetixDocumentBoundary";

    public interface UploadListener {
        void onUploaded(boolean success);
    }

    private final Activity activity;
    /**
     * token is sent as the whole Cookie header on both download and upload. envServer is the full
     * upload address, used as is.
     */
    private String userName, copyRight, token, downloadPath, fileName, fileId, busiType, busiId, envServer;
    /**
     * Expected size in bytes, used only for download progress; 0 means unknown, and then no
     * progress is published.
     */
    private long fileSize;
    /**
     * When false, annotations are locked after the document opens.
     */
    private boolean editable;
    /**
     * Non-null only between a successful open and close; isModified, close and saveAndUpload all
     * check it.
     */
    private IAppPDFView pdfView;

    private AlmetixDocument(Activity activity) {
        this.activity = activity;
    }

    /** From the extras DocumentModule.goAlmetix puts. */
    public static AlmetixDocument fromIntent(Activity activity, Intent intent) {
        AlmetixDocument doc = new AlmetixDocument(activity);
        doc.userName = intent.getStringExtra("userName");
        doc.copyRight = intent.getStringExtra("copyRight");
        doc.token = intent.getStringExtra("token");
        doc.downloadPath = intent.getStringExtra("downloadPath");
        doc.fileName = intent.getStringExtra("fileName");
        // A missing fileSize extra becomes 0, which turns off progress reporting.
        doc.fileSize = intent.getLongExtra("fileSize", 0);
        doc.fileId = intent.getStringExtra("fileId");
        doc.busiType = intent.getStringExtra("busiType");
        doc.busiId = intent.getStringExtra("busiId");
        doc.envServer = intent.getStringExtra("envServer");
        doc.editable = intent.getBooleanExtra("editable", false);
        return doc;
    }

    /** From the same JSON that DocumentModule.goAlmetix reads. */
    public static AlmetixDocument fromJson(Activity activity, String params) {
        // Expects nested "user" and "fileInfo" objects; if either is absent, fastjson's
        // getJSONObject returns null and the reads below throw NullPointerException.
        JSONObject json = JSON.parseObject(params);
        JSONObject fileInfo = json.getJSONObject("fileInfo");
        AlmetixDocument doc = new AlmetixDocument(activity);
        doc.userName = json.getJSONObject("user").getString("userName");
        doc.copyRight = json.getString("copyRight");
        // The script's cookie value is stored as the token and later sent as the Cookie header.
        doc.token = json.getString("cookie");
        doc.downloadPath = json.getString("url");
        doc.envServer = json.getString("envServer");
        // getBooleanValue and getLongValue give false and 0 for missing keys, so a missing
        // editable flag means read-only and a missing fileSize means no progress.
        doc.editable = json.getBooleanValue("editable");
        doc.fileName = fileInfo.getString("fileName");
        doc.fileSize = fileInfo.getLongValue("fileSize");
        doc.fileId = fileInfo.getString("id");
        doc.busiType = fileInfo.getString("busiType");
        doc.busiId = fileInfo.getString("busiId");
        return doc;
    }

    public File getFile() {
        // For example, fileId 42 and fileName report.pdf give cacheDir/42_report.pdf. The same
        // path is used on every download of that document, so a new download overwrites the old
        // file.
        return new File(activity.getCacheDir(), fileId + "_" + fileName);
    }

    /** The download's progress dialog, shown. */
    public static ProgressDialog showProgressDialog(Activity activity) {
        ProgressDialog dialog = new ProgressDialog(activity);
        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        dialog.setMessage("正在加载文档...");
        dialog.setCancelable(false);
        // The dialog is already visible when returned, and the back key cannot dismiss it;
        // downloadAndShow dismisses it when the download ends.
        dialog.show();
        return dialog;
    }

    /**
     * Downloads with the dialog's progress, then shows the document in parent. When the download or the open fails
     * the user is told (load_failed), no document is held and onFailure, if any, runs.
     */
    public void downloadAndShow(final ProgressDialog dialog, final ViewGroup parent, final Runnable onFailure) {
        new AsyncTask<Void, Integer, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... voids) {
                try {
                    // Runs on AsyncTask's background thread as a plain GET, since no output is
                    // enabled.
                    HttpURLConnection conn = (HttpURLConnection) new URL(downloadPath).openConnection();
                    conn.setRequestProperty("Cookie", token);
                    // Any status other than 200 counts as a failed download, and no file is
                    // created.
                    if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        return false;
                    }
                    try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(getFile())) {
                        byte[] buf = new byte[8192];
                        long done = 0;
                        // read returns -1 at end of stream, and stopping on any value not above 0
                        // ends the loop there.
                        for (int n; (n = in.read(buf)) > 0; ) {
                            out.write(buf, 0, n);
                            done += n;
                            if (fileSize > 0) {
                                // For example, 4096 of 16384 bytes gives 4096*100/16384 = 25. The
                                // product is computed as a long, so large files do not overflow
                                // int. The value can go past 100 if more bytes arrive than
                                // fileSize states.
                                publishProgress((int) (done * 100 / fileSize));
                            }
                        }
                    }
                    return true;
                } catch (IOException e) {
                    Log.e(TAG, "download " + downloadPath, e);
                    return false;
                }
            }

            @Override
            protected void onProgressUpdate(Integer... values) {
                // Runs on the main thread, where the dialog may be touched.
                dialog.setProgress(values[0]);
            }

            @Override
            protected void onPostExecute(Boolean ok) {
                dialog.dismiss();
                // Because of short-circuit evaluation, show runs only after a successful download;
                // a failed open has already removed its own view.
                if (!ok || !show(parent)) {
                    Toast.makeText(activity, R.string.load_failed, Toast.LENGTH_SHORT).show();
                    if (onFailure != null) {
                        onFailure.run();
                    }
                }
            }
        }.execute();
    }

    private boolean show(ViewGroup parent) {
        // A new view is made on each call, replacing any earlier pdfView reference.
        pdfView = new IAppPDFView(activity);
        pdfView.setUserName(userName);
        pdfView.setCopyRight(copyRight);
        // The view is added before openDocument; if the open returns any nonzero code, close
        // removes it again.
        parent.addView(pdfView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        if (pdfView.openDocument(getFile().getAbsolutePath()) != 0) {
            close();
            return false;
        }
        // Annotations are locked only after a successful open, and only when editable is false.
        pdfView.setAnnotLocked(!editable);
        return true;
    }

    public boolean isModified() {
        return pdfView != null && pdfView.isDocumentModified();
    }

    /** Closes the shown document and takes its view off the screen. */
    public void close() {
        if (pdfView != null) {
            pdfView.closeDocument();
            ((ViewGroup) pdfView.getParent()).removeView(pdfView);
            // Clearing the field makes a second close do nothing and makes isModified report
            // false.
            pdfView = null;
        }
    }

    /** Saves the document and uploads the file; the listener hears the result on the main thread. */
    public void saveAndUpload(final UploadListener listener) {
        // With no open document, or a nonzero save result, the listener hears false at once on the
        // caller's thread and no network call is made.
        if (pdfView == null || pdfView.saveDocument() != 0) {
            listener.onUploaded(false);
            return;
        }
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... voids) {
                // The upload runs off the main thread; onPostExecute then delivers the result on
                // the main thread.
                return upload();
            }

            @Override
            protected void onPostExecute(Boolean ok) {
                listener.onUploaded(ok);
            }
        }.execute();
    }

    private boolean upload() {
        try {
            // POSTs to envServer with the same Cookie header as the download.
            HttpURLConnection conn = (HttpURLConnection) new URL(envServer).openConnection();
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Cookie", token);
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
            try (OutputStream out = conn.getOutputStream(); InputStream in = new FileInputStream(getFile())) {
                // Three text fields come before the file part; by string concatenation, a null
                // value is written as the text "null".
                String[][] fields = {{"fileId", fileId}, {"busiType", busiType}, {"busiId", busiId}};
                for (String[] field : fields) {
                    // Each part is a delimiter line, a Content-Disposition header, a blank line,
                    // then the value and CRLF. For example, fileId 42 becomes "--" plus the
                    // boundary, the header naming fileId, an empty line, then 42.
                    out.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + field[0] + "\"\r\n\r\n"
                            + field[1] + "\r\n").getBytes("UTF-8"));
                }
                // The file part always declares application/pdf and uses fileName as its filename.
                out.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + fileName
                        + "\"\r\nContent-Type: application/pdf\r\n\r\n").getBytes("UTF-8"));
                byte[] buf = new byte[8192];
                for (int n; (n = in.read(buf)) > 0; ) {
                    out.write(buf, 0, n);
                }
                // The closing delimiter ends with two dashes. The try block closes both streams
                // before the response code is read.
                out.write(("\r\n--" + BOUNDARY + "--\r\n").getBytes("UTF-8"));
            }
            // getResponseCode waits for the server's answer, and only 200 counts as a successful
            // upload.
            return conn.getResponseCode() == HttpURLConnection.HTTP_OK;
        } catch (IOException e) {
            Log.e(TAG, "upload " + envServer, e);
            return false;
        }
    }
}
