/*
 * Wraps one android.hardware.Camera for barcode capture. open picks the camera by facing, applies
 * the preview size, focus mode and stored torch, zoom and exposure values, binds the preview to a
 * TextureView surface and reports through DriverCallback on the main looper. startCapture then
 * starts the preview and routes each frame to a caller's Handler. The torch, zoom and exposure
 * setters store their value first, so the next open reapplies it, and touch the camera only while
 * one is open. release returns the driver to its unopened state, after which open can run again.
 */
package camera;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.TextureView;
import android.view.WindowManager;

import com.solvilio.cmbsdk.enums.CameraPreviewResolution;

import java.io.IOException;
import java.util.List;

/**
 * The phone-camera driver over android.hardware.Camera: opens the camera on a TextureView's
 * surface, hands every preview frame to a Handler, and drives torch, zoom and exposure. The static
 * fields are options shared by every driver in the process.
 */
public class CameraDriverConfig {
    // set by the connector: true for camera mode 2
    public static boolean isModeTwo = false;
    // interval between autofocus runs on cameras without continuous focus; 0 focuses once
    public static int focusTimeMs = 3000;
    /**
     * Read by findCamera only when open has no camera yet, so a change takes effect after release
     * and a new open.
     */
    public static boolean useFrontCamera = false;
    // camera errors are shown as a Toast, otherwise logged under logTag
    public static boolean showErrorAsToast = false;
    public static String logTag = "CameraDriver";

    /**
     * Both methods are called on the main thread.
     */
    public interface DriverCallback {
        void onOpened();

        void onFailed(RuntimeException e);
    }

    // true while the preview runs
    public boolean previewRunning = false;
    // true from a successful open until release
    public boolean opened = false;

    private final Context context;
    /**
     * Driver callbacks and the autofocus cycle are posted here, so they run on the main thread
     * whatever thread calls open.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Null means no camera is open, and most methods test it before touching the hardware.
     */
    Camera camera;
    private int cameraId;
    private SurfaceTexture surface;
    /**
     * Read back from the camera after setParameters, so it holds the size actually applied, not
     * the requested resolution.
     */
    private Point previewSize;
    private CameraPreviewResolution resolution = CameraPreviewResolution.HD;
    /**
     * Null stops frame delivery while the preview keeps running. stopCamera, closePreview and
     * release clear it.
     */
    private Handler frameHandler;
    private int frameWhat;
    private boolean torchOn = false;
    private int zoomPercent = 100;
    private float exposureCompensation = 0;
    /**
     * True only when FOCUS_MODE_AUTO was the best focus mode available. It is the only case that
     * needs the repeated autofocus task.
     */
    private boolean focusCycle = false;

    private final Camera.PreviewCallback previewCallback = new Camera.PreviewCallback() {
        @Override
        public void onPreviewFrame(byte[] data, Camera cam) {
            // The handler is read once into a local, so a concurrent clear cannot null it between
            // the check and the send.
            Handler handler = frameHandler;
            if (handler != null && data != null && previewSize != null) {
                // Width and height travel in arg1 and arg2, and obj is the very array the camera
                // handed to this callback.
                Message.obtain(handler, frameWhat, previewSize.x, previewSize.y, data).sendToTarget();
            }
        }
    };

    private final Runnable focusTask = new Runnable() {
        @Override
        public void run() {
            // A run posted before the preview stopped or the camera was released does nothing,
            // which ends the cycle.
            if (camera == null || !previewRunning) return;
            try {
                camera.autoFocus(new Camera.AutoFocusCallback() {
                    @Override
                    public void onAutoFocus(boolean success, Camera cam) {
                        // The next focus is scheduled focusTimeMs after the previous one
                        // completes. A value of 0 or less stops after one focus.
                        if (focusTimeMs > 0 && previewRunning) {
                            mainHandler.postDelayed(focusTask, focusTimeMs);
                        }
                    }
                });
            } catch (RuntimeException e) {
                // A failed autofocus is not rescheduled, so the cycle ends here.
                Log.w(logTag, "Autofocus failed: " + e.getMessage());
            }
        }
    };

