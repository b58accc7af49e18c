/*
 * Adds nothing to DataManException; its type alone lets a catch block single out the checksum
 * error.
 */
package com.solvilio.cmbsdk.exceptions;

import com.solvilio.cmbsdk.DmccResponseStatus;

public class IncorrectChecksumException extends DataManException {
    public IncorrectChecksumException(String command, DmccResponseStatus status) {
        super(command, status);
    }
}
