package com.solrotra.cloud.office.busi.smartlink.pusher;

/**
 * The logged-in user, read by Gson from the JSON that PusherModule.startService passes on.
 */
public class ImUserInfo {
    private String userId;

    public String getUserId() {
        return userId;
    }
}
