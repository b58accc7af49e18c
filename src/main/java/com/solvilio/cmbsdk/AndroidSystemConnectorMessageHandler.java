package com.solvilio.cmbsdk;

import android.os.Handler;
import android.os.Message;

import com.solvilio.cmbsdk.enums.SystemConnectorMessageType;

/**
 * An implementation for a message handler that works with Android Messages.
 */
public class AndroidSystemConnectorMessageHandler extends SystemConnectorMessageSender {

    /**
     * Constructor for this class.
     * @param messageHandler the Android Handler to use when creating Messages.
     */
    public AndroidSystemConnectorMessageHandler(Handler messageHandler) {
        super(messageHandler);
    }

    @Override
    public void sendMessageToHandler(SystemConnectorMessageType type) {
        if (messageHandler != null) {
            // The message "what" is the type's code. Nothing is sent while the handler is null.
            Message.obtain((Handler) messageHandler, type.getCode()).sendToTarget();
        }
    }

    @Override
    public void sendMessageToHandler(SystemConnectorMessageType type, Object obj) {
        if (messageHandler != null) {
            Message.obtain((Handler) messageHandler, type.getCode(), obj).sendToTarget();
        }
    }
}
