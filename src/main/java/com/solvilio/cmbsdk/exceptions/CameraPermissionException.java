package com.solvilio.cmbsdk.exceptions;

/**
 * Checked exception with only a message, for a missing camera permission.
 */
public class CameraPermissionException extends Exception {
    public CameraPermissionException(String message) {
        super(message);
    }
}
