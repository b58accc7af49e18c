/*
 * Adds nothing to DataManException; its type alone marks the invalid parameter error.
 */
package com.solvilio.cmbsdk.exceptions;

import com.solvilio.cmbsdk.DmccResponseStatus;

public class InvalidParameterException extends DataManException {
    public InvalidParameterException(String command, DmccResponseStatus status) {
        super(command, status);
    }
}
