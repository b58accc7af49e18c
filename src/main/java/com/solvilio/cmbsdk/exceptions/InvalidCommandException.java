/*
 * Adds nothing to DataManException; the type alone marks an invalid command.
 */
package com.solvilio.cmbsdk.exceptions;

import com.solvilio.cmbsdk.DmccResponseStatus;

public class InvalidCommandException extends DataManException {
    public InvalidCommandException(String command, DmccResponseStatus status) {
        super(command, status);
    }
}
