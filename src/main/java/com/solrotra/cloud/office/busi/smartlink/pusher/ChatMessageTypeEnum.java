package com.solrotra.cloud.office.busi.smartlink.pusher;

/**
 * The message types that get a label instead of their payload; the code is what a message's
 * messageType carries.
 */
public enum ChatMessageTypeEnum {
    file("file"),
    picture("picture"),
    voice("voice"),
    video("video"),
    expression("expression");

    private final String code;

    ChatMessageTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
