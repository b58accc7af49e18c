/*
 * Adds nothing to DataManException; its type alone marks a rejected parameter for catch blocks.
 */
package com.solvilio.cmbsdk.exceptions;

import com.solvilio.cmbsdk.DmccResponseStatus;

public class ParameterRejectedException extends DataManException {
    public ParameterRejectedException(String command, DmccResponseStatus status) {
        super(command, status);
    }
}
