/*
 * Base for senders that deliver system connector events, with or without a payload, to a handler
 * object kept untyped for subclasses. The package-private constructor limits subclasses to this
 * package.
 */
package com.solvilio.cmbsdk;

import com.solvilio.cmbsdk.enums.SystemConnectorMessageType;

public abstract class SystemConnectorMessageSender {
    protected Object messageHandler;

    SystemConnectorMessageSender(Object messageHandler) {
        this.messageHandler = messageHandler;
    }

    public abstract void sendMessageToHandler(SystemConnectorMessageType messageType);
    public abstract void sendMessageToHandler(SystemConnectorMessageType messageType, Object data);
}
