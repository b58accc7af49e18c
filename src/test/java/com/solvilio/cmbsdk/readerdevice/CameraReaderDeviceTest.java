package com.solvilio.cmbsdk.readerdevice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.os.BatteryManager;
import android.os.Looper;
import android.widget.FrameLayout;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.solvilio.cmbsdk.enums.ConnectionState;
import com.solvilio.cmbsdk.enums.ReadStringEncoding;
import com.solvilio.cmbsdk.enums.Symbology;
import com.solvilio.cmbsdk.exceptions.CameraPermissionException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToneGenerator;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/** The phone camera as a ReaderDevice, used as an app would: connect, configure, load still images. */
@RunWith(RobolectricTestRunner.class)
public class CameraReaderDeviceTest {
    private final List<ConnectionState> states = new ArrayList<>();
    private final List<ReadResults> results = new ArrayList<>();
    private final ReaderDevice.ReaderDeviceListener listener = new ReaderDevice.ReaderDeviceListener() {
        @Override
        public void onConnectionStateChanged(ReaderDevice device) {
            states.add(device.getConnectionState());
        }

        @Override
        public void onReadResultReceived(ReaderDevice device, ReadResults readResults) {
            results.add(readResults);
        }

        @Override
        public void onAvailabilityChanged(ReaderDevice device) {
        }
    };

    /** Replies are parsed on the main looper, so it is pumped until the callback has come. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 2000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        assertTrue(done.getAsBoolean());
    }

    private static ReaderDevice activityDevice() {
        return ReaderDevice.getPhoneCameraDevice(Robolectric.buildActivity(Activity.class).setup().get(), 0, 0);
    }

    /** Connects and returns the error the connect completed with. */
    private Throwable connect(ReaderDevice device) throws InterruptedException {
        AtomicReference<Throwable> error = new AtomicReference<>();
        boolean[] done = {false};
        device.setReaderDeviceListener(listener);
        device.connect((d, e) -> {
            error.set(e);
            done[0] = true;
        });
        await(() -> done[0]);
        return error.get();
    }

    /** Runs a command whose callback sets the answer, and waits for it. */
    private static <T> T reply(Consumer<AtomicReference<T>> command) throws InterruptedException {
        AtomicReference<T> answer = new AtomicReference<>();
        command.accept(answer);
        await(() -> answer.get() != null);
        return answer.get();
    }

    private static byte[] png(String text, BarcodeFormat format, Map<EncodeHintType, ?> hints) throws Exception {
        BitMatrix matrix = new MultiFormatWriter().encode(text, format, 240, 240, hints);
        Bitmap bitmap = Bitmap.createBitmap(matrix.getWidth(), matrix.getHeight(), Bitmap.Config.ARGB_8888);
        for (int y = 0; y < matrix.getHeight(); y++)
            for (int x = 0; x < matrix.getWidth(); x++)
                bitmap.setPixel(x, y, matrix.get(x, y) ? 0xFF000000 : 0xFFFFFFFF);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    private ReadResult load(ReaderDevice device, byte[] png) throws InterruptedException {
        results.clear();
        device.getDataManSystem().sendCommand("IMAGE.LOAD " + png.length, png, 5000, false, null);
        await(() -> !results.isEmpty());
        return results.get(0).getResultAt(0);
    }

    private static void enable(ReaderDevice device, Symbology symbology) throws InterruptedException {
        assertTrue(CameraReaderDeviceTest.<Boolean>reply(a -> device.setSymbologyEnabled(symbology, true, (d, s, on, e) -> a.set(e == null && on))));
    }

    @Test
    public void connectReadStillImageAndDisconnect() throws Exception {
        ReaderDevice device = activityDevice();
        assertNull(connect(device));
        assertEquals(List.of(ConnectionState.Connecting, ConnectionState.Connected), states);

        enable(device, Symbology.QR);
        assertTrue(CameraReaderDeviceTest.<Boolean>reply(a -> device.isSymbologyEnabled(Symbology.QR, (d, s, on, e) -> a.set(on))));
        device.enableImage(true);
        device.enableImageGraphics(true);
        ReadResult r = load(device, png("Hello camera", BarcodeFormat.QR_CODE, null));
        assertTrue(r.isGoodRead());
        assertEquals("Hello camera", r.getReadString());
        assertEquals(Symbology.QR, r.getSymbology());
        assertTrue(r.getXml().contains("<symbology>QR</symbology>"));
        assertEquals(120, r.getImage().getWidth()); // IMAGE.SIZE 1 by default: half the side
        assertTrue(r.getImageGraphics().contains("<polygon class=\"result\""));

        states.clear();
        device.disconnect();
        await(() -> states.contains(ConnectionState.Disconnected));
        assertEquals(ConnectionState.Disconnected, device.getConnectionState());
    }

    @Test
    public void readStringEncodingAndGs1Parser() throws Exception {
        ReaderDevice device = activityDevice();
        assertNull(connect(device));
        enable(device, Symbology.QR);
        enable(device, Symbology.C128);

        byte[] utf8 = png("Grüße", BarcodeFormat.QR_CODE, Map.of(EncodeHintType.CHARACTER_SET, "UTF-8"));
        device.setReadStringEncoding(ReadStringEncoding.UTF_8);
        assertEquals("Grüße", load(device, utf8).getReadString());
        device.setReadStringEncoding(ReadStringEncoding.US_ASCII_SHOW_NON_PRINTABLE);
        assertEquals("Gr<0xC3><0xBC><0xC3><0x9F>e", load(device, utf8).getReadString());

        // GS1-128: FNC1 first; the parsed forms come from MWParser with the GS1 parser code (1).
        byte[] gs1 = png("\u00f10109501101530003\u00f110AB12", BarcodeFormat.CODE_128, null);
        ReadResult plain = load(device, gs1);
        assertTrue(plain.getIsGS1());
        assertNull(plain.getParsedText());
        device.setParser(ReaderDevice.ResultParser.GS1);
        ReadResult parsed = load(device, gs1);
        assertEquals("010950110153000310AB12", parsed.getReadString());
        assertEquals("Parser 1:\n010950110153000310AB12", parsed.getParsedText());
        assertEquals("{\"parser\":1,\"data\":\"010950110153000310AB12\"}", parsed.getParsedJSON());
    }

    @Test
    public void deviceCommandsAnswer() throws Exception {
        ReaderDevice device = activityDevice();
        assertNull(connect(device));

        ShadowToneGenerator.reset();
        device.beep();
        await(() -> !ShadowToneGenerator.getPlayedTones().isEmpty());

        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 45).putExtra(BatteryManager.EXTRA_SCALE, 100);
        RuntimeEnvironment.getApplication().sendStickyBroadcast(battery);
        assertEquals(45, (int) CameraReaderDeviceTest.<Integer>reply(a -> device.getDeviceBatteryLevel((d, level, e) -> a.set(level))));

        for (boolean on : new boolean[]{true, false}) {
            assertEquals(on, reply(a -> device.setLightsOn(on, (d, lights, e) -> a.set(lights))));
            assertEquals(on, reply(a -> device.isLightsOn((d, lights, e) -> a.set(lights))));
        }

        enable(device, Symbology.QR);
        assertEquals("reset", reply(a -> device.resetConfig((d, e) -> a.set(e == null ? "reset" : e.toString()))));
        assertFalse(CameraReaderDeviceTest.<Boolean>reply(a -> device.isSymbologyEnabled(Symbology.QR, (d, s, on, e) -> a.set(on))));
    }

