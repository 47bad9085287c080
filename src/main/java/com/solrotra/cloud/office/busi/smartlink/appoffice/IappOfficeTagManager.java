package com.solrotra.cloud.office.busi.smartlink.appoffice;

import com.solrotra.cloud.office.busi.smartlink.MainApplication;
import com.solrotra.cloud.office.busi.smartlink.R;

public class IappOfficeTagManager {
    /**
     * The version server's address, from the setting R.string.version_url (res/values/update.xml).
     */
    public static String VERSION_URL = MainApplication.getAppContext().getString(R.string.version_url);
}
