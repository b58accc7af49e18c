/*
 * Send and DoNotSend stand for the two flag values, and Unknown stands for neither.
 */
package com.solvilio.cmbsdk;

/** The ";0" or ";1" flag of a DMCC command frame. */
enum StatusCodeRequestType {
    Unknown,
    Send,
    DoNotSend
}
