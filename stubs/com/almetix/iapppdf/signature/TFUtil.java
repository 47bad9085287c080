/*
 * STAND-IN: the TF-card crypto key (a device with its own SDK) can't be had here. This stand-in reports that no
 * device is present: every call answers NO_DEVICE, and getMessageByCode gives the message for it.
 */
package com.almetix.iapppdf.signature;

import android.content.Context;

import java.util.List;

public class TFUtil {

    public static final int NO_DEVICE = 0x0A000023;

    private static TFUtil instance;

    public static TFUtil getInstance(Context context) {
        if (instance == null) {
            instance = new TFUtil();
        }
        return instance;
    }

    public int getDeviceList(List<String> devices) {
        return NO_DEVICE;
    }

    public int connect(String device) {
        return NO_DEVICE;
    }

    public int enumApplication(List<String> apps) {
        return NO_DEVICE;
    }

    public int login(String app, String pin) {
        return NO_DEVICE;
    }

    public int enumContainer(List<String> containers, String app) {
        return NO_DEVICE;
    }

    public int getContainerInfo(String app, String container, int[] type, int[] signLen, int[] exchLen,
                                int[] isSign, int[] isExch) {
        return NO_DEVICE;
    }

    /** The signing certificate of a container; null, as there is no device. */
    public byte[] getCert(String app, String container) {
        return null;
    }

    /** Signs with a container's key; null, as there is no device. */
    public byte[] sign(String app, String container, byte[] data) {
        return null;
    }

    public String getMessageByCode(int code) {
        return code == NO_DEVICE ? "未找到设备" : "错误码 " + code;
    }
}
