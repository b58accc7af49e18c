/*
 * Connects to the MX Connect app's service over Android Messenger IPC and exposes it as a byte
 * stream through the connector's connect, write, read and close hooks. awaitConnectionReady starts
 * and binds the service. The binding callback then creates the two messengers and sends a
 * registration, and the ReplyHandler's accept or reject reply wakes the waiting caller through
 * connectLock and connectionReady. Outgoing bytes go out as data messages, while the ReplyHandler
 * appends incoming data messages to receiveBuffer and wakes readers waiting on readLock.
 * readPosition tracks how much of receiveBuffer has been consumed, and terminate sets it to -1 so
 * blocked and later reads report end of stream until the next connect resets it.
 */
package com.solvilio.cmbsdk;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.solvilio.cmbsdk.exceptions.MXConnectException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Arrays;

import lombok.SneakyThrows;

class MXConnectServiceConnector extends AbstractSystemConnector {

    private Context context;
    /**
     * Sent with the disconnect request as full_disconnect; what it changes is up to the service.
     */
    private boolean fullDisconnect = false;
    /**
     * True from onServiceConnected until an unbind or a service disconnect; closeStream does
     * nothing while it is false.
     */
    private boolean connected = false;
    /**
     * awaitConnectionReady waits on this lock, and the registration reply or terminate notifies
     * it.
     */
    private final Object connectLock = new Object();
    /**
     * readRawBytes waits on this lock, and incoming data or terminate notifies it.
     */
    private final Object readLock = new Object();
    /**
     * Volatile because the reply handler sets it on another thread while the connecting thread
     * checks it after waiting; it is true only once the service has accepted the registration.
     */
    private volatile boolean connectionReady = false;
    private Messenger serviceMessenger;
    private Messenger replyMessenger;

    /**
     * Collects incoming bytes until readers consume them, and also serves as the lock guarding
     * itself and readPosition.
     */
    private ByteArrayOutputStream receiveBuffer = new ByteArrayOutputStream(64 * 1024);
    /**
     * Offset of the next unread byte in receiveBuffer, or -1 after terminate to signal end of
     * stream.
     */
    private int readPosition = 0;

    MXConnectServiceConnector(Context context, boolean fullDisconnect) {
        this.context = context;
        this.fullDisconnect = fullDisconnect;
    }

    /**
     * Copies at most len unread bytes into buf and empties the buffer once everything has been
     * consumed, so it does not grow across reads; callers hold the receiveBuffer lock. For
     * example, with 10 buffered bytes, readPosition 6 and len 8, it copies 4 bytes, readPosition
     * reaches 10, and the buffer resets to empty at position 0. On an empty buffer it returns 0.
     */
    private int readFromBuffer(byte[] buf, int offset, int len) {
        byte[] userBuffer = receiveBuffer.toByteArray();
        int size = readPosition + len > userBuffer.length ? userBuffer.length - readPosition: len;

        System.arraycopy(userBuffer, readPosition, buf, offset, size);
        if ((readPosition += size) >= userBuffer.length) {
            receiveBuffer.reset();
            readPosition = 0;
        }

        return size;
    }

    /**
     * Sends the registration request with this app's package name and sets replyMessenger so the
     * service can answer with the accept or reject codes handled in ReplyHandler. A failed send is
     * only logged, so the connecting thread then waits until its timeout.
     */
    private void sendRegistration() {
        Message msg = Message.obtain(null, 100, 0, 0);
        msg.replyTo = replyMessenger;

        Bundle bundle = new Bundle();
        bundle.putString("package_name", this.context.getApplicationContext().getPackageName());
        msg.setData(bundle);
        try {
            serviceMessenger.send(msg);
        }
        catch (Exception e)
        {
            logMessage("registerEventReceiver", "Failed to send message " + e.getMessage());
        }
    }

    /**
     * Ends the session from either side. Readers see readPosition -1 and return -1, and a thread
     * still waiting in awaitConnectionReady wakes with connectionReady false and so fails.
     */
    private void terminate() {
        logMessage("MXConnectServiceConnector.terminate", "");
        connectionReady = false;
        synchronized (receiveBuffer) {
            readPosition = -1;
        }

        synchronized (this.readLock) {
            this.readLock.notify();
        }
        synchronized (connectLock) {
            connectLock.notify();
        }
    }

    /**
     * Unbind errors are ignored, so this can be called after the binding is already gone.
     */
    private void unbindFromService() {

        if (serviceConnection != null) {
            try {
                context.unbindService(serviceConnection);
            }catch (Exception e){
            }
            logMessage("unbindService", "Service unbound");
        }
        connected = false;
    }

