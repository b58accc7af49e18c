/*
 * Checked base of the DMCC error exceptions. It keeps the failing command and its status and
 * builds the message from both, for example: Command "GET X" failed with status INVALID_COMMAND.
 */
package com.solvilio.cmbsdk.exceptions;

import com.solvilio.cmbsdk.DmccResponseStatus;

/** A DMCC command that the device answered with an error status. */
public class DataManException extends Exception {
    private final String command;
    private final DmccResponseStatus status;

    public DataManException(String command, DmccResponseStatus status) {
        super("Command \"" + command + "\" failed with status " + status);
        this.command = command;
        this.status = status;
    }

    public String getCommand() {
        return command;
    }

    public DmccResponseStatus getStatus() {
        return status;
    }
}
