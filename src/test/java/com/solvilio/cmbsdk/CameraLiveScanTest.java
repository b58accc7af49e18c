package com.solvilio.cmbsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.solvilio.cmbsdk.enums.ConnectionState;
import com.solvilio.cmbsdk.enums.ImageFormat;
import com.solvilio.cmbsdk.enums.ImageQuality;
import com.solvilio.cmbsdk.enums.ImageSize;
import com.solvilio.cmbsdk.enums.ResultType;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToneGenerator;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import camera.CameraDriverConfig;

/**
 * Live scanning through the phone camera's preview: ShadowCamera stands in for the camera and the
 * test hands the TextureView its surface, as the window system would.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraLiveScanTest {
    private final List<String> reads = new ArrayList<>();
    private final List<String> xml = new ArrayList<>();
    private final List<String> svg = new ArrayList<>();
    private final List<Bitmap> images = new ArrayList<>();
    private ActivityController<Activity> controller;
    private DataManSystem dms;

    @Before
    public void setUp() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        info.orientation = 90;
        ShadowCamera.addCameraInfo(0, info);
        // a camera with a torch and three zoom steps
        Camera camera = Camera.open(0);
        Camera.Parameters params = camera.getParameters();
        params.set("flash-mode-values", "off,torch");
        params.set("zoom-supported", "true");
        params.set("max-zoom", "2");
        params.set("zoom-ratios", "100,150,300");
        camera.release();
        controller = Robolectric.buildActivity(Activity.class).setup();
    }

    @After
    public void tearDown() {
        if (dms != null) dms.disconnect();
        pump(50);
    }

    private void connect(int previewOptions, ViewGroup container) {
        dms = container == null ? DataManSystem.createDataManSystemOverCamera(controller.get(), 0, previewOptions)
                : DataManSystem.createDataManSystemOverCamera(controller.get(), 0, previewOptions, container);
        dms.setResultTypes(EnumSet.of(ResultType.READ_STRING, ResultType.READ_XML, ResultType.IMAGE, ResultType.IMAGE_GRAPHICS));
        dms.setOnReadStringArrivedListener((s, id, data) -> reads.add(data));
        dms.setOnXmlResultArrivedListener((s, id, data) -> xml.add(data));
        dms.setOnImageGraphicsArrivedListener((s, id, data) -> svg.add(data));
        dms.setOnImageArrivedListener((s, id, data) -> images.add(data));
        dms.connect();
        await(() -> dms.getConnectionState() == ConnectionState.Connected);
        command("SET SYMBOL.QR ON");
        command("SET SYMBOL.C128 ON");
    }

    private void command(String command) {
        boolean[] done = {false};
        dms.sendCommand(command, (s, response) -> done[0] = true);
        await(() -> done[0]);
    }

    private void pump(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    private void await(BooleanSupplier condition) {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) pump(10);
        assertTrue(condition.getAsBoolean());
    }

    private static View find(View view, String className) {
        if (view.getClass().getSimpleName().equals(className)) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), className);
            if (found != null) return found;
        }
        return null;
    }

    private static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    private static boolean showing() {
        return dialog() != null && dialog().isShowing();
    }

    /** Hands the preview's TextureView a surface, as the window system does once it is laid out. */
    private void giveSurface(View root) {
        await(() -> find(root, "TextureView") != null);
        TextureView textureView = (TextureView) find(root, "TextureView");
        SurfaceTexture surface = new SurfaceTexture(0);
        textureView.setSurfaceTexture(surface);
        textureView.getSurfaceTextureListener().onSurfaceTextureAvailable(surface, textureView.getWidth(), textureView.getHeight());
        pump(50);
    }

    private View triggerDialog(String command) {
        command(command);
        await(CameraLiveScanTest::showing);
        View decor = dialog().getWindow().getDecorView();
        giveSurface(decor);
        return decor;
    }

    private CameraConnector connector() throws Exception {
        Field field = DataManSystem.class.getDeclaredField("connector");
        field.setAccessible(true);
        return (CameraConnector) field.get(dms);
    }

    private Camera camera() throws Exception {
        Field field = CameraDriverConfig.class.getDeclaredField("camera");
        field.setAccessible(true);
        return (Camera) field.get(connector().scannerSettings);
    }

    /** One 640x480 NV21 preview frame, white, with the code drawn around (cx, cy), size a fraction of the frame. */
    private void show(BarcodeFormat format, String text, float cx, float cy, float size) throws Exception {
        int w = 640, h = 480;
        byte[] frame = new byte[w * h * 3 / 2];
        Arrays.fill(frame, (byte) 255);
        if (format != null) {
            BitMatrix m = new MultiFormatWriter().encode(text, format, (int) (w * size), (int) (h * size));
            int ox = (int) (w * cx) - m.getWidth() / 2, oy = (int) (h * cy) - m.getHeight() / 2;
            for (int y = 0; y < m.getHeight(); y++)
                for (int x = 0; x < m.getWidth(); x++)
                    if (m.get(x, y)) frame[(oy + y) * w + ox + x] = 0;
        }
        shadowOf(camera()).invokePreviewCallback(frame);
        pump(10);
        // the frame is scanned on a worker thread, whose result the main looper then handles
        Field field = ScannerView.class.getDeclaredField("pendingFrames");
        field.setAccessible(true);
        AtomicInteger pending = (AtomicInteger) field.get(connector().preview);
        await(() -> pending.get() == 0);
        pump(20);
    }

    private void show(BarcodeFormat format, String text) throws Exception {
        show(format, text, 0.5f, 0.5f, 0.5f);
    }

    @Test
    public void liveScanReportsQrThenCode128AndDrawsTheQuad() throws Exception {
        connect(0, null);
        View decor = triggerDialog("TRIGGER ON");
        View quadView = find(decor, "LocationLineView");
        show(BarcodeFormat.QR_CODE, "HELLO QR");
        await(() -> reads.size() == 1 && svg.size() == 1 && images.size() == 1);
        assertEquals("HELLO QR", reads.get(0));
        assertTrue(xml.get(0).contains("<status>GOOD READ</status>") && xml.get(0).contains("<symbology>QR</symbology>"));
        assertTrue(svg.get(0).contains("class=\"result\"") && svg.get(0).contains(">HELLO QR</text>"));
        assertNotNull(images.get(0));
        assertEquals(1, ShadowToneGenerator.getPlayedTones().size());
        // the quad around the code, which sits in the middle of the frame, so of the view
        List<float[]> lines = new ArrayList<>();
        quadView.draw(new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawLine(float x0, float y0, float x1, float y1, Paint paint) {
                lines.add(new float[]{x0, y0, x1, y1});
            }
        });
        assertEquals(4, lines.size());
        float cx = 0, cy = 0;
        for (float[] line : lines) {
            cx += line[0] / 4;
            cy += line[1] / 4;
        }
        assertEquals(quadView.getWidth() / 2f, cx, 4);
        assertEquals(quadView.getHeight() / 2f, cy, 4);
        await(() -> !showing());

        triggerDialog("TRIGGER ON");
        show(BarcodeFormat.CODE_128, "CODE128-42");
        await(() -> reads.size() == 2);
        assertEquals("CODE128-42", reads.get(1));
        assertTrue(xml.get(1).contains("<symbology>Code 128</symbology>"));
    }

    @Test
    public void aQuadArrivingWhileTheLastOneFadesIsShown() throws Exception {
        connect(0, null);
        View decor = triggerDialog("TRIGGER ON");
        PointF[] quad = {new PointF(200, 100), new PointF(440, 100), new PointF(440, 380), new PointF(200, 380)};
        connector().overlay.showLocations(quad, 640, 480);
        decor.draw(new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)));   // a frame: the fade starts
        connector().overlay.showLocations(quad, 640, 480);
        shadowOf(Looper.getMainLooper()).runOneTask();   // the first thing the main thread does next
        assertEquals(View.VISIBLE, find(decor, "LocationLineView").getVisibility());
    }

    @Test
    public void frameWithoutCodeEndsInBadReadAtTimeout() throws Exception {
        connect(0, null);
        command("SET DECODER.MAX-SCAN-TIMEOUT 1");
        ProgressBar countdown = (ProgressBar) triggerDialog("TRIGGER ON").findViewWithTag("1116");
        assertEquals(View.VISIBLE, countdown.getVisibility());
        assertEquals(1000, countdown.getMax());
        show(null, null);
        assertTrue(reads.isEmpty());
        assertTrue(countdown.getProgress() > 0 && countdown.getProgress() <= 750);
        pump(1000);
        await(() -> reads.size() == 1 && xml.size() == 1);
        assertEquals("", reads.get(0));
        assertTrue(xml.get(0).contains("<status>BAD READ</status>"));
        assertFalse(showing());
    }

    @Test
    public void triggerOffCloseButtonDismissalAndVolumeKeyEndTheScan() throws Exception {
        connect(0x4, null);
        triggerDialog("TRIGGER ON");
        command("TRIGGER OFF");
        await(() -> !showing() && reads.size() == 1);

        View decor = triggerDialog("TRIGGER ON");
        decor.findViewWithTag("1112").performClick();
        await(() -> !showing() && reads.size() == 2);

        triggerDialog("TRIGGER ON");
        dialog().onBackPressed();
        await(() -> !showing() && reads.size() == 3);

        // preview option 0x4: the volume key starts a scan as TRIGGER ON does, and ends it
        controller.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP));
        await(CameraLiveScanTest::showing);
        giveSurface(dialog().getWindow().getDecorView());
        dialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_DOWN));
        await(() -> !showing() && reads.size() == 4);
        assertEquals(Arrays.asList("", "", "", ""), reads);
    }

    @Test
    public void continuousModeKeepsThePreviewAndTriggerType5KeepsDecoding() throws Exception {
        // preview option 0x8: the preview opens on TRIGGER ON, the soft trigger button decodes
        connect(0x8, null);
        View decor = triggerDialog("TRIGGER ON");
        View trigger = decor.findViewById(R.id.btnTrigger);
        show(BarcodeFormat.QR_CODE, "BEFORE");
        trigger.performClick();
        trigger.performClick();
        show(BarcodeFormat.QR_CODE, "RELEASED");
        assertTrue(reads.isEmpty());
        trigger.performClick();
        show(BarcodeFormat.QR_CODE, "FIRST");
        await(() -> reads.size() == 1);
        pump(50);
        assertTrue(showing());
        assertFalse(trigger.isSelected());
        trigger.performClick();
        show(BarcodeFormat.CODE_128, "SECOND");
        await(() -> reads.size() == 2);
        assertEquals(Arrays.asList("FIRST", "SECOND"), reads);
        dms.disconnect();
        pump(50);
        reads.clear();

        connect(0, null);
        command("SET TRIGGER.TYPE 5");
        triggerDialog("TRIGGER ON");
        show(BarcodeFormat.QR_CODE, "T5 A");
        show(BarcodeFormat.CODE_128, "T5 B");
        await(() -> reads.size() == 2);
        assertTrue(showing());
    }

    @Test
    public void multiCodeBatchGoesOnUntilFull() throws Exception {
        connect(0, null);
        command("SET MULTICODE.NUMBER-OF-CODES 2");
        triggerDialog("TRIGGER ON");
        show(BarcodeFormat.QR_CODE, "PART A");
        // a second QR code is over the QR limit of the batch
        show(BarcodeFormat.QR_CODE, "PART C");
        assertTrue(reads.isEmpty());
        assertTrue(showing());
        show(BarcodeFormat.CODE_128, "PART B");
        await(() -> reads.size() == 1);
        assertEquals("PART A\r\nPART B", reads.get(0));
        // the decoder's multi-code flag is process-wide
        command("SET MULTICODE.NUMBER-OF-CODES 1");
    }

    @Test
    public void torchZoomButtonsAndZoomSettingDriveTheCamera() throws Exception {
        connect(0, null);
        View decor = triggerDialog("TRIGGER ON");
        Camera.Parameters params = camera().getParameters();
        View flash = decor.findViewWithTag("1111"), zoom = decor.findViewWithTag("1110");
        assertEquals(View.VISIBLE, zoom.getVisibility());
        flash.performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, params.getFlashMode());
        flash.performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, params.getFlashMode());
        // zoom levels 150 % and 300 % (CAMERA.ZOOM-PERCENT defaults), then back to 100 %
        zoom.performClick();
        assertEquals(1, params.getZoom());
        zoom.performClick();
        assertEquals(2, params.getZoom());
        zoom.performClick();
        assertEquals(0, params.getZoom());
        command("SET CAMERA.ZOOM-PERCENT 150 150");
        command("SET CAMERA.ZOOM 2");
        pump(10);
        assertEquals(1, params.getZoom());
        dms.setCameraExposureCompensation(1f);
        assertEquals(2, params.getExposureCompensation());
        assertEquals(3f, dms.getCameraExposureCompensationRange()[1], 0);
    }

    @Test
    public void roiLimitsWhereTheDecoderLooks() throws Exception {
        connect(0, null);
        triggerDialog("TRIGGER ON");
        // the left half of the portrait view is the lower half of the landscape frame
        command("SET DECODER.ROI-PERCENT 0 50 0 100");
        show(BarcodeFormat.QR_CODE, "OUTSIDE", 0.5f, 0.25f, 0.25f);
        assertTrue(reads.isEmpty());
        show(BarcodeFormat.QR_CODE, "INSIDE", 0.5f, 0.75f, 0.25f);
        await(() -> reads.size() == 1);
        assertEquals("INSIDE", reads.get(0));
    }

    @Test
    public void liveImageStreamsUntilDisabled() throws Exception {
        connect(0, null);
        List<Bitmap> live = new ArrayList<>();
        dms.enableLiveImage(ImageFormat.JPEG, ImageSize.FULL, ImageQuality.DEFAULT, (s, image) -> live.add(image));
        await(CameraLiveScanTest::showing);
        giveSurface(dialog().getWindow().getDecorView());
        show(BarcodeFormat.QR_CODE, "NOT DECODED");
        await(() -> live.size() > 2 && live.get(live.size() - 1).getHeight() > 1);
        Bitmap last = live.get(live.size() - 1);
        // the 640x480 frame turned upright
        assertTrue(last.getHeight() == 640 && last.getWidth() <= 480);
        assertTrue(reads.isEmpty());
        dms.disableLiveImage();
        await(() -> !showing());
        // the image already asked for still arrives, then the stream stops
        pump(200);
        int count = live.size();
        pump(300);
        assertEquals(count, live.size());
    }

    @Test
    public void previewMovesToNewContainerAndPauseStopsTheCamera() throws Exception {
        Activity activity = controller.get();
        FrameLayout first = new FrameLayout(activity), second = new FrameLayout(activity);
        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        content.addView(first, new LinearLayout.LayoutParams(-1, 0, 1));
        content.addView(second, new LinearLayout.LayoutParams(-1, 0, 1));
        activity.setContentView(content);
        connect(0, first);
        command("TRIGGER ON");
        giveSurface(first);
        dms.setCameraPreviewContainer(second);
        command("TRIGGER ON");
        giveSurface(second);
        assertNull(find(first, "TextureView"));
        show(BarcodeFormat.QR_CODE, "MOVED");
        await(() -> reads.size() == 1);
        assertEquals("MOVED", reads.get(0));

        command("TRIGGER ON");
        Camera camera = camera();
        assertTrue(shadowOf(camera).isPreviewing());
        controller.pause();
        pump(50);
        assertTrue(shadowOf(camera).isReleased());
        assertNull(find(second, "TextureView"));
    }
}