    CameraDriverConfig(Context context) {
        this.context = context;
    }

    /**
     * Opens the camera (the front one when useFrontCamera is set) and points its preview at the
     * texture's surface. The callback follows on the main looper; the preview itself starts with
     * startCapture.
     */
    public void open(TextureView textureView, final DriverCallback callback) {
        try {
            // A missing view, or a view whose surface is not yet available, raises the exception
            // caught below and ends in onFailed.
            SurfaceTexture texture = textureView != null ? textureView.getSurfaceTexture() : null;
            if (texture == null) {
                throw new RuntimeException("The preview has no surface");
            }
            // A second open keeps the existing camera and its parameters and only moves the
            // preview to the new texture. Resolution and facing changes need release first.
            if (camera == null) {
                cameraId = findCamera();
                camera = Camera.open(cameraId);
                configure();
            } else {
                stopPreview();
            }
            camera.setDisplayOrientation(displayOrientation());
            camera.setPreviewTexture(texture);
            surface = texture;
            opened = true;
            // The callback is posted, not called, so it always runs later on the main looper, even
            // when open itself runs there.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onOpened();
                }
            });
        } catch (IOException | RuntimeException e) {
            // release resets every field, so a failed open leaves the driver unopened. The cause's
            // message is kept when it has one.
            release();
            final RuntimeException error = new RuntimeException(e.getMessage() != null ? e.getMessage()
                    : "The camera could not be opened: " + e, e);
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onFailed(error);
                }
            });
        }
    }

    private int findCamera() {
        int facing = useFrontCamera ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
        Camera.CameraInfo info = new Camera.CameraInfo();
        // The first camera with the wanted facing wins. With none, the exception reaches open's
        // catch and onFailed.
        for (int id = 0; id < Camera.getNumberOfCameras(); id++) {
            Camera.getCameraInfo(id, info);
            if (info.facing == facing) return id;
        }
        throw new RuntimeException(useFrontCamera ? "No front camera" : "No back camera");
    }

    /*
     * Applies the preview size nearest the requested resolution, the focus mode and the stored
     * torch, zoom and exposure settings to a newly opened camera.
     */
    private void configure() {
        Camera.Parameters params = camera.getParameters();
        Camera.Size best = null;
        for (Camera.Size size : params.getSupportedPreviewSizes()) {
            // The distance is the sum of the width and height differences. For a request of
            // 1600x900, 1280x720 and 1920x1080 both score 500, and the strict comparison keeps
            // whichever was listed first.
            if (best == null || Math.abs(size.width - resolution.getWidth()) + Math.abs(size.height - resolution.getHeight())
                    < Math.abs(best.width - resolution.getWidth()) + Math.abs(best.height - resolution.getHeight())) {
                best = size;
            }
        }
        // An empty list leaves the camera's own default preview size.
        if (best != null) params.setPreviewSize(best.width, best.height);

        List<String> focusModes = params.getSupportedFocusModes();
        focusCycle = false;
        // The preference order is continuous picture, continuous video, then auto. With none of
        // them, the focus mode stays as it was and no cycle runs.
        if (focusModes != null) {
            if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            } else if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
            } else if (focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                focusCycle = true;
            }
        }
        // These parameters must be written before the three setters below. Each setter reads and
        // writes the parameters itself, so writing this older copy afterwards would undo them.
        camera.setParameters(params);
        Camera.Size size = camera.getParameters().getPreviewSize();
        previewSize = new Point(size.width, size.height);

        setTorch(torchOn);
        setZoomLevel(zoomPercent, false);
        setExposureCompensation(exposureCompensation);
    }

    /*
     * The rotation that shows the sensor's image upright on the current display.
     */
    private int displayOrientation() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // getRotation gives 0 to 3, so the display rotation in degrees is 0, 90, 180 or 270.
        int degrees = windowManager.getDefaultDisplay().getRotation() * 90;
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // The front camera's image is mirrored, so its rotation is reversed. With sensor 270
            // and display 90, (270+90)%360 is 0 and the result is 0. For a back camera with sensor
            // 90 and display 90, the result is also 0.
            return (360 - (info.orientation + degrees) % 360) % 360;
        }
        return (info.orientation - degrees + 360) % 360;
    }

    private void startPreview() {
        // The frame callback is set before the preview starts, so the first frame is delivered.
        camera.setPreviewCallback(previewCallback);
        camera.startPreview();
        previewRunning = true;
        if (focusCycle) mainHandler.post(focusTask);
    }

    private void stopPreview() {
        // Pending focus runs are removed first, so no autofocus is started on a stopped preview.
        mainHandler.removeCallbacks(focusTask);
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
        }
        previewRunning = false;
    }

    /**
     * The size of the preview frames (landscape), or null while no camera is open.
     */
    public Point getPreviewSize() {
        // Returns a copy, so a caller cannot change the driver's size.
        return camera != null ? new Point(previewSize) : null;
    }

    /**
     * The id of the camera opened last (the one findCamera chose for the facing).
     */
    public int getCameraId() {
        return cameraId;
    }

    /**
     * The camera's maximum zoom in percent (100 = no zoom), or -1 while no camera is open.
     */
    public int getMaxZoomPercent() {
        if (camera == null) return -1;
        Camera.Parameters params = camera.getParameters();
        // The zoom ratio list is in percent and its entry at getMaxZoom is the largest. A camera
        // without zoom reports 100.
        return params.isZoomSupported() ? params.getZoomRatios().get(params.getMaxZoom()) : 100;
    }

    public void release() {
        // The handler is cleared before anything else. A failure while stopping or releasing is
        // only logged, so the fields below are always reset.
        frameHandler = null;
        if (camera != null) {
            try {
                stopPreview();
                camera.release();
            } catch (RuntimeException e) {
                Log.w(logTag, "Camera release failed: " + e.getMessage());
            }
        }
        camera = null;
        surface = null;
        opened = false;
        previewRunning = false;
    }

    public boolean hasFlash() {
        if (camera == null) {
            // Without an open camera only the device feature can be checked. With one, the torch
            // mode itself must be supported.
            return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
        }
        List<String> flashModes = camera.getParameters().getSupportedFlashModes();
        return flashModes != null && flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH);
    }

    /**
     * Switches the torch; before open the state is kept and applied when the camera opens.
     */
    public void setTorch(boolean on) {
        torchOn = on;
        // The value is stored even when the camera cannot apply it, so a later open tries again.
        if (camera == null || !hasFlash()) return;
        try {
            Camera.Parameters params = camera.getParameters();
            params.setFlashMode(on ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
            camera.setParameters(params);
        } catch (RuntimeException e) {
            Log.w(logTag, "Torch failed: " + e.getMessage());
        }
    }

    /**
     * The preview resolution asked for at the next open; the nearest supported size is used.
     */
    public void setResolution(CameraPreviewResolution resolution) {
        this.resolution = resolution;
    }

    /**
     * Stops handing frames to the capture handler; the preview goes on.
     */
    public void stopCamera() {
        frameHandler = null;
    }

    /**
     * From now on every preview frame goes to the handler as Message{what, arg1 width, arg2
     * height, obj frame}; the frame starts with its width*height luminance plane (NV21). Starts the
     * preview if it is not running.
     */
    public void startCapture(Handler handler, int what) {
        frameHandler = handler;
        frameWhat = what;
        // open never starts the preview. A startCapture made before open only stores the handler,
        // so it must be called again once open has reported success.
        if (camera != null && !previewRunning) {
            try {
                startPreview();
            } catch (RuntimeException e) {
                Log.w(logTag, "Preview failed: " + e.getMessage());
            }
        }
    }

    /**
     * Stops the frames and the preview; the camera stays open.
     */
    public void closePreview() {
        // The camera stays open, so startCapture can resume without a new open.
        frameHandler = null;
        try {
            stopPreview();
        } catch (RuntimeException e) {
            Log.w(logTag, "Stopping the preview failed: " + e.getMessage());
        }
    }

    /**
     * Zooms to the largest zoom step that does not exceed percent (100 = no zoom), at once whether
     * or not capture is inactive. The value is kept and applied again when the camera opens.
     */
    public void setZoomLevel(int percent, boolean captureInactive) {
        zoomPercent = percent;
        if (camera == null) return;
        try {
            Camera.Parameters params = camera.getParameters();
            if (!params.isZoomSupported()) return;
            List<Integer> ratios = params.getZoomRatios();
            int step = 0;
            while (step + 1 < ratios.size() && ratios.get(step + 1) <= percent) step++;
            params.setZoom(step);
            camera.setParameters(params);
        } catch (RuntimeException e) {
            Log.w(logTag, "Zoom failed: " + e.getMessage());
        }
    }

    /**
     * Restarts the preview after a size or rotation change, with the display orientation
     * recomputed.
     */
    public void restartPreview() {
        if (camera == null) return;
        // The earlier state is kept, so a stopped preview stays stopped after the restart.
        boolean running = previewRunning;
        try {
            stopPreview();
            camera.setDisplayOrientation(displayOrientation());
            if (surface != null) camera.setPreviewTexture(surface);
            if (running) startPreview();
        } catch (IOException | RuntimeException e) {
            Log.w(logTag, "Preview restart failed: " + e.getMessage());
        }
    }

    /**
     * Turns a luminance plane (or a plain w*h gray buffer) into an ARGB_8888 gray bitmap.
     */
    public Bitmap rawToBitmap(byte[] luma, int w, int h) {
        int[] pixels = new int[w * h];
        for (int i = 0; i < pixels.length; i++) {
            // Only the first w*h bytes are read, which is the luminance plane of a larger NV21
            // frame. luma must hold at least that many bytes. A byte of 0x80 becomes 0xFF808080.
            int g = luma[i] & 0xff;
            pixels[i] = 0xFF000000 | g << 16 | g << 8 | g;
        }
        return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
    }

    /**
     * Exposure compensation in EV, rounded to the camera's nearest step within its range; kept
     * and applied again when the camera opens.
     */
    public void setExposureCompensation(float value) {
        exposureCompensation = value;
        if (camera == null) return;
        try {
            Camera.Parameters params = camera.getParameters();
            float step = params.getExposureCompensationStep();
            // A step of 0 means the camera has no compensation. The value stays stored but is not
            // applied.
            if (step <= 0) return;
            // With a step of 0.5 and a value of 1.2, round(2.4) gives index 2, which is 1.0 EV,
            // and the index is then clamped to the camera's range.
            int index = Math.round(value / step);
            index = Math.max(params.getMinExposureCompensation(), Math.min(params.getMaxExposureCompensation(), index));
            params.setExposureCompensation(index);
            camera.setParameters(params);
        } catch (RuntimeException e) {
            Log.w(logTag, "Exposure compensation failed: " + e.getMessage());
        }
    }

    /**
     * The smallest and largest exposure compensation in EV; {0, 0} while no camera is open or
     * when the camera has none.
     */
    public float[] getExposureCompensationRange() {
        if (camera == null) return new float[]{0, 0};
        Camera.Parameters params = camera.getParameters();
        float step = params.getExposureCompensationStep();
        // The index limits times the step. A camera without compensation has both limits at 0 and
        // returns {0, 0}.
        return new float[]{params.getMinExposureCompensation() * step, params.getMaxExposureCompensation() * step};
    }
}