    /** The container forms, with and without a registration key and custom data. */
    @Test
    public void containerFormsConnectAndRead() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        FrameLayout container = new FrameLayout(app);
        assertNull(ReaderDevice.getPhoneCameraDevice(app, 0, 0, null));
        ReaderDevice[] devices = {
                ReaderDevice.getPhoneCameraDevice(app, 0, 0, container),
                ReaderDevice.getPhoneCameraDevice(app, 0, 0, container, "KEY"),
                ReaderDevice.getPhoneCameraDevice(app, 0, 0, container, "KEY", "data")};
        for (ReaderDevice device : devices) {
            assertEquals(ReaderDevice.Availability.AVAILABLE, device.getAvailability());
            assertNull(connect(device));
            enable(device, Symbology.C128);
            assertEquals("ABC-123", load(device, png("ABC-123", BarcodeFormat.CODE_128, null)).getReadString());
            states.clear();
            device.disconnect();
            await(() -> states.contains(ConnectionState.Disconnected));
        }

        // The same device connects again once the disconnect has been reported; the decoder starts
        // again with no symbology enabled.
        ReaderDevice again = devices[0];
        assertNull(connect(again));
        assertFalse(CameraReaderDeviceTest.<Boolean>reply(a -> again.isSymbologyEnabled(Symbology.C128, (d, s, on, e) -> a.set(on))));
        enable(again, Symbology.C128);
        assertEquals("ABC-123", load(again, png("ABC-123", BarcodeFormat.CODE_128, null)).getReadString());
    }

    @Test
    public void connectWithoutCameraPermissionFails() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo info = new PackageInfo();
        info.packageName = "com.example.nocamera";
        info.requestedPermissions = new String[]{"android.permission.CAMERA"};
        info.requestedPermissionsFlags = new int[]{PackageInfo.REQUESTED_PERMISSION_REQUIRED};
        shadowOf(app.getPackageManager()).installPackage(info);
        Context noCamera = new ContextWrapper(app) {
            @Override
            public String getPackageName() {
                return info.packageName;
            }
        };

        ReaderDevice device = ReaderDevice.getPhoneCameraDevice(noCamera, 0, 0, new FrameLayout(app));
        assertTrue(connect(device) instanceof CameraPermissionException);
        assertEquals(ConnectionState.Disconnected, device.getConnectionState());
        assertEquals(ConnectionState.Disconnected, states.get(states.size() - 1));
    }
}
