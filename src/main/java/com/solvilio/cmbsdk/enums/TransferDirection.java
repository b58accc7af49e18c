/*
 * Two values, one for each way a transfer can go.
 */
package com.solvilio.cmbsdk.enums;

/** The direction of a binary transfer reported by the progress listener. */
public enum TransferDirection {
    Incoming,
    Outgoing
}
