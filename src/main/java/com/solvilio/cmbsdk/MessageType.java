/*
 * Holds the kind of a parsed frame, with Unknown besides Command and Response.
 */
package com.solvilio.cmbsdk;

/** Whether a parsed DMCC frame is a command or a response. */
enum MessageType {
    Unknown,
    Command,
    Response
}
