/*
 * Full-screen activity that downloads and displays the one document described by its launch
 * intent, and finishes if loading fails. A back press leaves at once when nothing was changed.
 * Otherwise the document is first saved and uploaded, a toast reports the outcome, and then the
 * activity finishes. The document is closed when the activity is destroyed.
 */
package com.solrotra.cloud.office.busi.smartlink.document;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;
import android.widget.Toast;

/**
 * Shows the server document that DocumentModule.goAlmetix names; on leaving after a change it saves and
 * uploads it.
 */
public class AlmetixActivity extends Activity {
    private AlmetixDocument document;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout container = new FrameLayout(this);
        setContentView(container);
        document = AlmetixDocument.fromIntent(this, getIntent());
        // The failure callback finishes the activity, so a failed download or open does not leave
        // an empty screen behind.
        document.downloadAndShow(AlmetixDocument.showProgressDialog(this), container, new Runnable() {
            @Override
            public void run() {
                finish();
            }
        });
    }

    @Override
    public void onBackPressed() {
        if (!document.isModified()) {
            super.onBackPressed();
            return;
        }
        document.saveAndUpload(new AlmetixDocument.UploadListener() {
            @Override
            public void onUploaded(boolean success) {
                // The toast text depends only on the upload result; finish runs in both cases.
                Toast.makeText(AlmetixActivity.this, success ? "文档已上传" : "文档上传失败", Toast.LENGTH_SHORT).show();
                finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        document.close();
        super.onDestroy();
    }
}
