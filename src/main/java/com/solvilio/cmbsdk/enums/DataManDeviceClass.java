/*
 * Four device kinds, and a session holds exactly one of them.
 */
package com.solvilio.cmbsdk.enums;

/** The kind of device behind a session, chosen from its connector. */
public enum DataManDeviceClass {
    PhoneCamera,
    Network,
    Bluetooth,
    MX
}
