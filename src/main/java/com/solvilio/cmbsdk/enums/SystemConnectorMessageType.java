/*
 * Maps connector message codes to types and back. getCode gives the what value to send, and
 * messageTypeFromCode reverses it.
 */
package com.solvilio.cmbsdk.enums;

/**
 * The messages a connector sends to its session; the code is the Message.what. The codes sit
 * high so that they do not clash with the what values of a caller's own Handler.Callback.
 */
public enum SystemConnectorMessageType {
    READ(0x5C0001),
    DISCONNECTED(0x5C0002),
    WRITE_ERROR(0x5C0003);

    private final int code;

    SystemConnectorMessageType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /** @return the type with this code, or null when no type has it */
    public static SystemConnectorMessageType messageTypeFromCode(int code) {
        // Linear scan over the three types; a code that belongs to no type, such as a caller's own
        // what value, gives null, so callers must check for it.
        for (SystemConnectorMessageType type : values()) {
            if (type.code == code) {
                return type;
            }
        }
        return null;
    }
}
