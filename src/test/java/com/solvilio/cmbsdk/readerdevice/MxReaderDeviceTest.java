/*
 * Drives a ReaderDevice for an MX reader end to end under Robolectric. setUp registers the MX
 * Connect service component with the package manager and routes bindService to that service's
 * binder. It then gets the reader and attaches a listener that puts every connection-state change,
 * read result and availability change into one queue. Each test pumps the main looper through
 * next() and checks the events in arrival order, so the assertions also fix the order of the
 * callbacks.
 */
package com.solvilio.cmbsdk.readerdevice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.solvilio.cmbsdk.MXHelper;
import com.solvilio.cmbsdk.enums.ConnectionState;
import com.solvilio.cmbsdk.exceptions.MXConnectException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import stubs.mx.MXConnectService;

/** An MX reader through the MX Connect app, whose service is the stand-in installed on this host. */
@RunWith(RobolectricTestRunner.class)
public class MxReaderDeviceTest {
    private static final String CODE = "MX 7";

    /**
     * One queue takes both listener callbacks and connect callbacks, so the tests can assert their
     * order across kinds; a blocking queue allows the short timed poll in next().
     */
    private final BlockingQueue<Object> events = new LinkedBlockingQueue<>();
    private final Application context = RuntimeEnvironment.getApplication();
    private MXConnectService service;
    private ReaderDevice reader;

    @Before
    public void setUp() {
        // The host's part: MX Connect installed, its service reachable by bindService.
        ComponentName component = new ComponentName("com.solvilio.mxconnect", "com.solvilio.mxconnect.service.MXConnectService");
        shadowOf(context.getPackageManager()).addServiceIfNotPresent(component);
        service = Robolectric.setupService(MXConnectService.class);
        // The service reports CODE as the scanned text, and the scan assertion compares the read
        // string against it.
        service.setCodeText(CODE);
        // Without this mapping, bindService for the component would not reach the service; the
        // binder returned by onBind is what the reader gets.
        shadowOf(context).setComponentNameAndServiceForBindService(component, service.onBind(new Intent().setComponent(component)));

        reader = ReaderDevice.getMXDevice(context);
        reader.setReaderDeviceListener(new ReaderDevice.ReaderDeviceListener() {
            public void onConnectionStateChanged(ReaderDevice d) { events.add(d.getConnectionState()); }
            public void onReadResultReceived(ReaderDevice d, ReadResults results) { events.add(results); }
            public void onAvailabilityChanged(ReaderDevice d) { events.add(d.getAvailability()); }
        });
    }

    @After
    public void tearDown() {
        // After the refused-connection test the reader is already Disconnected, so here disconnect
        // is called on a reader that never connected.
        reader.stopAvailabilityListening();
        reader.disconnect();
    }

    /** Waits for the next event while the main looper, where the IPC and the replies run, runs. */
    private Object next() throws InterruptedException {
        // Up to 2000 rounds of idling plus a 5 ms poll, about 10 seconds at most, before null is
        // returned. Idling first lets queued main-looper work, such as binding and service
        // replies, post its events.
        for (int i = 0; i < 2000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Object event = events.poll(5, TimeUnit.MILLISECONDS);
            if (event != null)
                return event;
        }
        return null;
    }

    @Test
    public void mxReaderConnectsScansAndGetsTheReadersBatteryLevel() throws Exception {
        assertTrue(MXHelper.isMXConnectInstalled(context));
        assertEquals(ReaderDevice.Availability.UNKNOWN, reader.getAvailability());
        assertTrue(reader.startAvailabilityListening());
        context.sendBroadcast(new Intent(MXHelper.ACTION_MX_ATTACHED));
        // Listening must be started before the attach broadcast; the broadcast alone moves
        // availability from UNKNOWN to AVAILABLE.
        assertEquals(ReaderDevice.Availability.AVAILABLE, next());

        // The connect callback adds "connected" on success, or else the error itself; it arrives
        // between the Connecting and Connected state events.
        reader.connect((d, error) -> events.add(error == null ? "connected" : error));
        assertEquals(ConnectionState.Connecting, next());
        assertEquals("connected", next());
        assertEquals(ConnectionState.Connected, next());

        reader.startScanning();
        // The cast throws ClassCastException if a state event comes before the read results, which
        // would fail the test on order.
        ReadResults results = (ReadResults) next();
        assertEquals(1, results.getCount());
        assertEquals(CODE, results.getResultAt(0).getReadString());
        // Polled right after connecting: GET BATTERY.CHARGE, then the level goes to MX Connect.
        assertEquals(100, service.getBatteryPercentage());

        reader.disconnect();
        assertEquals(ConnectionState.Disconnecting, next());
        assertEquals(ConnectionState.Disconnected, next());
    }

    @Test
    public void refusedRegistrationEndsInAConnectionError() throws Exception {
        // With refusing set, the registration is rejected: the connect callback gets an
        // MXConnectException and the state goes from Connecting straight to Disconnected, with no
        // Connected in between.
        service.setRefusing(true);
        reader.connect((d, error) -> events.add(error));
        assertEquals(ConnectionState.Connecting, next());
        assertTrue(next() instanceof MXConnectException);
        assertEquals(ConnectionState.Disconnected, next());
    }
}
