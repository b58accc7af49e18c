/*
 * Adds nothing to DataManException; its type alone marks a canceled operation for catch blocks.
 */
package com.solvilio.cmbsdk.exceptions;

import com.solvilio.cmbsdk.DmccResponseStatus;

public class OperationCanceledException extends DataManException {
    public OperationCanceledException(String command, DmccResponseStatus status) {
        super(command, status);
    }
}
