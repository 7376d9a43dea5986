package com.morpho.morphosmart.sdk;

/**
 * Stand-in for the MorphoSmart SDK's capture callback message (the SDK cannot be had): type 1
 * carries a finger placement code.
 */
public class CallbackMessage {

    final int messageType;
    final Object message;

    CallbackMessage(int messageType, Object message) {
        this.messageType = messageType;
        this.message = message;
    }

    public int getMessageType() {
        return messageType;
    }

    public Object getMessage() {
        return message;
    }
}
