/*
 * Checked exception with a fixed message and no cause or status.
 */
package com.solvilio.cmbsdk.exceptions;

/** The device refused the user name or password. */
public class LoginFailedException extends Exception {
    public LoginFailedException() {
        super("Login failed");
    }
}
