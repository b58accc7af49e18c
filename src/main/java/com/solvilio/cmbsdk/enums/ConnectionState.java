/*
 * Two settled states, each reached through a passing state in between.
 */
package com.solvilio.cmbsdk.enums;

/** The state of a DataManSystem session. */
public enum ConnectionState {
    Disconnected,
    Connecting,
    Connected,
    Disconnecting
}
