/*
 * A plain mutable holder that ImNotificationStorage maps field by field onto snake_case columns.
 * insert fills notifyId from the new row id, and selectByConversationId sets all twelve fields
 * from one row. updateByConversationId writes every field except notifyId, conversationId and
 * gmtCreate.
 */
package com.solrotra.cloud.office.busi.smartlink.pusher;

/**
 * The notification record of one conversation: what its notification shows, how many messages it
 * counts, and the notifyId that ImNotificationStorage.insert gives it.
 */
public class ImNotification {
    /**
     * Stays 0 until insert or selectByConversationId sets it; insert narrows the SQLite row id
     * from long to int.
     */
    private int notifyId;
    private String conversationId;
    private String conversationName;
    private String conversationAvatars;
    /**
     * Stored and read back as given; nothing in the shown code adds to it, so callers keep the
     * count themselves.
     */
    private int totalCount;
    private String messageFrom;
    private String messageFromName;
    private String messageText;
    /**
     * Kept in INTEGER columns and read with getLong, so the full long range survives a round trip.
     */
    private long lastMessageId;
    private long lastMessageTime;
    /**
     * Written only by insert: changing it on a record that already has a row has no effect in the
     * database, because updates leave gmt_create out.
     */
    private long gmtCreate;
    /**
     * Written by both insert and update, so each update stores whatever value the caller set here.
     */
    private long gmtModify;

    public int getNotifyId() {
        return notifyId;
    }

    public void setNotifyId(int notifyId) {
        this.notifyId = notifyId;
    }

    public String getConversationId() {
        return conversationId;
    }

    public void setConversationId(String conversationId) {
        this.conversationId = conversationId;
    }

    public String getConversationName() {
        return conversationName;
    }

    public void setConversationName(String conversationName) {
        this.conversationName = conversationName;
    }

    public String getConversationAvatars() {
        return conversationAvatars;
    }

    public void setConversationAvatars(String conversationAvatars) {
        this.conversationAvatars = conversationAvatars;
    }

    public int getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }

    public String getMessageFrom() {
        return messageFrom;
    }

    public void setMessageFrom(String messageFrom) {
        this.messageFrom = messageFrom;
    }

    public String getMessageFromName() {
        return messageFromName;
    }

    public void setMessageFromName(String messageFromName) {
        this.messageFromName = messageFromName;
    }

    public String getMessageText() {
        return messageText;
    }

    public void setMessageText(String messageText) {
        this.messageText = messageText;
    }

    public long getLastMessageId() {
        return lastMessageId;
    }

    public void setLastMessageId(long lastMessageId) {
        this.lastMessageId = lastMessageId;
    }

    public long getLastMessageTime() {
        return lastMessageTime;
    }

    public void setLastMessageTime(long lastMessageTime) {
        this.lastMessageTime = lastMessageTime;
    }

    public long getGmtCreate() {
        return gmtCreate;
    }

    public void setGmtCreate(long gmtCreate) {
        this.gmtCreate = gmtCreate;
    }

    public long getGmtModify() {
        return gmtModify;
    }

    public void setGmtModify(long gmtModify) {
        this.gmtModify = gmtModify;
    }
}
