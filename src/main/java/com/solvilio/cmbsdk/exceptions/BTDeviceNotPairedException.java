package com.solvilio.cmbsdk.exceptions;

/**
 * Checked exception with only a message, for a Bluetooth device that is not paired.
 */
public class BTDeviceNotPairedException extends Exception {
    public BTDeviceNotPairedException(String message) {
        super(message);
    }
}
