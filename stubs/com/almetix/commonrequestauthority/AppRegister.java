/*
 * STAND-IN: the licence server and its client (licence check of the copyright key) can't be had here. As the licence
 * check stays in force, this stand-in always refuses: its result holds only the refusal.
 */
package com.almetix.commonrequestauthority;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.util.SparseArray;

public class AppRegister extends AsyncTask<Void, Void, SparseArray<String>> {

    public static boolean DEBUG;
    public static boolean requestCheckOfdType;

    public static final int REFUSED = -1;

    public interface ProgressDialogListener {
        void onExitDialog();
    }

    public AppRegister(Context context, String copyRight, String type, String serial, String userName,
                       String offlineUrl) {
    }

    /** No dialog is shown, so the listener is never told. */
    public void setDialogListener(ProgressDialogListener listener) {
    }

    /** No dialog is shown, so there is none to close. */
    public void closeDialog(Activity activity) {
    }

    @Override
    protected SparseArray<String> doInBackground(Void... params) {
        SparseArray<String> result = new SparseArray<String>();
        result.put(REFUSED, "licence refused");
        return result;
    }
}
