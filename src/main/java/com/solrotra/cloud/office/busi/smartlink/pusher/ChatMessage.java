package com.solrotra.cloud.office.busi.smartlink.pusher;

/**
 * One chat message, read by Gson from the JSON that PusherModule.notifyMessage passes on. The
 * payload is the message body: text, or an object for the other types.
 */
public class ChatMessage {
    private String conversationId;
    private String conversationName;
    private String conversationAvatars;
    private String messageFrom;
    private String messageFromName;
    private long messageSeq;
    private long messageTime;
    private String messageType;
    private Object payload;

    public String getConversationId() {
        return conversationId;
    }

    public String getConversationName() {
        return conversationName;
    }

    public String getConversationAvatars() {
        return conversationAvatars;
    }

    public String getMessageFrom() {
        return messageFrom;
    }

    public String getMessageFromName() {
        return messageFromName;
    }

    public long getMessageSeq() {
        return messageSeq;
    }

    public long getMessageTime() {
        return messageTime;
    }

    public String getMessageType() {
        return messageType;
    }

    public Object getPayload() {
        return payload;
    }
}
