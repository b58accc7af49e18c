package com.solvilio.cmbsdk.readerdevice;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.solvilio.cmbsdk.DataManSystem;
import com.solvilio.cmbsdk.enums.ResultType;

import java.lang.ref.WeakReference;
import java.util.EnumSet;

/**
 * Class to work with a Bluetooth DataMan readers.
 */
public class BluetoothReaderDevice extends ReaderDevice {
    /**
     * Held weakly so the reader does not keep an Activity alive. Once the context is collected,
     * starting availability listening returns false and stopping it does nothing.
     */
    private final WeakReference<Context> contextRef;
    private final String bluetoothAddress;
    private final BroadcastReceiver bondStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Events are dropped while no listener is set. The check covers only the action, so a
            // bond change of any Bluetooth device, not just this reader, triggers
            // onAvailabilityChanged.
            if (readerListener != null) {
                if(BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                    readerListener.onAvailabilityChanged(BluetoothReaderDevice.this);
                }
            }
        }
    };

    BluetoothReaderDevice(Context context, BluetoothDevice device) {
        super();
        contextRef = new WeakReference<>(context);
        // Only the address is kept. getAvailability resolves the device again through the default
        // adapter on every call.
        bluetoothAddress = device.getAddress();
        DataManSystem dataManSystem = DataManSystem.createDataManSystemOverBluetooth(device);
        // The value is passed to the system unchanged and applies to this Bluetooth connection
        // only.
        dataManSystem.setTimeout(30000);
        // Bluetooth readers subscribe to READ_XML only, unlike attachSystem, which also adds
        // XML_CONTENT.
        attachSystemWithTypes(dataManSystem, EnumSet.of(ResultType.READ_XML));
    }

    /**
     * Returns the current availability of Bluetooth scanner to the application.
     * <p>
     *     Reports as {@link Availability#AVAILABLE} if the Bluetooth adapter
     *     is present and the device with this scanner's address is bonded.
     *     Otherwise, it reports {@link Availability#UNAVAILABLE}.
     * </p>
     * @return New availability of reader device.
     */
    @Override
    public ReaderDevice.Availability getAvailability() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) return Availability.UNAVAILABLE;
        Availability availability;
        BluetoothDevice device = null;
        // Any exception while resolving the address or reading the bond state, such as an invalid
        // address, is reported as UNAVAILABLE rather than thrown.
        try {
            device = adapter.getRemoteDevice(bluetoothAddress);
            int bondState = device.getBondState();
            if (bondState == BluetoothDevice.BOND_BONDED) {
                availability = Availability.AVAILABLE;
            } else {
                availability = Availability.UNAVAILABLE;
            }
        } catch (Exception e) {
            availability = Availability.UNAVAILABLE;
        }
        return availability;
    }

    /**
     * Starts listening to availability notifications.
     * <p>
     *     When a bond state change notification is received,
     *     the {@link ReaderDeviceListener#onAvailabilityChanged(ReaderDevice)} method is called
     *     with this scanner as a parameter, unless {@link #stopAvailabilityListening()} was called.
     * </p>
     * @return TRUE if the availability listener was attached succesfully, or FALSE otherwise.
     */
    @Override
    public boolean startAvailabilityListening() {
        try {
            Context context = contextRef.get();
            // Nothing is registered when the context has already been collected.
            if (context != null) {
                IntentFilter filter = new IntentFilter();
                filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
                context.registerReceiver(bondStateReceiver, filter);
            } else {
                return false;
            }
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    /**
     * Stops listening to Bluetooth bond state notifications.
     */
    @Override
    public void stopAvailabilityListening() {
        // Exceptions are swallowed. Unregistering a receiver that was never registered throws
        // IllegalArgumentException on Android.
        try {
            Context context = contextRef.get();
            if (context != null) {
                context.unregisterReceiver(bondStateReceiver);
            }
        } catch (Exception e) {
        }
    }

    @Override
    protected void connectTransport() {
        // Called by connect between two connection-state snapshots.
        dataManSystem.connect();
    }

    /** Returns the Bluetooth MAC address of this BluetoothReaderDevice instance.
     * @return Bluetooth MAC address.
     */
    public String getBluetoothDeviceAddress(){
        return bluetoothAddress;
    }
}
