/*
 * Adds nothing to DataManException; the type alone marks an unmatched error.
 */
package com.solvilio.cmbsdk.exceptions;

import com.solvilio.cmbsdk.DmccResponseStatus;

public class UnknownErrorException extends DataManException {
    public UnknownErrorException(String command, DmccResponseStatus status) {
        super(command, status);
    }
}