    /**
     * Blocks until the service accepts the registration and returns how many milliseconds that
     * took; it throws MXConnectException on timeout, rejection, interruption or any other failure.
     * The calling thread must differ from the one that delivers the service callbacks and replies,
     * or the wait can only end by timeout.
     */
    @Override
    protected int awaitConnectionReady(int timeoutms) throws MXConnectException {
        long start = System.currentTimeMillis();

        logMessage("MXConnectServiceConnector.connectImpl", "timeout=" + timeoutms);
        // A timeout of 0 means the 15 second default, not an endless wait.
        if (timeoutms == 0) {
            timeoutms = 15000;
        }

        // Clears leftover data and any -1 end-of-stream marker from an earlier session.
        synchronized (receiveBuffer) {
            readPosition = 0;
            receiveBuffer.reset();
        }

        ComponentName replyServiceComponent = new ComponentName(MXHelper.getMXConnectApplicationId(context),
                "com.solvilio.mxconnect.service.MXConnectService");
        Intent startIntent = new Intent();
        startIntent.setComponent(replyServiceComponent);


        try {
            ComponentName initRet = null;
            // From Android O on, starting a service from the background requires
            // startForegroundService.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                initRet = context.startForegroundService(startIntent);
            } else {
                initRet = context.startService(startIntent);
            }

            // A null result means no matching service was found, which is how a missing MX Connect
            // app shows up.
            if (initRet == null) {
                throw new MXConnectException("Unable to start service, please check, whether MXConnect app is installed on your device.");
            }

            context.bindService(startIntent, this.serviceConnection, Context.BIND_AUTO_CREATE);
            logMessage( "MXConnectServiceConnector.connectImpl", "Service bound");

            // Wait for the service to confirm or reject the registration
            synchronized (connectLock) {
                // If the accept reply has already arrived, the wait is skipped.
                if (!connectionReady) {
                    connectLock.wait(timeoutms);
                }
            }
            if (!connectionReady) {
                logMessage("MXConnectServiceConnector.connectImpl", "Connection has failed: The device might be busy or offline.");
                throw new MXConnectException("The device might be busy or offline.");
            }

        } catch (InterruptedException e) {
            logMessage("connectImpl", "Interrupted: " + e.getMessage());
            throw new MXConnectException("Interrupted while waiting for MX Connect to accept the registration.");
        } catch (MXConnectException e) {
            throw e;
        } catch (Exception e) {
            throw new MXConnectException("An unknown error is occurred while connecting via MX Connect. Please make sure that you have the latest version of MX Connect installed.");
        } finally {
            // Any failed attempt, including a rejection or timeout, releases the binding here so a
            // retry binds afresh.
            if (!connectionReady) {
                unbindFromService();
            }
        }

