/*
 * Sends discovery requests through a Discoverer and relays each answer to the caller's listener.
 * The Discoverer reports through a DeviceDiscoveryListener that gets this object, along with the
 * type 3 choice. Found devices reach the listener through the main-looper handler held here, so
 * callbacks run on the UI thread.
 */
package com.solvilio.cmbsdk.discovery;

import android.os.Handler;
import android.os.Looper;

import discovery.DeviceInfo;
import discovery.Discoverer;

import java.io.IOException;
import java.net.InetAddress;

/**
 * Finds readers on the network by the discovery protocol on UDP port 1069 and hands each one found
 * to the listener on the main thread.
 */
public class EthernetDiscoverer
{
    public interface OnDeviceFoundListener {
        void onDeviceFound(DeviceInfo device);
    }

    /**
     * The same filter is sent with every discover call.
     */
    final int filterFlags;
    final OnDeviceFoundListener listener;
    /**
     * Built with the object, so results reach the listener on the UI thread whichever thread
     * created the discoverer.
     */
    final Handler handler = new Handler(Looper.getMainLooper());

    private final Discoverer discoverer;

    /**
     * @param filterFlags   Device-id bits a reader must all have to be reported; 0 reports every reader
     * @param includeType3  Also report readers that answer with a type 3 message
     * @param listener      Called with each reader found
     * @throws IOException  if UDP port 1069 cannot be bound
     */
    public EthernetDiscoverer(int filterFlags, boolean includeType3, OnDeviceFoundListener listener) throws IOException {
        this.filterFlags = filterFlags;
        this.listener = listener;
        this.discoverer = new Discoverer(new DeviceDiscoveryListener(this, includeType3));
    }

    /**
     * Sends a discovery request to address, e.g. the network's broadcast address; readers answer
     * to port 1069 until {@link #close()}.
     */
    public void discover(InetAddress address) {
        // Each call sends one request, so calling again scans again with the same filter.
        discoverer.discover(address, filterFlags);
    }

    public void close() {
        discoverer.close();
    }
}
