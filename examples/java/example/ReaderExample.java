/*
 * Runs two reads one after the other. The camera reader connects, enables three symbologies and is
 * sent the image bytes in an IMAGE.LOAD command. Its result callback prints the results,
 * disconnects and only then opens the Ethernet reader, whose first read string ends the run. Every
 * way the run can end sets the volatile done flag. The host loop polls that flag while idling the
 * main looper, where the callbacks are delivered. Arguments reach the JUnit-run host through a
 * system property, because runClasses takes only classes.
 */
package example;

import android.app.Activity;
import android.os.Looper;

import com.solvilio.cmbsdk.DataManSystem;
import com.solvilio.cmbsdk.enums.ResultType;
import com.solvilio.cmbsdk.enums.Symbology;
import com.solvilio.cmbsdk.readerdevice.ReadResult;
import com.solvilio.cmbsdk.readerdevice.ReadResults;
import com.solvilio.cmbsdk.readerdevice.ReaderDevice;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.EnumSet;

import stubs.reader.ReaderServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's example: an app reads the codes in an image file with the phone-camera reader,
 * then triggers a scan on a network reader and prints what it read.
 * <p>
 * Usage: ReaderExample IMAGE_FILE [CODE_TEXT]. The app part, {@link #start}, uses only the SDK's
 * public calls and answers its callbacks on the main thread, as an app does. The host part,
 * {@link Host}, is Robolectric: it builds the Activity, runs the main looper, and starts the
 * reader stand-in (stubs.reader.ReaderServer) on the loopback address with CODE_TEXT.
 */
public class ReaderExample {
    private final Activity activity;
    private final byte[] image;
    private final InetAddress readerAddress;
    private final int readerPort;
    /**
     * Set when the camera connection fails, when the network connection fails, or when a read
     * string arrives. Host.run stops polling once it is true. If no path sets it, the run waits
     * out the full 60 seconds.
     */
    volatile boolean done;

    ReaderExample(Activity activity, byte[] image, InetAddress readerAddress, int readerPort) {
        this.activity = activity;
        this.image = image;
        this.readerAddress = readerAddress;
        this.readerPort = readerPort;
    }

    /** Step 1: a phone-camera reader with a few symbologies, which decodes the image. */
    void start() {
        final ReaderDevice camera = ReaderDevice.getPhoneCameraDevice(activity, 0, 0);
        camera.setReaderDeviceListener(new ReaderDevice.ReaderDeviceListener() {
            @Override
            public void onConnectionStateChanged(ReaderDevice device) { }

            @Override
            public void onReadResultReceived(ReaderDevice device, ReadResults results) {
                // Every result in the batch is printed, and a result that is not a good read
                // prints BAD READ instead of its text.
                for (ReadResult result : results) {
                    System.out.println("camera: " + (result.isGoodRead()
                            ? result.getReadString() + " (" + result.getSymbology() + ")" : "BAD READ"));
                }
                // The camera is disconnected before step 2 starts, so the network reader only runs
                // after the camera has reported a result.
                device.disconnect();
                scanOverEthernet();
            }

            @Override
            public void onAvailabilityChanged(ReaderDevice device) { }
        });
        camera.connect(new ReaderDevice.OnConnectionCompletedListener() {
            @Override
            public void onConnectionCompleted(ReaderDevice device, Throwable error) {
                if (error != null) {
                    System.out.println("camera: " + error);
                    done = true;
                    return;
                }
                // Symbologies are enabled only after the connection completed without error,
                // because the early return above ends the run otherwise.
                device.setSymbologyEnabled(Symbology.QR, true, null);
                device.setSymbologyEnabled(Symbology.DATAMATRIX, true, null);
                device.setSymbologyEnabled(Symbology.C128, true, null);
                // The command text carries the byte count and the image goes as the binary
                // payload. The decoded result comes back through onReadResultReceived above.
                device.getDataManSystem().sendCommand("IMAGE.LOAD " + image.length, image, 10000, false, null);
            }
        });
    }

    /** Step 2: a network reader, triggered once. */
    private void scanOverEthernet() {
        final DataManSystem reader = DataManSystem.createDataManSystemOverEthernet(readerAddress, readerPort);
        // With only READ_STRING requested, the read arrives through onReadStringArrived below.
        reader.setResultTypes(EnumSet.of(ResultType.READ_STRING));
        reader.setOnConnectedListener(new DataManSystem.OnConnectedListener() {
            @Override
            public void onConnected(DataManSystem system) {
                // The trigger is sent only once the connection is up, and the reader's answer
                // comes back through onReadStringArrived.
                system.sendCommand("TRIGGER ON");
            }
        });
        reader.setOnConnectionErrorListener(new DataManSystem.OnConnectionErrorListener() {
            @Override
            public void onConnectionError(DataManSystem system, Exception error) {
                System.out.println("network reader: " + error);
                done = true;
            }
        });
        reader.setOnReadStringArrivedListener(new DataManSystem.OnReadStringArrivedListener() {
            @Override
            public void onReadStringArrived(DataManSystem system, int responseId, String readString) {
                System.out.println("network reader: " + readString);
                // The first read string ends the run: the reader is disconnected and the polling
                // loop is released.
                system.disconnect();
                done = true;
            }
        });
        reader.connect();
    }

    public static void main(String[] args) {
        // The arguments are joined with newlines and split again in Host.run, so an argument that
        // itself contains a newline arrives as two.
        System.setProperty("example.args", String.join("\n", args));
        // The exit code is 0 only if Host.run finished without an exception. An unreadable
        // IMAGE_FILE, for example, makes it 1.
        System.exit(JUnitCore.runClasses(Host.class).wasSuccessful() ? 0 : 1);
    }

    /** The host's part: Robolectric builds the Activity and runs the main looper. */
    @RunWith(RobolectricTestRunner.class)
    public static class Host {
        @Test
        public void run() throws Exception {
            String[] args = System.getProperty("example.args").split("\n");
            // The server is given port 0, and the reader address below uses standIn.getPort(). The
            // default text is served when CODE_TEXT is missing.
            ReaderServer standIn = new ReaderServer(InetAddress.getLoopbackAddress(), 0,
                    args.length > 1 ? args[1] : "HELLO FROM THE NETWORK READER", "");
            // setup() takes the Activity through its lifecycle, so it can act as the Context the
            // camera reader needs.
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            ReaderExample example = new ReaderExample(activity, Files.readAllBytes(new File(args[0]).toPath()),
                    InetAddress.getLoopbackAddress(), standIn.getPort());
            example.start();
            // Polls for up to 60 seconds. idle() runs the work queued on the main looper,
            // including the posted driver callbacks, and the 5 ms sleep keeps the loop from
            // spinning. Reaching the deadline does not fail the test.
            long end = System.currentTimeMillis() + 60000;
            while (!example.done && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(5);
            }
            standIn.close();
        }
    }
}
