/*
 * Four transport states, two settled and two passing between them.
 */
package com.solvilio.cmbsdk.enums;

/** The state of a connector's transport. */
public enum SystemConnectorState {
    Closed,
    Opening,
    Open,
    Closing
}
