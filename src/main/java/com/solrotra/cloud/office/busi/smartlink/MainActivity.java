package com.solrotra.cloud.office.busi.smartlink;

import android.os.Bundle;
import android.util.Log;

import com.facebook.react.ReactActivity;
import com.solrotra.cloud.office.busi.smartlink.appoffice.OfficeEvent;
import com.solrotra.cloud.office.busi.smartlink.vpn.VpnEvent;

import de.greenrobot.event.EventBus;

public class MainActivity extends ReactActivity {
    private static final String TAG = "MainActivity";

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
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    public void onEventMainThread(OfficeEvent event) {
        Log.i(TAG, "OfficeEvent " + event.getFile_name());
    }

    public void onEventMainThread(VpnEvent event) {
        Log.i(TAG, "VpnEvent " + event.getApiIp());
    }
}
