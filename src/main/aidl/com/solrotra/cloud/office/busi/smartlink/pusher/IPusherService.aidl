package com.solrotra.cloud.office.busi.smartlink.pusher;

interface IPusherService {
    void notifyMessage(String message);
    void readMessage(String conversationId, int unread);
    void syncBadger(int badge);
}
