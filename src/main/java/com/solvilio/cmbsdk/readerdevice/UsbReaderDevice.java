/*
 * Reports whether an MX device is usable by listening for broadcasts from the MX Connect
 * application, and opens the session through a DataManSystem built for MX devices in the
 * constructor. startAvailabilityListening registers one receiver on the context; each broadcast
 * rewrites availability and then notifies readerListener. stopAvailabilityListening unregisters
 * that same receiver object, so one start pairs with one stop.
 */
package com.solvilio.cmbsdk.readerdevice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.solvilio.cmbsdk.DataManSystem;
import com.solvilio.cmbsdk.MXHelper;

import java.lang.ref.WeakReference;

/**
 * Class to work with an MX device through the MX Connect application.
 */
public class UsbReaderDevice extends ReaderDevice {
    /**
     * Held weakly so this device does not keep the context alive; once it is collected, start and
     * stop do nothing, and start still returns true.
     */
    private final WeakReference<Context> contextRef;
    /**
     * UNKNOWN until MX Connect reports the device attached (or available) or detached.
     */
    private Availability availability = Availability.UNKNOWN;
    private final BroadcastReceiver mxReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the detach action maps to UNAVAILABLE; attach and reader-available both map to
            // AVAILABLE, and the field is written before the listener is told.
            availability = MXHelper.ACTION_MX_DETACHED.equals(intent.getAction())
                    ? Availability.UNAVAILABLE : Availability.AVAILABLE;
            if (readerListener != null) {
                readerListener.onAvailabilityChanged(UsbReaderDevice.this);
            }
        }
    };

    UsbReaderDevice(Context context) {
        super();
        contextRef = new WeakReference<>(context);
        attachSystem(DataManSystem.createDataManSystemForMXDevice(context));
    }

    /**
     * @return the availability last reported by MX Connect's broadcasts.
     */
    @Override
    public Availability getAvailability() {
        return availability;
    }

    /**
     * Listens to MX Connect's attach, detach and reader-available broadcasts; each one calls
     * {@link ReaderDeviceListener#onAvailabilityChanged(ReaderDevice)}.
     * @return TRUE if the listener was registered, or FALSE otherwise.
     */
    @Override
    public boolean startAvailabilityListening() {
        try {
            Context context = contextRef.get();
            if (context != null) {
                IntentFilter filter = new IntentFilter();
                filter.addAction(MXHelper.ACTION_MX_ATTACHED);
                filter.addAction(MXHelper.ACTION_MX_DETACHED);
                filter.addAction(MXHelper.READER_AVAILABLE);
                // The broadcasts come from another application.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    context.registerReceiver(mxReceiver, filter, Context.RECEIVER_EXPORTED);
                } else {
                    context.registerReceiver(mxReceiver, filter);
                }
            }
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    @Override
    public void stopAvailabilityListening() {
        try {
            Context context = contextRef.get();
            if (context != null) {
                // Unregistering a receiver that was never registered throws
                // IllegalArgumentException, which the empty catch absorbs, so stop may be called
                // without a prior start.
                context.unregisterReceiver(mxReceiver);
            }
        } catch (Exception e) {
        }
    }

    @Override
    protected void connectTransport() {
        // Delegates straight to the DataManSystem; availability is not checked first.
        dataManSystem.connect();
    }
}
