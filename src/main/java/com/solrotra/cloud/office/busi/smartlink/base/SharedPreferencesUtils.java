/*
 * Stores and reads app-wide settings in one preferences file named by NAME, through a single
 * instance that is created on first use from MainApplication's context. Reads return fixed
 * defaults for absent keys, and each write commits at once, so the next read on this instance sees
 * the new value.
 */
package com.solrotra.cloud.office.busi.smartlink.base;

import android.content.Context;
import android.content.SharedPreferences;

import com.solrotra.cloud.office.busi.smartlink.MainApplication;

public class SharedPreferencesUtils {
    private SharedPreferences sp;
    public static final String NAME = "pregnant";

    public static final String IS_FIRST = "frist";
    public static final String HEAD_URL = "head_url";
    private static SharedPreferencesUtils mInstance;

    private SharedPreferencesUtils(Context context) {
        sp = context.getSharedPreferences(NAME,
                Context.MODE_MULTI_PROCESS);
    }

    /**
     * Only the first call uses the fetched context; later calls return the same object.
     */
    public static SharedPreferencesUtils getInstance() {
        Context context = MainApplication.getAppContext();
        if (mInstance == null) {
            mInstance = new SharedPreferencesUtils(context);
        }
        return mInstance;
    }

    public Boolean getValue(String key) {
        // An absent key reads as true, so a flag such as IS_FIRST stays true until false is
        // stored.
        return sp.getBoolean(key, true);
    }

    public String getStringValue(String key) {
        // An absent key reads as the string "1", never null.
        return sp.getString(key, "1");
    }

    public void setValue(String key, String value) {
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(key, value);
        // commit() writes synchronously on the calling thread.
        editor.commit();
    }

    public void setBooleanValue(String key, Boolean value) {
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(key, value);
        editor.commit();
    }

    public void remove(String key) {
        sp.edit().remove(key).commit();
    }
}
