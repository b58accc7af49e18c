package com.solvilio.cmbsdk.discovery;

import discovery.DeviceInfo;
import discovery.Discoverer;

import packet.AckMessage;
import packet.Message;
import packet.ReplyMessage;

import java.net.InetSocketAddress;

/**
 * Receives discovery broadcasts from {@link Discoverer} and forwards devices
 * matching the owner's filter flags to the owner's listener on its handler.
 */
class DeviceDiscoveryListener implements Discoverer.Listener
{
    final EthernetDiscoverer owner;
    final boolean includeType3;

    /**
     * Creates a new instance of DeviceDiscoveryListener
     *
     * @param owner         Owning EthernetDiscoverer
     * @param includeType3  Also accept discovery broadcasts of type 3.
     */
    DeviceDiscoveryListener(EthernetDiscoverer owner, boolean includeType3) {
        this.owner = owner;
        this.includeType3 = includeType3;
    }

    /**
     * Called whenever {@link Discoverer} receives a discovery broadcast
     * If the device has a model number matching the caller's filter flags it will be handled
     *
     * @param packet    Discovery broadcast
     * @param from      Network address of sender
     */
    @Override
    public void onDeviceDiscovered(Message packet, InetSocketAddress from) {
        // Only type 1 broadcasts, plus type 3 when includeType3 is set, are handled; all other
        // types are dropped silently.
        if(packet.getType() == 1 || (includeType3 && packet.getType() == 3)) {
            DeviceInfo info = null;
            // Message.parse creates type 1 as ReplyMessage and type 3 as AckMessage.
            if(packet.getType() == 1) {
                info = new DeviceInfo((ReplyMessage)packet);
            } else {
                info = new DeviceInfo((AckMessage)packet);
            }

            // Every filter bit must be set in the device id: flags 0x3 accept id 0x7 but reject
            // 0x5; flags 0 accept any device.
            if((info.getDeviceId() & this.owner.filterFlags) == this.owner.filterFlags) {
                if(this.owner.listener != null) {
                    // Delivered on the owner's handler thread, not the receiving thread.
                    this.owner.handler.post(new DeviceFoundTask(this, info));
                }
            }
        }
    }
}
