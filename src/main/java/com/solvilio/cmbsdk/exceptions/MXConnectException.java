/*
 * Unchecked, so callers need not declare it; it carries only a message.
 */
package com.solvilio.cmbsdk.exceptions;

/** The MX Connect service could not be started, bound or registered with. */
public class MXConnectException extends RuntimeException {
    public MXConnectException(String message) {
        super(message);
    }
}
