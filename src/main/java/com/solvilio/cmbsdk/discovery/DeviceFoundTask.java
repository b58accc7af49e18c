/*
 * Carries one found device to the discoverer's listener. run reads the owner's listener when it
 * runs, not when it is posted, and calls it once with the stored device.
 */
package com.solvilio.cmbsdk.discovery;

import discovery.DeviceInfo;

/**
 * Hands one found device to the owner's listener; posted to the owner's handler.
 */
class DeviceFoundTask implements Runnable
{
    private final DeviceDiscoveryListener discoveryListener;
    private final DeviceInfo info;

    DeviceFoundTask(DeviceDiscoveryListener discoveryListener, DeviceInfo info) {
        this.discoveryListener = discoveryListener;
        this.info = info;
    }

    @Override
    public void run() {
        discoveryListener.owner.listener.onDeviceFound(info);
    }
}