        return (int) (System.currentTimeMillis() - start);

    }

    /**
     * Credentials are ignored and login always reports success.
     */
    @Override
    protected boolean login(String username, String password, int timeoutms) { return true;  }

    /**
     * Sends a disconnect request with the package name and the full_disconnect flag while a
     * binding exists. A failed send surfaces as MXConnectException, but the finally block still
     * unbinds if registration had succeeded and terminates so readers see end of stream.
     */
    @Override
    protected void closeStream() throws MXConnectException {
        if (connected) {
            logMessage("MXConnectServiceConnector.disconnectImpl", "");
            Message msg = Message.obtain(null, 101, 0, 0);
            msg.replyTo = replyMessenger;
            Bundle bundle = new Bundle();
            bundle.putString("package_name", this.context.getApplicationContext().getPackageName());
            bundle.putBoolean("full_disconnect", fullDisconnect);
            msg.setData(bundle);

            try {
                try {
                    serviceMessenger.send(msg);
                } catch (Exception e) {
                    throw new MXConnectException(e.getMessage());
                }
            } finally {
                if (connectionReady) {
                    unbindFromService();
                }

                terminate();
            }
        }
    }

    /**
     * Sends the requested slice as one data message, using id 102, the same id as incoming data.
     * It copies only when the slice is not the whole array; for example, off 2 and len 5 of a
     * 10-byte array sends bytes 2 to 6. SneakyThrows lets the IOException from a failed send
     * escape without a throws clause, and each call sleeps 1 ms before returning.
     */
    @Override
    @SneakyThrows
    protected void writeRawBytes(byte[] data, int off, int len) {
        Bundle outputData = new Bundle();
        byte[] raw = data;
        if (off > 0 || off + len < raw.length) {
            raw = Arrays.copyOfRange(raw, off, off + len );
        }
        outputData.putByteArray("data", raw);
        try {
            this.sendMessage(102, outputData);
        }catch(Exception e) {
            throw new IOException("Failed to send IPC message");
        }

        Thread.sleep(1);

    }


    /**
     * Returns the number of bytes copied, 0 when a positive timeout passes without data, or -1 at
     * end of stream or on interrupt. For example, with timeout 500 and nothing arriving, each pass
     * waits on readLock for the remaining time, and the first pass after the deadline returns 0.
     */
    @Override
    protected int readRawBytes(byte[] buf, int off, int len, int timeout) {
        if (len == 0) {
            return 0;
        }

        logMessage( "MXConnectServiceConnector.readImpl", "timeout=" + timeout);

        // A timeout of 0 waits until data arrives or the connection ends.
        long deadline = System.currentTimeMillis() + timeout;
        try {
            while (true) {
                synchronized (receiveBuffer) {
                    // Terminate sets this, so a closed session reports end of stream even when
                    // unread bytes remain.
                    if (readPosition == -1) {
                        return -1;
                    }

                    int size = readFromBuffer(buf, off, len);
                    if (size > 0) {
                        logMessage("MXConnectServiceConnector.readImpl", "ReadLen "  + size);
                        return size;
                    }
                }
                long left = deadline - System.currentTimeMillis();
                if (timeout > 0 && left <= 0) {
                    return 0;
                }
                // The wait happens outside the receiveBuffer lock so the reply handler can append
                // data meanwhile. Data or a terminate that came after the check above has already
                // notified, so it is checked again under readLock before waiting.
                synchronized (this.readLock) {
                    if (receiveBuffer.size() == 0 && readPosition != -1) {
                        this.readLock.wait(timeout > 0 ? left : 0);
                    }
                }
            }

        } catch (InterruptedException e) {
            return -1; // EOF
        }

    }

    /**
     * Sends the battery level to the service and silently ignores any send failure.
     */
    protected void sendBatteryPercentage(int percentage) {
        Bundle batteryData = new Bundle();
        batteryData.putInt("battery_percentage", percentage);
        try{
            sendMessage(103, batteryData);
        }catch (Exception e) {
            return;
        }

    }


    /**
     * Android calls these on the main thread, so the ReplyHandler built here handles replies on
     * that thread's looper.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            connected = true;
            serviceMessenger = new Messenger(service);
            replyMessenger = new Messenger(new ReplyHandler(MXConnectServiceConnector.this));

            sendRegistration();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // The service went away, so the messenger is dropped and the session ends, waking
            // blocked readers and any pending connect.
            serviceMessenger = null;
            connected = false;
            terminate();
        }
    };

    /**
     * Receives the service's replies. It holds the connector weakly so a queued message does not
     * keep it alive, and it drops messages that arrive after the connector is collected.
     */
    private static class ReplyHandler extends Handler {
        private WeakReference<MXConnectServiceConnector> connectorRef;

        public ReplyHandler(MXConnectServiceConnector connector) {
            connectorRef = new WeakReference<>(connector);
        }

        @Override
        public void handleMessage(Message msg) {
            MXConnectServiceConnector connector = connectorRef.get();
            if (connector != null) {
                switch (msg.what) {
                    case 1001: // registration accepted
                        synchronized (connector.connectLock) {
                            connector.connectionReady = true;
                            connector.connectLock.notify();
                        }
                        break;
                    case 1005: // registration rejected
                        connector.logMessage("MXConnectServiceConnector.handleMessage", "Connection failed");
                        synchronized (connector.connectLock) {
                            connector.connectionReady = false;
                            connector.connectLock.notify();
                        }
                        break;
                    case 1002: // service disconnected
                        connector.logMessage("MXConnectServiceConnector.handleMessage", "disconnected");
                        // Unbind from the service
                        connector.unbindFromService();
                        connector.terminate();
                        break;
                    case 102: // incoming data
                        byte[] data = msg.getData().getByteArray("data");
                        synchronized (connector.receiveBuffer) {
                            try {
                                // A failed append is only logged; the reader is still woken below
                                // and finds nothing new.
                                connector.receiveBuffer.write(data);
                            } catch (Exception e) {
                                connector.logMessage("MXConnectServiceConnector.handleMessage MESSAGE_ID_DATA", "Error " + e.getMessage());
                            }
                        }
                        if (data != null) {
                            connector.logMessage("MXConnectServiceConnector.handleMessage", "Read data len: " + data.length);
                        }

                        // Notified after releasing the receiveBuffer lock, which matches the
                        // reader, since it waits on readLock without holding receiveBuffer.
                        synchronized (connector.readLock) {
                            connector.readLock.notify();
                        }
                        break;
                    default:
                        super.handleMessage(msg);
                }

            }
        }
    }

    /**
     * Sends a message without replyTo; a RemoteException is logged and rethrown for the caller to
     * translate.
     */
    private void sendMessage(int messageId, Bundle data) throws RemoteException {
        Message msg = Message.obtain(null, messageId);
        if (data != null) {
            msg.setData(data);
        }

        try {
            serviceMessenger.send(msg);
        }catch (RemoteException e) {
            logMessage("sendMessageToServer", "Failed to send message to remote " + e.getMessage());
            throw e;
        }
    }

}
