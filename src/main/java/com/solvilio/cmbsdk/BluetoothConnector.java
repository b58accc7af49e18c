package com.solvilio.cmbsdk;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.solvilio.cmbsdk.enums.SystemConnectorState;
import com.solvilio.cmbsdk.exceptions.BTDeviceNotPairedException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * BT system connector implementation (SPP - Bluetooth classic)
 */
@SuppressWarnings("CatchMayIgnoreException")
class BluetoothConnector extends AbstractSystemConnector {
    //common SPP UUID
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    //reference to the device
    private final BluetoothDevice device;

    //send stream
    private OutputStream outputStream;

    //receive stream
    private InputStream inputStream;

    //connection socket
    private BluetoothSocket socket;
    //local timer of connect
    private Timer timer;

    /**
     * Parameterized constructor
     *
     * @param bluetoothDevice BT device instance
     */
    public BluetoothConnector(BluetoothDevice bluetoothDevice) {
        device = bluetoothDevice;
    }

    /**
     * Cancel and clean up timer
     */
    private void cancelTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Opens connection to device with defined parameters
     *
     * @param timeoutLeft open timeout in ms
     * @return elapsed time in ms
     */
    @Override
    protected int awaitConnectionReady(int timeoutLeft) {
        try {
            long startTime = System.currentTimeMillis();
            // Discovery is cancelled because it slows down RFCOMM connection setup.
            BluetoothAdapter.getDefaultAdapter().cancelDiscovery();

            if (device.getBondState() != BluetoothDevice.BOND_BONDED)
                throw new BTDeviceNotPairedException("Please make sure that bluetooth device is paired");

            socket = device.createRfcommSocketToServiceRecord(SPP_UUID);

            //schedule closing of the socket once the timeout elapses
            timer = new Timer();
            // When the timer fires it closes the socket, which makes a blocking connect() fail.
            // The loop then keeps retrying until the time check ends it.
            timer.schedule(new ConnectTimeoutTask(socket), timeoutLeft);

            // Connect to device
            while (System.currentTimeMillis() - startTime < timeoutLeft) {
                // closeStream takes the same lock and nulls timer through cancelTimer. A close
                // therefore stops the retry loop at the next pass and never interleaves with
                // connect().
                synchronized (super.syncLock) {
                    if (timer == null)
                        break;
                    try {
                        // A failed attempt is swallowed and retried until timeoutLeft ms have
                        // passed.
                        socket.connect();
                        break;
                    } catch (IOException io) {
                    }
                }
            }

            // Leaving the loop does not mean a connection was made; getState reports Closed while
            // the socket is not connected.
            cancelTimer();

            //store streams
            inputStream = socket.getInputStream();
            outputStream = socket.getOutputStream();

            // Returns elapsed ms so the caller can subtract it from the remaining timeout.
            return (int) (System.currentTimeMillis() - startTime);
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * Close socket streams
     */
    @Override
    protected void closeStream() {
        try {
            synchronized (super.syncLock) {
                //try flush stream
                try {
                    // A flush failure is ignored so the streams and socket still get closed.
                    OutputStream os = outputStream;
                    if (os != null)
                        os.flush();
                } catch (IOException ignored) {
                }

                //cleanup
                if (outputStream != null)
                    outputStream.close();
                if (inputStream != null)
                    inputStream.close();
                if (socket != null)
                    socket.close();

                cancelTimer();
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * Get actual connector state from SDK level
     *
     * @return state
     */
    @Override
    public SystemConnectorState getState() {
        //custom state get
        if (socket == null || !socket.isConnected()) {
            // Reports Closed whenever there is no connected socket, whatever the base class state
            // says.
            return SystemConnectorState.Closed;
        }

        return super.getState();
    }

    /**
     * Writes bytes directly to the output stream.
     *
     * @param data   data to write
     * @param offset offset
     * @param count  data len
     */
    @Override
    protected void writeRawBytes(byte[] data, int offset, int count) {
        try {
            // Writes before open are silently dropped.
            if (outputStream != null)
                outputStream.write(data, offset, count);
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * Reads bytes directly from the input stream.
     *
     * @param buffer buffer to store data to
     * @param offset offset
     * @param count  data len
     * @param socketTimeout socket timeout
     * @return actual number of bytes read
     */
    @Override
    protected int readRawBytes(byte[] buffer, int offset, int count, int socketTimeout) {
        if (inputStream != null) {
            try {
                // socketTimeout is not applied, so the read blocks. A missing stream and an
                // IOException both give -1, the same value as end of stream.
                return inputStream.read(buffer, offset, count);
            } catch (IOException e) {
                return -1;
            }
        }

        return -1;
    }

    /**
     * Rethrows any exception, including checked ones, without declaring it
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // Casting to the type parameter hides checked exceptions from the compiler. The
        // RuntimeException return type lets callers write throw rethrow(x), so the compiler sees
        // the method end there.
        throw (T) thrown;
    }

    /**
     * Task to use for abort connection process in case of timeout
     */
    private static class ConnectTimeoutTask extends TimerTask {
        //reference for bluetooth socket instance
        private final WeakReference<BluetoothSocket> socketRef;

        /**
         * Simple constructor
         *
         * @param socket BT socket reference
         */
        ConnectTimeoutTask(BluetoothSocket socket) {
            super();
            // A weak reference keeps a pending task from holding the socket reachable.
            socketRef = new WeakReference<>(socket);
        }

        /**
         * Trying to cancel socket connect
         */
        @Override
        public void run() {
            BluetoothSocket s = socketRef.get();
            if (s != null) {
                try {
                    s.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}
