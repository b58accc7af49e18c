/*
 * Adds nothing to DataManException; the type alone marks an offline reader.
 */
package com.solvilio.cmbsdk.exceptions;

import com.solvilio.cmbsdk.DmccResponseStatus;

public class SystemOfflineException extends DataManException {
    public SystemOfflineException(String command, DmccResponseStatus status) {
        super(command, status);
    }
}
