/*
 * Frame view that shows one server document inside the React screen and lets the module drive it.
 * Setting params reads the JSON, shows a progress dialog and starts the download into this view. A
 * static field holds the most recently constructed view. Through getInstance, the module can ask
 * whether the document changed, save and upload it, or tear the view down.
 */
package com.solrotra.cloud.office.busi.smartlink.document.view;

import android.app.Activity;
import android.app.ProgressDialog;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.facebook.react.bridge.Callback;
import com.solrotra.cloud.office.busi.smartlink.bridge.RSP;
import com.solrotra.cloud.office.busi.smartlink.document.AlmetixDocument;

/**
 * The view behind "DocumentView": shows the server document its params name. DocumentModule reaches the
 * live one through getInstance().
 */
public class RCTDocumentView extends FrameLayout {
    /**
     * Each constructor call overwrites this and destroyInstance clears it, so with several views
     * only the newest one is reachable.
     */
    private static RCTDocumentView instance;

    private final Activity activity;
    private String params;
    private AlmetixDocument document;
    private ProgressDialog progressDialog;

    public RCTDocumentView(Activity activity) {
        super(activity);
        this.activity = activity;
        instance = this;
    }

    public static RCTDocumentView getInstance() {
        return instance;
    }

    public void setParams(String params) {
        this.params = params;
        initProgressDialog();
        // Each call shows a new dialog and starts a new download; an earlier document stays open
        // unless preReInitDocument runs first.
        downloadDocument();
    }

    public void initProgressDialog() {
        progressDialog = AlmetixDocument.showProgressDialog(activity);
    }

    public void downloadDocument() {
        document = AlmetixDocument.fromJson(activity, params);
        // No failure callback is passed, so a failed load shows only the toast and the view stays
        // empty.
        document.downloadAndShow(progressDialog, this, null);
    }

    /** Drops the shown document so that it can load again. */
    public void preReInitDocument() {
        if (document != null) {
            document.close();
        }
    }

    public void isDocumentModified(Callback callback) {
        // Reports false before the document has opened and after it has been closed.
        callback.invoke(document != null && document.isModified());
    }

    public void autoSaveAndUpload(final Callback callback) {
        // setParams must have run first, since document is otherwise null.
        document.saveAndUpload(new AlmetixDocument.UploadListener() {
            @Override
            public void onUploaded(boolean success) {
                // The script receives an RSP JSON string: success with no data, or failure with a
                // message.
                callback.invoke(success ? RSP.baseSuccessRsp(null) : RSP.baseFailedRsp("文档保存上传失败"));
            }
        });
    }

    /** Closes the document, takes the view off the screen and clears the instance. */
    public void destroyInstance() {
        preReInitDocument();
        if (getParent() != null) {
            ((ViewGroup) getParent()).removeView(this);
        }
        instance = null;
    }
}
