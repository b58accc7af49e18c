/*
 * Bridges a host that speaks a line-based "||" command protocol to the phone camera decoder, with
 * an in-memory byte stream in place of a device link. writeRawBytes passes each command line to
 * handleCommand, or takes a raw image after IMAGE.LOAD. Replies, read strings, XML results,
 * statistics, images and SVG overlays are appended to outBuffer, which readRawBytes drains from
 * readPosition when readLock wakes it. startDecoding acts as the trigger. handleResults and
 * handleBatchResults filter decoder output, count reads and emit the enabled outputs, while
 * completeDecode reports a no-read or a partial batch. closeStream tears the camera down and ends
 * the stream.
 */
package com.solvilio.cmbsdk;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.solvilio.cmbsdk.CameraConstants.SymbologyCategory;
import com.solvilio.cmbsdk.enums.CameraPreviewResolution;
import com.solvilio.cmbsdk.exceptions.CameraPermissionException;
import com.solvilio.cmbsdk.mwoverlay.MWOverlay;
import com.lormebex.BarcodeScanner;
import com.lormebex.BarcodeScanner.MWResult;

import camera.CameraDriverConfig;
import camera.ScannerFactory;
import reader.codec.TaskExecutor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class CameraConnector extends AbstractSystemConnector {

    private final String className = CameraConnector.class.getCanonicalName();
    final String sdkName = "MX-Mobile";

    Context context;
    /**
     * Set by startDecoding and cleared by stopScanning and closeStream. While it is true, a
     * further startDecoding only re-presses the trigger and does not open a new preview.
     */
    boolean running = false;
    /**
     * Set for a single-trigger scan and by setTriggerState(true). completeDecode reports anything
     * only while this or running is true, so a second completeDecode after a stop produces no
     * duplicate no-read.
     */
    boolean triggerOn = false;
    /**
     * Host view for the preview. When it is null the preview is shown in a full-screen dialog
     * instead: startDecoding builds a RelativeLayout for it, and the dialog's dismiss listener
     * sets it back to null.
     */
    ViewGroup container = null;
    boolean useDialog;
    private Dialog dialog;
    /**
     * Charset used to turn the framing headers and text messages into bytes in sendResponse and
     * sendTypedMessage.
     */
    private final String encoding = "US-ASCII";
    ScannerView preview = null;
    CameraCommandDispatcher settings = null;
    MWOverlay overlay;
    /**
     * Byte count announced by the last IMAGE.LOAD, or -1 when none is pending. writeRawBytes
     * compares the raw payload against it and resets it to -1 after every payload.
     */
    private int imageLength = -1;
    /**
     * Command number of the pending IMAGE.LOAD, so the reply sent once the payload arrives carries
     * the right ":nbr". A value of -1 leaves the number out of the reply.
     */
    private int pendingCommandId = -1;
    /**
     * Outcome of parsing the IMAGE.LOAD options, held until the payload arrives. A failed parse is
     * reported at that point instead of the image being decoded.
     */
    private DmccResponseStatus lastStatus = DmccResponseStatus.NO_ERROR;
    /**
     * Set by setLicenseKey. When it is still null, registerLicense reads it from the
     * MX_MOBILE_LICENSE manifest meta-data.
     */
    private String license = null;
    /**
     * Optional extra data passed to registration. A non-null value switches registerLicense to the
     * custom registration call.
     */
    private String customData = null;
    int threadsUsed = CameraConstants.DEFAULT_THREADS_USED;

    /**
     * Holds every byte queued for the host. readFromBuffer copies from readPosition onward. The
     * object also serves as the monitor that guards readPosition and most writes.
     */
    private ByteArrayOutputStream outBuffer = new ByteArrayOutputStream();

    /**
     * readRawBytes waits on this monitor between polls, and each writer calls notify on it so a
     * blocked reader checks outBuffer again sooner.
     */
    private final Object readLock = new Object();
    /**
     * Guards the worker thread in captureImage while it stores its encoded image into the shared
     * result slot.
     */
    private final Object imageLock = new Object();

    /**
     * Running result id. A good read adds the number of results, a finished batch of more than one
     * adds one more for the batch's own XML id, and a bad read adds one.
     */
    private int resultCounter = 0;
    /**
     * badReads, goodReads and missedTriggers are reported by addStatistics in the XML results and
     * in the statistics message.
     */
    private int badReads = 0;
    private int goodReads = 0;
    private int missedTriggers = 0;

    boolean focusOn = true;
    boolean fastFocus = true;
    boolean zoomButtonEnabled = true;
    boolean flashButtonEnabled = true;
    boolean volumeKeyTrigger = true;
    boolean continuousMode = true;
    boolean fhdPreview = false;
    boolean qhdPreview = false;
    boolean closeButtonEnabled = false;
    boolean lightEnabled = false;

    /**
     * Bit 0x100 in loadOptions. Like continuousMode, it keeps the camera up after a timeout or a
     * full batch, and the trigger is only released.
     */
    boolean keepPreviewOpen = false;

    /**
     * Bit 0x200 in loadOptions.
     */
    boolean skipFlashAtOpen = false;

    /**
     * Delay before timeoutTask fires after a trigger press. A value of 0 or less arms no timeout,
     * and showProgress still receives the value.
     */
    int decodeTimeoutMs = 60000;
    int decoderEffort = 2;
    private int previewOptions = 0;

    /**
     * Mode 1 forces the light on (isLightEnabled) and hides the zoom button (loadOptions). Mode 2
     * sets the shared CameraDriverConfig.isModeTwo flag in the constructor.
     */
    int cameraMode = 0;

    /**
     * Framing of result messages in sendTypedMessage. 0 sends the payload with no "||" header, 2
     * adds a byte-length field to the header, and any other value uses the plain header.
     */
    int responseFormat = 0;
    /**
     * When greater than 0, sendTypedMessage puts "::" and the result id into each result header.
     */
    int includeResultId = 1;
    int resultType = 1;
    /**
     * Output switches read by index: 0 and 7 send the read string, 1 the XML result, 2 the
     * statistics, 3 the image and 4 the SVG graphics. No other index is read in this class.
     */
    boolean[] enabledOutputs = new boolean[]{true, false, false, false, false, false, false, false, false, false, false};

    ImageButton triggerButton;
    /**
     * Maximum zoom in percent as reported by the driver. -1 means capZoomPercents has not obtained
     * it yet.
     */
    int maxZoomPercent = -1;
    int zoomStep = 0;

    int zoom1Percent = 150;

    int zoom2Percent = 300;

    /**
     * Number of tones per good read, used in handleResults. The BEEP command takes its count
     * separately, limited to 0–3.
     */
    int beepCount = 1;

    /**
     * Selects one of three tones (0, 1 or 2) in handleResults. Any other value plays nothing,
     * because the switch has no default.
     */
    int beepType = 1;

    boolean vibrateEnabled = true;

    int focusTimeMs = 3000;
    boolean torchOn = false;
    /**
     * Preview size from updatePreviewResolution, with its axes swapped for display rotations 0 and
     * 2. buildSvgOverlay uses its longer side to scale live result points.
     */
    Point previewSize = null;
    /**
     * This is the scan region in preview pixels, laid out as {left, right, top, bottom}. It is
     * filled in startDecoding while the driver's preview runs.
     */
    int[] regionOfInterest = null;
    boolean roiSet = false;
    boolean roiInPercent = true;
    Rect scaledRoi = new Rect();

    /**
     * buildSvgOverlay reads this as left, top, width and height in percent, not as corners. The
     * default of 2, 2, 96, 96 therefore outlines 2% to 98% of each axis.
     */
    Rect roiPercent = new Rect(2, 2, 96, 96);
    boolean targetDecoding = false;

    /**
     * Target guide center and size, in percent of the drawing area. buildSvgOverlay uses them only
     * when targetDecoding, displayTarget and useCentering are all set.
     */
    int roiCenterX = 50;

    int roiCenterY = 50;

    int roiWidth = 10;

    int roiHeight = 10;
    boolean displayTarget = false;
    boolean useCentering = true;

    /**
     * Mode 5 keeps a single-trigger scan decoding after a full batch by re-arming the timeout, and
     * it also suppresses the vibration on a good read.
     */
    int triggerMode = 2;
    int rereadTimeMs = 1000;

    /**
     * Image encoding used by captureImage through encodeBitmap: 0 BMP, 1 JPEG and 2 PNG. Any other
     * value yields no bytes.
     */
    int imageFormat = 1;

    int jpegQuality = 50;

    /**
     * Power-of-two downscale passed to scaleBitmap. 1 halves each side and 0 leaves the image as
     * it is.
     */
    int imageSizeScale = 1;

    /**
     * Created on the first beep and then reused, both by handleResults and by the BEEP command.
     */
    private ToneGenerator beeper = null;
    /**
     * The no-argument Handler binds to the looper of the thread that constructs the connector.
     * timeoutTask runs there.
     */
    final Handler handler = new Handler();

    /**
     * On timeout, a single-trigger scan (neither continuous nor keepPreviewOpen) ends with a
     * no-read report. Otherwise the trigger is only released and the camera stays up.
     */
    final Runnable timeoutTask = new Runnable() {
        public void run() {

            if (!continuousMode && !keepPreviewOpen) {
                completeDecode();
            } else {
                setTriggerState(false);
            }
        }
    };
    /**
     * Driver configuration from ScannerFactory. The connector reads the preview size and the
     * maximum zoom from it and calls release on it when paused or closed.
     */
    CameraDriverConfig scannerSettings;
    boolean rotate180 = false;
    /**
     * handleResults sets previewState back to PREVIEW when it expects more frames. resumeState
     * records whether startDecoding left the camera in PREVIEW or STOPPED.
     */
    State previewState = State.STOPPED;
    State resumeState = State.STOPPED;

    /**
     * Number of results that make up one batch. With a value above 1, the per-category limits and
     * duplicateWindow apply.
     */
    int expectedResults = 1;
    /**
     * When set, a batch with fewer than expectedResults still counts as a good read in
     * handleBatchResults, and completeDecode emits a partial batch.
     */
    boolean batchMode = false;
    /**
     * How many positions back a result with the same category and text is treated as a duplicate
     * and dropped. 0 turns the check off.
     */
    int duplicateWindow = 0;
    /**
     * Per-category caps on how many results of each kind a batch may hold, applied through
     * mapSymbologyType.
     */
    int dataMatrixLimit = 1;
    int qrAztecLimit = 1;
    int postalLimit = 1;
    int dotCodeLimit = 1;

    /**
     * Registration needs a license: without one set and none in the manifest, it logs the problem
     * and returns before registering. On success it records the SDK version and logs the status
     * text returned by the registration call.
     */
    private void registerLicense() {
        if (this.license == null) {
            try {
                // A failure to read the application's meta-data is caught here and logged the same
                // way as a missing key.
                ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                Bundle bundle = ai.metaData;
                if (bundle != null && bundle.containsKey("MX_MOBILE_LICENSE")) {
                    this.license = ai.metaData.getString("MX_MOBILE_LICENSE");
                } else {
                    Log.e("REG_ERROR", "MX-Mobile - Please add your license key in your AndroidManifest.xml file under MX_MOBILE_LICENSE");
                    return;
                }
            } catch (Exception e) {
                Log.e("REG_ERROR", "MX-Mobile - There is no meta-data element named MX_MOBILE_LICENSE for your license key in your AndroidManifest.xml file");
                e.printStackTrace();
                Log.e("REG_ERROR", "MX-Mobile - Please add your license key in your AndroidManifest.xml file under MX_MOBILE_LICENSE");
                return;
            }
        }

        // The version is written to the default shared preferences under "cmbVer" on every
        // registration attempt that reaches this point.
        final SharedPreferences mprefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        mprefs.edit().putString("cmbVer", DataManSystem.getVersion()).apply();

        int registerResult;
        if (customData == null) {
            registerResult = BarcodeScanner.MWBregisterSDK(this.license, context.getApplicationContext());
        } else {
            registerResult = BarcodeScanner.MWBregisterSDKCustom(this.license, customData, context.getApplicationContext());
        }

        String resoString = describeRegistration(registerResult);
        Log.i("REG_INFO", "MX-Mobile - SDK registration status: " + resoString);
    }

    /**
     * Turns the registration code into a log message. -100 still means registered, with a warning
     * about the custom data size. Any code not listed gives "Unknown Error".
     */
    private String describeRegistration(int nResult) {
        String resoString = "Unknown Error";
        switch (nResult) {
            case 0:
                resoString = "OK";
                break;
            case -1:
                resoString = "Invalid Key";
                break;
            case -2:
                resoString = "Invalid Checksum";
                break;
            case -3:
                resoString = "Invalid Application";
                break;
            case -4:
                resoString = "Invalid SDK Version";
                break;
            case -5:
                resoString = "Invalid Key Version";
                break;
            case -6:
                resoString = "Invalid Platform";
                break;
            case -7:
                resoString = "Key Expired";
                break;
            case -100:
                resoString = "OK, Warning: Custom data max size exceeded (MAX: 50 characters).";
                break;
        }

        return resoString;
    }

    /**
     * The overlay styling set here goes into static MWOverlay fields, so it applies to every
     * overlay and not only to this instance. useDialog starts true until setPreviewContainer
     * receives a view.
     */
    CameraConnector(final Context context, int cameraMode, int previewOptions) {
        this.context = context;
        overlay = new MWOverlay(context);
        scannerSettings = ScannerFactory.create(this.context);
        if (MWOverlay.overlayMode == MWOverlay.OverlayMode.OM_LEGACY) {

            MWOverlay.viewportLineColor = Color.WHITE;

            MWOverlay.blinkingLineWidth = 1.0f;
            MWOverlay.viewportLineWidth = 1.0f;
            MWOverlay.viewportLineAlpha = 1.0f;

        } else {

            MWOverlay.viewportLineColor = Color.rgb(253, 236, 80);

            MWOverlay.isViewportVisible = false;
            MWOverlay.isBlinkingLineVisible = false;

            MWOverlay.viewportLineWidth = 3.0f;
            MWOverlay.blinkingLineAlpha = 0.0f;

        }
        this.previewOptions = previewOptions;
        this.cameraMode = cameraMode;
        // A static flag, so the last connector constructed decides it for all driver
        // configurations.
        CameraDriverConfig.isModeTwo = cameraMode == 2;
        settings = new CameraCommandDispatcher(this);

        this.useDialog = true;
    }

    void setLicenseKey(String licenseKey) {
        license = licenseKey;
    }

    void setCustomData(String customDataStr) {
        customData = customDataStr;
    }

    /**
     * Scanning is stopped and the old views released before reattaching, so a running preview
     * never stays bound to the previous container. Passing null switches back to dialog mode.
     */
    void setPreviewContainer(ViewGroup viewContainer) {
        container = viewContainer;

        useDialog = (viewContainer == null);
        stopScanning();

        if (preview != null)
            preview.releaseViews();

        if (preview != null && container != null) {
            preview.setPreviewContainer(container);
        }
    }

    void restoreSettings() {
        settings.loadPreferences(context);
    }

    /**
     * Every bit of optionRef must be set. For example, 0x0003 matches only when both 0x1 and 0x2
     * are present.
     */
    private boolean hasOption(int optionRef) {
        return (previewOptions & optionRef) == optionRef;
    }

    /**
     * Prepares the connection: it checks the camera permission, empties the stream, creates the
     * ScannerView once, registers the license, applies the preview options, and shows the trigger
     * button and key listener as needed. It returns the elapsed milliseconds.
     */
    @Override
    protected int awaitConnectionReady(final int timeout) {
        try {
            final long start = System.currentTimeMillis();

            // Only apps targeting API 23 or later need the runtime check. There, a denied camera
            // permission aborts the connection with CameraPermissionException.
            if (context.getApplicationInfo().targetSdkVersion >= 23) {
                if (context.getPackageManager().checkPermission("android.permission.CAMERA", context.getPackageName()) != PackageManager.PERMISSION_GRANTED) {
                    throw new CameraPermissionException("You need to allow access to the Camera");
                }
            }

            // Clears anything left over from an earlier session, so the host does not read stale
            // replies.
            synchronized (outBuffer) {
                readPosition = 0;
                outBuffer.reset();
            }

            // The view is created only once and reused by later connections. Lifecycle callbacks
            // are registered only for an Activity context, so onActivityPaused can release the
            // camera.
            if (preview == null) {
                preview = new ScannerView(container, (WindowManager) context.getSystemService(Context.WINDOW_SERVICE), context.getResources().getDisplayMetrics(), this);

                if (context instanceof Activity) {
                    ((Activity) context).getApplication().registerActivityLifecycleCallbacks(this);
                }
            }

            registerLicense();

            loadOptions();

            // The trigger layout is attached in both modes, but the button is visible only in
            // continuous mode, where the user presses it to start scanning.
            if (continuousMode || keepPreviewOpen) {
                showTriggerButton(continuousMode);
            }
            if (volumeKeyTrigger) {
                attachKeyListenerIfNeeded();
            }

            // A second reset drops anything queued while the preview and license were set up.
            synchronized (outBuffer) {
                outBuffer.reset();
            }

            return (int) (System.currentTimeMillis() - start);
        } catch (Throwable t) {
            // sneakyThrow lets the checked CameraPermissionException reach the caller although the
            // method declares no checked exceptions.
            throw sneakyThrow(t);
        }
    }

    /**
     * With no option bits set, fixed defaults apply. Otherwise each bit drives one flag: 0x1 turns
     * the flash button off, 0x2 the zoom button, 0x4 enables volumeKeyTrigger only for an Activity
     * context, 0x8 sets continuous mode, and 0x10 sets both focus flags.
     */
    private void loadOptions() {
        if (previewOptions != 0) {
            flashButtonEnabled = !hasOption(0x0001);
            zoomButtonEnabled = !hasOption(0x0002);

            volumeKeyTrigger = (hasOption(0x0004) && context instanceof Activity);
            continuousMode = hasOption(0x0008);

            focusOn = fastFocus = hasOption(0x0010);
            fhdPreview = hasOption(0x0020);
            qhdPreview = hasOption(0x0040);
            closeButtonEnabled = hasOption(0x0080);
            keepPreviewOpen = hasOption(0x0100);
            skipFlashAtOpen = hasOption(0x0200);
        } else {

            focusOn = true;
            fastFocus = false;
            flashButtonEnabled = true;
            zoomButtonEnabled = true;
            volumeKeyTrigger = false;
            continuousMode = false;
            lightEnabled = false;
            fhdPreview = false;
            qhdPreview = false;
            closeButtonEnabled = false;
            keepPreviewOpen = false;
            skipFlashAtOpen = false;
        }
        // Camera mode 1 always clears zoomButtonEnabled, whatever the option bits say.
        if (cameraMode == 1) {
            zoomButtonEnabled = false;
        }
    }

    RelativeLayout triggerLayout = null;

    /**
     * The layout is inflated once. Each click flips the trigger to the opposite of the button's
     * selected state. clickable only controls visibility, and the layout is handed to the preview
     * on every call.
     */
    private void showTriggerButton(boolean clickable) {
        if (triggerLayout == null) {
            triggerLayout = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.btn_soft_trigger, null);
            triggerButton = (ImageButton) triggerLayout.findViewById(R.id.btnTrigger);
            triggerButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setTriggerState(!triggerButton.isSelected());
                }
            });
        }
        triggerButton.setVisibility(clickable ? View.VISIBLE : View.GONE);
        if (preview != null)
            preview.setOverlayLayout(triggerLayout);
    }

    /**
     * Acts as the trigger press. With continuous mode or stopCamera, no timeout is armed.
     * Otherwise it is a single-trigger scan that resumes to PREVIEW and ends through timeoutTask.
     * If the camera is not running yet, it opens the preview in a dialog or in the container;
     * otherwise it only presses the trigger again.
     */
    void startDecoding(final boolean stopCamera) {

        if (continuousMode || stopCamera) {
            resumeState = State.STOPPED;
        } else {
            resumeState = State.PREVIEW;
            triggerOn = true;
            // When the camera is already running, setTriggerState removes this pending timeout
            // before posting its own, so only one stays pending.
            if (decodeTimeoutMs > 0) {
                handler.postDelayed(timeoutTask, decodeTimeoutMs);
            }

        }

        if (!running) {
            // In dialog mode a full-screen dialog holds a fresh container. DialogShowListener is
            // attached to handle the dialog being shown.
            if (useDialog) {
                container = new RelativeLayout(context);
                container.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

                dialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
                WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                lp.copyFrom(dialog.getWindow().getAttributes());
                lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
                lp.height = ViewGroup.LayoutParams.MATCH_PARENT;

                dialog.addContentView(container, container.getLayoutParams());

                // Dismissing the dialog ends the scan through completeDecode and drops the
                // container and dialog, so the next start builds them again.
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface di) {
                        // The key listener is removed only when one was attached, since keyTarget
                        // stays null otherwise.
                        if (keyTarget != null) {
                            container.setOnKeyListener(null);
                            container.setFocusableInTouchMode(false);
                        }
                        completeDecode();
                        container = null;
                        dialog = null;

                    }
                });
                dialog.setOnShowListener(new DialogShowListener(this));

                dialog.getWindow().setAttributes(lp);
                dialog.show();
            } else {
                // In container mode the preview resumes in place. The resolution is taken from the
                // container's display before resuming, and a progress indicator runs for
                // single-trigger scans.
                if (triggerButton != null) triggerButton.setVisibility(continuousMode ? View.VISIBLE : View.GONE);
                updatePreviewResolution(container.getDisplay());
                if (preview != null) preview.resumeCamera();
                if (preview != null && !continuousMode)
                    preview.showProgress(decodeTimeoutMs);
                // The flash and the scan rectangle are set only when the driver preview is already
                // running. regionOfInterest stays as it was otherwise, and cropToRoi and
                // buildSvgOverlay depend on it.
                if (scannerSettings.previewRunning) {
                    if (!continuousMode)
                        setFlash(isLightEnabled());
                    if (preview != null) regionOfInterest = preview.computeScanRectPixels();
                }

                // The close button ends the scan the same way the dialog dismissal does, reporting
                // a no-read or a partial batch.
                if (preview != null && preview.closeButton != null) {
                    preview.closeButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            completeDecode();
                        }
                    });
                }
            }
        } else {
            setTriggerState(true);
        }
        running = true;
    }

    /**
     * This releases any pending timeout first, so a trigger never has two timeouts in flight. The
     * flash is on only while the trigger is pressed and lightEnabled is set.
     */
    private void setTriggerState(boolean state) {
        setFlash(state && lightEnabled);
        try {
            handler.removeCallbacks(timeoutTask);
        } catch (Exception e) {
        }

        if (state) {
            triggerOn = true;
            if (decodeTimeoutMs > 0) {
                handler.postDelayed(timeoutTask, decodeTimeoutMs);
            }
            if (preview != null) preview.showProgress(decodeTimeoutMs);
        } else {
            triggerOn = false;
            // Every release counts as a missed trigger, including the release after a good read in
            // continuous mode, which handleResults posts.
            missedTriggers++;
            if (preview != null) preview.showProgress(0);
        }
        // The button becomes visible on every change, including in keep-open mode where
        // showTriggerButton hid it.
        if (triggerButton != null) {
            triggerButton.setSelected(state);
            triggerButton.setVisibility(View.VISIBLE);
        }
        if (preview != null) preview.setActive(state);
    }

    /**
     * Rotates with bilinear filtering. rotate180 shifts the angle by -180, so 90 becomes -90 and 0
     * becomes -180. An empty bitmap, or one that cannot be created, yields a blank 1x1 bitmap.
     */
    private Bitmap rotateBitmap(Bitmap bitmap, float angle) {
        if (rotate180)
            angle -= 180;
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        if (bitmap.getWidth() > 0 && bitmap.getHeight() > 0) {
            try {
                return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            } catch (IllegalArgumentException iae) {
                return Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
            }
        }
        return Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
    }

    private Bitmap cropToRoi(Bitmap bitmap) {
        // regionOfInterest is laid out as {left, right, top, bottom} and must already be set. For
        // example, {100, 500, 50, 350} crops a 400x300 region starting at (100, 50).
        int x = regionOfInterest[0], y = regionOfInterest[2], width = regionOfInterest[1] - x, height = regionOfInterest[3] - y;

        if (width > 0 && height > 0) {
            boolean xOutOfBounds = x + width > bitmap.getWidth();
            boolean yOutOfBounds = y + height > bitmap.getHeight();
            // A region reaching past the bitmap edges gives a blank bitmap of the region's size,
            // not a clipped crop.
            if (xOutOfBounds || yOutOfBounds) {
                try {

                    return Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                } catch (IllegalArgumentException iae) {
                    return Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
                }
            } else {
                try {
                    return Bitmap.createBitmap(bitmap, x, y, width, height);
                } catch (IllegalArgumentException iae) {
                    return Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
                }
            }
        }
        return Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
    }

    /**
     * Runs on TaskExecutor so the caller's thread is not blocked. The last preview frame is turned
     * upright for its rotation (case 1 turns only under rotate180, 2 by 270, 3 by 180, others by
     * 90), cropped to the scan region, and sent as the LIVEIMG.SEND reply.
     */
    private void requestImage(final int commandID, final int imgSize, final int imgFormat, final int imgQuality) {
        TaskExecutor.post(new Runnable() {
            @Override
            public void run() {
                Bitmap bmp = preview != null ? preview.getLastFrameBitmap() : null;

                if (bmp != null && preview != null) {
                    switch (preview.lastRotation) {
                        case 1:
                            if (rotate180)
                                bmp = rotateBitmap(bmp, 0);
                            bmp = cropToRoi(bmp);
                            break;
                        case 2:
                            bmp = rotateBitmap(bmp, 270);
                            bmp = cropToRoi(bmp);
                            break;
                        case 3:
                            bmp = rotateBitmap(bmp, 180);
                            bmp = cropToRoi(bmp);
                            break;
                        default:
                            bmp = rotateBitmap(bmp, 90);
                            bmp = cropToRoi(bmp);
                            break;
                    }
                    sendImageBytes(commandID, bmp, imgFormat, imgQuality, imgSize);
                } else {
                    bmp = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);

                    sendImageBytes(commandID, bmp, imgFormat, imgQuality, 0);
                }
            }
        });
    }

    /**
     * Sends the image as a length-prefixed reply through sendResponse. Format 0 is BMP, 1 JPEG at
     * the given quality, and 2 PNG, where quality is ignored. An unknown format sends nothing at
     * all.
     */
    private void sendImageBytes(final int commandID, Bitmap bmp, final int imgFormat, final int imgQuality, final int imgSize) {

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        Bitmap bm = bmp;
        if (imgSize > 0) {
            bm = scaleBitmap(bm, imgSize);
        }
        switch (imgFormat) {
            case 0:
                byte[] bmpBytes = BmpEncoder.encodeBitmap(bm, true);
                sendResponse(commandID, DmccResponseStatus.NO_ERROR, bmpBytes);
                bm.recycle();
                break;
            case 1:
                bm.compress(Bitmap.CompressFormat.JPEG, imgQuality, baos);
                sendResponse(commandID, DmccResponseStatus.NO_ERROR, baos.toByteArray());
                bm.recycle();
                break;
            case 2:
                bm.compress(Bitmap.CompressFormat.PNG, 100, baos);
                sendResponse(commandID, DmccResponseStatus.NO_ERROR, baos.toByteArray());
                bm.recycle();
                break;
            default:
                break;
        }
    }

    /**
     * Encodes the current image synchronously for a result message. With a result, the bitmap of
     * the decoded frame is used; without one, the last preview frame. Still images are sent as
     * taken, while live frames are rotated and cropped like in requestImage. The caller blocks
     * while polling.
     */
    private byte[] captureImage(final MWResult res, final boolean isStillImg) {
        final ArrayList<byte[]> result = new ArrayList<byte[]>();
        // The single list slot carries the worker's result back to the polling loop, where null
        // means not yet finished.
        result.add(null);
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bitmap bmp = preview != null ? res != null ? preview.getLastResultBitmap() : preview.getLastFrameBitmap() : null;

                if (bmp != null && preview != null) {
                    if (!isStillImg) {
                        switch (res != null ? preview.lastResultRotation : preview.lastRotation) {
                            case 1:
                                if (rotate180)
                                    bmp = rotateBitmap(bmp, 0);
                                bmp = cropToRoi(bmp);
                                break;
                            case 2:
                                bmp = rotateBitmap(bmp, 270);
                                bmp = cropToRoi(bmp);
                                break;
                            case 3:
                                bmp = rotateBitmap(bmp, 180);
                                bmp = cropToRoi(bmp);
                                break;
                            default:
                                bmp = rotateBitmap(bmp, 90);
                                bmp = cropToRoi(bmp);
                                break;
                        }
                    }
                    synchronized (imageLock) {
                        result.set(0, encodeBitmap(bmp, imageFormat, jpegQuality, imageSizeScale));
                    }

                } else {
                    // The blank fallback is encoded without scaling, because scaling a 1x1 image
                    // would shrink it to nothing.
                    bmp = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);

                    synchronized (imageLock) {
                        result.set(0, encodeBitmap(bmp, imageFormat, jpegQuality, 0));
                    }
                }
            }
        }).start();
        // wait up to 5 seconds for the worker, then fall back to an empty image
        int acc = 0;
        int max = 5000;
        while (result.get(0) == null) {
            try {
                Thread.sleep(10);
                acc += 10;
                if (acc == max) {
                    Bitmap bmp = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
                    result.set(0, encodeBitmap(bmp, imageFormat, jpegQuality, 0));
                    break;
                }
            } catch (InterruptedException ie) {
            }
        }
        return result.get(0);
    }

    /**
     * Scales by 2 to the power of -imgSize, truncating to whole pixels. With imgSize 1, 640x480
     * becomes 320x240; with 3, it becomes 80x60.
     */
    private Bitmap scaleBitmap(Bitmap bm, int imgSize) {
        double factor = Math.pow(2, -imgSize);
        return Bitmap.createScaledBitmap(bm, (int) (bm.getWidth() * factor), (int) (bm.getHeight() * factor), false);
    }

    /**
     * Encodes a bitmap as BMP (0), JPEG (1) or PNG (2) and recycles it, so the caller must not use
     * the bitmap afterwards. An unknown format returns null.
     */
    private byte[] encodeBitmap(Bitmap bmp, final int imgFormat, final int imgQuality, final int imgSize) {
        byte[] byteArr = null;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        Bitmap bm = bmp;
        // Bitmaps of 1 pixel in either direction are not scaled, which keeps the 1x1 fallback
        // images from becoming zero-sized.
        if (imgSize > 0 && bmp.getWidth() > 1 && bmp.getHeight() > 1) {
            bm = scaleBitmap(bm, imgSize);
        }
        switch (imgFormat) {
            case 0:
                byte[] bmpBytes = BmpEncoder.encodeBitmap(bm, true);
                bm.recycle();

                return bmpBytes;
            case 1:
                bm.compress(Bitmap.CompressFormat.JPEG, imgQuality, baos);
                bm.recycle();

                byteArr = baos.toByteArray();
                return byteArr;
            case 2:
                bm.compress(Bitmap.CompressFormat.PNG, 100, baos);
                bm.recycle();

                byteArr = baos.toByteArray();
                return byteArr;
            default:
                break;
        }
        return byteArr;
    }

    /**
     * Groups decoder type codes for the per-category limits. 1 is Data Matrix and 19 DotCode,
     * while 13, 14, 28 and 29 share one group, matching the QR, Aztec and MaxiCode names in
     * symbologyName. Every other code counts as linear, stacked or postal.
     */
    private SymbologyCategory mapSymbologyType(int mwResultType) {
        switch (mwResultType) {
            case 1:
                return SymbologyCategory.DATA_MATRIX;
            case 19:
                return SymbologyCategory.DOT_CODE;
            case 13:
            case 14:
            case 28:
            case 29:
                return SymbologyCategory.QR_MAXI_AZTEC_CODE;
            default:
                return SymbologyCategory.ONED_STACKED_POSTAL;
        }
    }

    /**
     * State of the batch being assembled. resultsInBatch and the four category counts persist
     * across handleResults calls until resetBatch.
     */
    private int resultsInBatch = 0;
    private int postalCount = 0;
    private int dataMatrixCount = 0;
    private int qrAztecCount = 0;
    private int dotCodeCount = 0;

    private ArrayList<DecodedBarcode> batchResults;
    private ArrayList<ImageResult> batchImages;
    private ImageResult currentImage;

    /**
     * Zeros the counters and empties both lists, creating them on first use, so the next batch
     * starts fresh.
     */
    private void resetBatch() {
        resultsInBatch = 0;
        postalCount = 0;
        dataMatrixCount = 0;
        qrAztecCount = 0;
        dotCodeCount = 0;
        if (batchResults == null) {
            batchResults = new ArrayList<DecodedBarcode>();
        } else {
            batchResults.clear();
        }
        if (batchImages == null) {
            batchImages = new ArrayList<ImageResult>();
        } else {
            batchImages.clear();
        }
    }

    /**
     * Names used for the symbology field in the XML and in the SVG labels. Codes without a case
     * give "Unknown".
     */
    private String symbologyName(int code) {
        switch (code) {
            case 0:
                return "None";
            case 1:
                return "Data Matrix";
            case 2:
                return "Code 39";
            case 3:
            case 4:
            case 5:
            case 6:
                return "Databar";
            case 7:
            case 8:
            case 9:
            case 10:
                return "UPC/EAN";
            case 11:
            case 20:
                return "Code 128";
            case 12:
                return "PDF417";
            case 13:
            case 28:
                return "QR";
            case 14:
                return "AztecCode";
            case 15:
            case 21:
            case 24:
                return "Interleaved 2 of 5";
            case 16:
            case 25:
            case 26:
            case 27:
                return "Code 25";
            case 17:
                return "Code 93";
            case 18:
                return "Codabar";
            case 19:
                return "DotCode";
            case 22:
                return "Code 11";
            case 23:
                return "MSI";
            case 29:
                return "MaxiCode";
            case 30:
                return "POSTNET";
            case 31:
                return "PLANET";
            case 32:
                return "IMB";
            case 33:
                return "British Post";
            case 34:
                return "Micro PDF417";
            case 35:
                return "C39 to C32";
            case 36:
                return "Australia Post";
            case 37:
                return "Telepen";
            default:
                return "Unknown";

        }
    }

    /**
     * Codes for which the decoder's typeName is added to the XML as symbologyExtra.
     */
    private boolean hasTypeName(int code) {
        switch (code) {
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 21:
            case 24:
            case 25:
            case 26:
            case 27:
            case 28:
                return true;
            default:
                return false;
        }
    }

    /**
     * Builds an SVG that outlines each result and labels it with its text and symbology. Still
     * images are mapped onto the container. Live frames are mapped onto the scan region, with the
     * scan-region outline and, optionally, the target guide drawn. With no container and no
     * results, a minimal SVG with one empty group is returned.
     */
    private String buildSvgOverlay(ArrayList<MWResult> res, int id, boolean still) {
        int drawWidth;
        int drawHeight;

        if (container == null) {
            if (res != null && res.size() > 0) {
                drawWidth = res.get(0).imageWidth;
                drawHeight = res.get(0).imageHeight;
            } else {
                return "<svg id=\"" + id + "\" xmlns=\"http://www.w3.org/2000/svg\" xmlns:xlink=" + "\"http://www.w3.org/1999/xlink\"><g xml:space=\"preserve\"" + " stroke=\"#00FF00\" id=\"" + id + "\"></g></svg>";
            }
        } else {
            drawWidth = container.getMeasuredWidth();
            drawHeight = container.getMeasuredHeight();
        }

        float imgWidth, imgHeight;

        Point centerPoint = new Point();
        int en = 0;
        PointF[] _points = new PointF[(res != null ? res.size() : 0) * 4];
        // Masking with 0xFFFFFF drops the alpha byte, so 0xFF00FF00 becomes "#00FF00".
        String decodeColor = "#" + String.format("%06X", 16777215 & MWOverlay.locationLineColor);
        String targetColor = "#" + String.format("%06X", 0xffffff & MWOverlay.targetRectLineColor);
        if (res != null && res.size() > 0) {
            // Fits the image to fill the drawing area, scaling by the tighter side and centering
            // the overflow. For a 1000x500 image in a 500x500 area, scale is 1 and scalePx is 250,
            // so a point at x 600 lands at 350.
            if (still) {

                float scale = 0;
                imgWidth = (float) res.get(0).imageWidth;
                imgHeight = (float) res.get(0).imageHeight;
                float ratio = imgWidth / imgHeight;
                float drawRatio = (float) drawWidth / drawHeight;
                scale = drawWidth / (float) res.get(0).imageWidth;
                float scalePx = 0;
                float scalePy = 0;
                if (drawRatio > ratio) {

                    scalePy = (res.get(0).imageHeight * scale - drawHeight) / 2;
                } else if (drawRatio < ratio) {
                    scale = drawHeight / (float) res.get(0).imageHeight;
                    scalePx = (res.get(0).imageWidth * scale - drawWidth) / 2;

                }

                for (en = 0; en < res.size(); en++) {

                    _points[en * 4] = new PointF(res.get(en).locationPoints.p1.x * scale - scalePx, res.get(en).locationPoints.p1.y * scale - scalePy);
                    _points[en * 4 + 1] = new PointF(res.get(en).locationPoints.p2.x * scale - scalePx, res.get(en).locationPoints.p2.y * scale - scalePy);
                    _points[en * 4 + 2] = new PointF(res.get(en).locationPoints.p3.x * scale - scalePx, res.get(en).locationPoints.p3.y * scale - scalePy);
                    _points[en * 4 + 3] = new PointF(res.get(en).locationPoints.p4.x * scale - scalePx, res.get(en).locationPoints.p4.y * scale - scalePy);
                }
            } else {
                // Live results are drawn in scan-region coordinates. Points are scaled by the
                // preview's long side over the result image width, then shifted by the region's
                // left and top edges.
                drawWidth = regionOfInterest[1] - regionOfInterest[0];
                drawHeight = regionOfInterest[3] - regionOfInterest[2];
                if (preview != null) {
                    final float scale = Math.max(previewSize.x, previewSize.y) / (float) res.get(0).imageWidth;

                    if (preview.lastResultRotation != 0 && preview.lastResultRotation != 2) {

                        for (en = 0; en < res.size(); en++) {
                            _points[en * 4] = new PointF(res.get(en).locationPoints.p1.x * scale - (float) regionOfInterest[0], res.get(en).locationPoints.p1.y * scale - (float) regionOfInterest[2]);
                            _points[en * 4 + 1] = new PointF(res.get(en).locationPoints.p2.x * scale - (float) regionOfInterest[0], res.get(en).locationPoints.p2.y * scale - (float) regionOfInterest[2]);
                            _points[en * 4 + 2] = new PointF(res.get(en).locationPoints.p3.x * scale - (float) regionOfInterest[0], res.get(en).locationPoints.p3.y * scale - (float) regionOfInterest[2]);
                            _points[en * 4 + 3] = new PointF(res.get(en).locationPoints.p4.x * scale - (float) regionOfInterest[0], res.get(en).locationPoints.p4.y * scale - (float) regionOfInterest[2]);
                        }
                    } else {
                        // For rotations 0 and 2 the axes are swapped: x becomes (imageHeight - y)
                        // * scale and y becomes x * scale, before the region offset is subtracted.
                        for (en = 0; en < res.size(); en++) {
                            _points[en * 4] = new PointF((res.get(en).imageHeight - res.get(en).locationPoints.p1.y) * scale - (float) regionOfInterest[0], res.get(en).locationPoints.p1.x * scale - (float) regionOfInterest[2]);
                            _points[en * 4 + 1] = new PointF((res.get(en).imageHeight - res.get(en).locationPoints.p2.y) * scale - (float) regionOfInterest[0], res.get(en).locationPoints.p2.x * scale - (float) regionOfInterest[2]);
                            _points[en * 4 + 2] = new PointF((res.get(en).imageHeight - res.get(en).locationPoints.p3.y) * scale - (float) regionOfInterest[0], res.get(en).locationPoints.p3.x * scale - (float) regionOfInterest[2]);
                            _points[en * 4 + 3] = new PointF((res.get(en).imageHeight - res.get(en).locationPoints.p4.y) * scale - (float) regionOfInterest[0], res.get(en).locationPoints.p4.x * scale - (float) regionOfInterest[2]);
                        }
                    }
                }
            }
        }

        String svgXML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n";
        svgXML += "<svg id=\"" + id + "\" xmlns=\"http://www.w3.org/2000/svg\" xmlns:xlink=" + "\"http://www.w3.org/1999/xlink\" width=\"" + drawWidth + "px\"" + " height=\"" + drawHeight + "px\" viewBox=\"0 0 " + drawWidth + " " + drawHeight + "\" fill=\"none\">\r\n";
        if (!still) {
            // roiPercent is applied as left, top, width and height. In a 1000x1000 area the
            // default draws a box from 20,20 to 980,980.
            float left = drawWidth * ((float) roiPercent.left / 100);
            float top = drawHeight * ((float) roiPercent.top / 100);
            float roiWidth = drawWidth * ((float) roiPercent.right / 100);
            float roiHeight = drawHeight * ((float) roiPercent.bottom / 100);
            svgXML += "<g xml:space=\"preserve\" stroke=\"#0000FF\" id=\"" + id + "\">\n" + "<polygon class=\"ROI\" fill=\"none\" points=\"" + left + "," + top + " "
                    + (left + roiWidth) + "," + top + " " + (left + roiWidth) + "," + (top + roiHeight) + " " + left + "," + (top + roiHeight)
                    + "\" />\r\n</g>\r\n";
        }
        // The guide is clamped to the 0–100 percent range before conversion to pixels. A center of
        // 95 with width 20 starts at 85 and is cut to width 15; a center of 5 starts at -5, so its
        // width drops to 15 and x becomes 0.
        if (targetDecoding && displayTarget && !still) {

            float guideWidth, guideHeight, guideX, guideY;
            if (useCentering) {
                guideX = roiCenterX;
                guideY = roiCenterY;
                guideWidth = roiWidth;
                guideHeight = roiHeight;
            } else {
                guideX = guideY = 50;
                guideWidth = guideHeight = 1;
            }
            float x = guideX - (guideWidth / 2), y = guideY - (guideHeight / 2);

            if (x >= 0) {
                if (x + guideWidth > 100)
                    guideWidth = 100 - x;
            } else {
                guideWidth += x;
            }

            if (y >= 0) {
                if (y + guideHeight > 100)
                    guideHeight = 100 - y;
            } else {
                guideHeight += y;
            }

            if (x < 0) x = 0;
            if (y < 0) y = 0;

            x = x / 100 * drawWidth;
            y = y / 100 * drawHeight;
            guideWidth = guideWidth / 100 * drawWidth;
            guideHeight = guideHeight / 100 * drawHeight;

            svgXML += "<g xml:space=\"preserve\" stroke=\"" + targetColor + "\" id=\"" + id + "\">\n";
            // With centering, two bracket shapes are drawn, each spanning a third of the guide's
            // width at the left and right edges. Otherwise a cross through the guide's center is
            // drawn.
            if (useCentering) {
                float termWidth = guideWidth / 3;
                svgXML += "<line x1=\"" + x + "\" y1=\"" + y + "\" x2=\"" + (x + termWidth) + "\" y2=\"" + y
                        + "\" stroke-width=\"4\"/>\n";
                svgXML += "<line x1=\"" + x + "\" y1=\"" + y + "\" x2=\"" + x + "\" y2=\"" + (y + guideHeight)
                        + "\" stroke-width=\"4\"/>\n";
                svgXML += "<line x1=\"" + (x + termWidth) + "\" y1=\"" + (y + guideHeight) + "\" x2=\"" + x + "\" y2=\""
                        + (y + guideHeight) + "\" stroke-width=\"4\"/>\n";

                svgXML += "<line x1=\"" + (x + guideWidth) + "\" y1=\"" + y + "\" x2=\"" + (x + termWidth * 2)
                        + "\" y2=\"" + y + "\" stroke-width=\"4\"/>\n";
                svgXML += "<line x1=\"" + (x + guideWidth) + "\" y1=\"" + y + "\" x2=\"" + (x + guideWidth)
                        + "\" y2=\"" + (y + guideHeight) + "\" stroke-width=\"4\"/>\n";
                svgXML += "<line x1=\"" + (x + guideWidth) + "\" y1=\"" + (y + guideHeight) + "\" x2=\""
                        + (x + termWidth * 2) + "\" y2=\"" + (y + guideHeight) + "\" stroke-width=\"4\"/>\r\n</g>\r\n";

            } else {
                svgXML += "<line x1=\"" + x + "\" y1=\"" + (y + guideHeight / 2) + "\" x2=\"" + (x + guideWidth) + "\" y2=\""
                        + (y + guideHeight / 2) + "\" stroke-width=\"4\"/>\n";
                svgXML += "<line x1=\"" + (x + guideWidth / 2) + "\" y1=\"" + y + "\" x2=\"" + (x + guideWidth / 2)
                        + "\" y2=\"" + (y + guideHeight) + "\" stroke-width=\"4\"/>\r\n</g>\r\n";
            }
        }

        if (res != null && res.size() > 0) {
            for (int i = 0; i < res.size(); i++) {
                int type = i * 4;
                // Despite its name, minTop ends up as the lowest point (the largest y) of the four
                // corners, and minLeft as the leftmost x.
                int minTop = (int) _points[type].y;
                int minLeft = (int) _points[type].x;
                int maxBottom = (int) _points[type].y;
                if ((int) _points[type + 1].x < minLeft) {
                    minLeft = (int) _points[type + 1].x;
                }
                if ((int) _points[type + 2].x < minLeft) {
                    minLeft = (int) _points[type + 2].x;
                }
                if ((int) _points[type + 3].x < minLeft) {
                    minLeft = (int) _points[type + 3].x;
                }
                if ((int) _points[type + 1].y > minTop) {
                    minTop = (int) _points[type + 1].y;
                }
                if ((int) _points[type + 2].y > minTop) {
                    minTop = (int) _points[type + 2].y;
                }
                if ((int) _points[type + 3].y > minTop) {
                    minTop = (int) _points[type + 3].y;
                }
                // The two text lines sit 30 and 60 pixels below the code's lowest point, at
                // centerPoint.y - 30 and centerPoint.y.
                centerPoint.set(minLeft, minTop + 60);
                // label would fall below the image: place it above the code instead
                if (centerPoint.y + 30 > drawHeight) {
                    minTop = maxBottom;

                    if ((int) _points[type + 1].y < minTop) {
                        minTop = (int) _points[type + 1].y;
                    }
                    if ((int) _points[type + 2].y < minTop) {
                        minTop = (int) _points[type + 2].y;
                    }
                    if ((int) _points[type + 3].y < minTop) {
                        minTop = (int) _points[type + 3].y;
                    }
                    // When the label moves above the code, it is lifted by 30 if the top edge is
                    // below y 60, left in place if it is below y 30, and otherwise pushed 30 down.
                    // For example, a top edge at 100 puts the lines at 40 and 70.
                    int plus = minTop > 60 ? 30 : minTop > 30 ? 0 : -30;

                    if ((int) _points[type + 3].x < (int) _points[type].x) {
                        minLeft = (int) _points[type + 3].x;
                    } else {
                        minLeft = (int) _points[type].x;
                    }
                    centerPoint.set(minLeft, minTop - plus);
                }

                // Line breaks would break the SVG text, so they become spaces. Texts over 30
                // characters are cut to 29 plus "...", and the font shrinks from 24 to 18 as the
                // text grows.
                String resultText = res.get(i).text.replaceAll("\n", " ").replaceAll("\r", " ");
                int fontSize = 24;
                if (resultText.length() > 10) {
                    fontSize = 22;
                }
                if (resultText.length() > 20) {
                    fontSize = 20;
                }
                if (resultText.length() > 30) {
                    fontSize = 18;
                    resultText = resultText.substring(0, 29) + "...";
                }
                // Matrix codes report the average of both module sizes as pixels per module, and
                // linear codes report only the X size. The figure is omitted unless the module
                // count and size are above 0.01.
                boolean isMatrix = res.get(i).type == 13 || res.get(i).type == 28 || res.get(i).type == 14
                        || res.get(i).type == 1 || res.get(i).type == 19 || res.get(i).type == 29;
                String ppm = "";
                if (res.get(i).modulesCountX > 0.01 && res.get(i).moduleSizeX > 0.01) {
                    ppm = String.format(Locale.getDefault(), ", %.2f PPM", isMatrix ? (res.get(i).moduleSizeX + res.get(i).moduleSizeY) / 2 : res.get(i).moduleSizeX);
                }
                String temp = "";
                // With several results, each group gets its own id by counting down from id, so 7,
                // 6, 5 for three codes.
                if (res.size() > 1) {
                    temp = openTag(svgXML, "g xml:space=\"preserve\" stroke=\"" + decodeColor + "\" id=\"" + (id - i) + "\"", "\r\n");
                } else {
                    temp = openTag(svgXML, "g xml:space=\"preserve\" stroke=\"" + decodeColor + "\" id=\"" + id + "\"", "\r\n");
                }
                svgXML = temp + String.format(Locale.getDefault(),
                        "<polygon class=\"result\" fill=\"none\" points=\"%d,%d %d,%d %d,%d %d,%d\" stroke-width=\"4\" />\r\n",
                        (int) _points[type].x, (int) _points[type].y,
                        (int) _points[type + 1].x, (int) _points[type + 1].y,
                        (int) _points[type + 2].x, (int) _points[type + 2].y,
                        (int) _points[type + 3].x, (int) _points[type + 3].y);
                svgXML += "<text x=\"" + centerPoint.x + "\" y=\"" + (centerPoint.y - 30) + "\" " + "font-family=\"monospace\" font-size=\"" + fontSize + "\">" + escapeXml(resultText) + "</text>\r\n";
                svgXML += "<text x=\"" + centerPoint.x + "\" y=\"" + (centerPoint.y) + "\"" + " font-family=\"monospace\" font-size=\"" + fontSize + "\">" + symbologyName(res.get(i).type) + ppm + "</text>\r\n";
                svgXML = closeTag(svgXML, "g");
            }
        }
        svgXML = closeTag(svgXML, "svg");
        return svgXML;
    }

    /**
     * & is escaped first so the entities added by the later steps are not escaped a second time.
     */
    private String escapeXml(String content) {
        content = content.replaceAll("&", "&amp;");
        content = content.replaceAll("\"", "&quot;");
        content = content.replaceAll("'", "&#39;");
        content = content.replaceAll(">", "&gt;");
        content = content.replaceAll("<", "&lt;");
        return content;
    }

    /**
     * Sends a standalone version 2 status document holding only the statistics, tagged with the
     * given result id. A failure to encode is ignored, and nothing is sent in that case.
     */
    private void sendStatistics(int resultID) {
        String xml = "";
        xml = openTag(xml, "?xml version=\"1.0\"?", "\r\n");
        xml = openTag(xml, "status version = \"2\"", "\r\n");
        xml = addStatistics(xml);
        xml = closeTag(xml, "status");

        try {
            sendTypedMessage(DmccResponseStatus.XML_STATISTICS, xml, xml.getBytes("US-ASCII"), resultID);
        } catch (Exception e) {
        }
    }

    /**
     * Passed and failed validations, trigger overruns, buffer overflows and item count are always
     * written as 0. Only reads and missed triggers carry counts.
     */
    private String addStatistics(String xml) {
        xml = openTag(xml, "statistics", "\r\n");
        xml = openTag(xml, "read_stats", "\r\n");
        xml = openTag(xml, "good_reads", String.valueOf(goodReads));
        xml = closeTag(xml, "good_reads");
        xml = openTag(xml, "bad_reads", String.valueOf(badReads));
        xml = closeTag(xml, "bad_reads");
        xml += "<passed_validations>0</passed_validations>\r\n";
        xml += "<failed_validations>0</failed_validations>\r\n";
        xml += "<triggers_missed>" + missedTriggers + "</triggers_missed>\r\n";
        xml += "<trigger_overruns>0</trigger_overruns>\r\n";
        xml += "<buffer_overflows>0</buffer_overflows>\r\n";
        xml += "<item_count>0</item_count>\r\n";
        xml = closeTag(xml, "read_stats");
        xml = closeTag(xml, "statistics");
        return xml;
    }

    /**
     * Appends "<key>" followed by value, which is either element text or a line break. For
     * example, openTag(x, "status", "GOOD READ") adds "<status>GOOD READ". The "?xml ...?" key
     * yields the XML declaration.
     */
    private String openTag(String XMLString, String key, String value) {
        XMLString += "<" + key + ">" + value;
        return XMLString;
    }

    private String closeTag(String XMLString, String tag) {
        XMLString += "</" + tag + ">" + "\n";
        return XMLString;
    }

    /**
     * Writes the XML result. One or no code gives a flat result with image_id equal to the result
     * id. Several codes get nested results numbered downward and an outer image_id of -1. The
     * general block follows with the status and the combined data, then the statistics.
     */
    private void buildXmlResult(ArrayList<DecodedBarcode> returnScanResults, int returnResultID) {
        String xml = "";
        xml = openTag(xml, "?xml version=\"1.0\"?", "\r\n");
        xml = openTag(xml, "result id=\"" + returnResultID + "\" image_id=\"" + ((returnScanResults == null || returnScanResults.size() <= 1) ? returnResultID : -1) + "\" " + "version=\"1\"", "\r\n");
        if (returnScanResults != null && returnScanResults.size() > 1) {
            for (int i = 0; i < returnScanResults.size(); i++) {
                // With returnResultID 10 and three codes, the nested results get ids 9, 8 and 7,
                // each with its image_id taken from the stored DecodedBarcode.
                xml = openTag(xml, "result id=\"" + (returnResultID - i - 1) + "\" image_id=\"" + returnScanResults.get(i).getId() + "\"", "\r\n");
                xml = openTag(xml, "general", "\r\n");
                xml = openTag(xml, "status", "GOOD READ");
                xml = closeTag(xml, "status");
                xml = openTag(xml, "readStringEncoding", returnScanResults.get(i).getResult().textEncoding);
                xml = closeTag(xml, "readStringEncoding");
                xml = openTag(xml, "full_string encoding=\"base64\"", Base64.encodeToString(returnScanResults.get(i).getResult().bytes, 0));
                xml = closeTag(xml, "full_string");
                xml = openTag(xml, "isGS1", returnScanResults.get(i).getResult().isGS1 ? "1" : "0");
                xml = closeTag(xml, "isGS1");
                xml = openTag(xml, "symbology", symbologyName(returnScanResults.get(i).getResult().type));
                xml = closeTag(xml, "symbology");
                if (hasTypeName(returnScanResults.get(i).getResult().type)) {
                    xml = openTag(xml, "symbologyExtra", returnScanResults.get(i).getResult().typeName);
                    xml = closeTag(xml, "symbologyExtra");
                }
                xml = openTag(xml, "decode_time", String.valueOf(returnScanResults.get(i).getDecodeTimeMillis()));
                xml = closeTag(xml, "decode_time");
                xml = closeTag(xml, "general");
                xml = closeTag(xml, "result");
            }
        }

        xml = openTag(xml, "general", "\r\n");
        xml = openTag(xml, "status", returnScanResults != null && returnScanResults.size() > 0 ? "GOOD READ" : "BAD READ");
        xml = closeTag(xml, "status");

        if (returnScanResults != null && returnScanResults.size() > 0) {
            if (returnScanResults.size() == 1) {
                xml = openTag(xml, "readStringEncoding", returnScanResults.get(0).getResult().textEncoding);
                xml = closeTag(xml, "readStringEncoding");
            }
            // The raw bytes of every code are joined with CRLF and base64-encoded as one string.
            // Base64 flag 0 is DEFAULT, which breaks the output into lines.
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            try {
                for (int i = 0; i < returnScanResults.size(); i++) {
                    os.write(returnScanResults.get(i).getResult().bytes);
                    if (i < returnScanResults.size() - 1) {
                        os.write("\r\n".getBytes("UTF-8"));
                    }
                }
                xml = openTag(xml, "full_string encoding=\"base64\"", os.size() > 0 ? Base64.encodeToString(os.toByteArray(), 0) : "");

            } catch (IOException e) {
                xml = openTag(xml, "full_string encoding=\"base64\"", "");
            } finally {
                try {
                    os.close();
                } catch (IOException e) {
                }
            }
        } else {
            xml = openTag(xml, "full_string encoding=\"base64\"", "");
        }
        xml = closeTag(xml, "full_string");
        if (returnScanResults != null && returnScanResults.size() == 1) {
            xml = openTag(xml, "isGS1", returnScanResults.get(0).getResult().isGS1 ? "1" : "0");
            xml = closeTag(xml, "isGS1");
            xml = openTag(xml, "symbology", symbologyName(returnScanResults.get(0).getResult().type));
            xml = closeTag(xml, "symbology");
            if (hasTypeName(returnScanResults.get(0).getResult().type)) {
                xml = openTag(xml, "symbologyExtra", returnScanResults.get(0).getResult().typeName);
                xml = closeTag(xml, "symbologyExtra");
            }
            xml = openTag(xml, "decode_time", String.valueOf(returnScanResults.get(0).getDecodeTimeMillis()));
            xml = closeTag(xml, "decode_time");
        }
        xml = closeTag(xml, "general");
        xml = addStatistics(xml);
        xml = closeTag(xml, "result");

        try {
            sendTypedMessage(DmccResponseStatus.XML_RESULT, xml, xml.getBytes("US-ASCII"), returnResultID);
        } catch (Exception e) {
        }
    }

    /**
     * Handles all results of one decode as a complete batch, as for a still image. It trims the
     * results to expectedResults, enforces the category limits and the duplicate window, then
     * emits either a good read with every result or a bad read. The batch state is reset before
     * and after.
     */
    void handleBatchResults(ArrayList<MWResult> res, int decodeTime) {

        resetBatch();

        while (res.size() > expectedResults) {
            res.remove(res.size() - 1);
        }
        if (expectedResults > 1) {
            for (MWResult out : res) {
                if (mapSymbologyType(out.type) == SymbologyCategory.DATA_MATRIX) {
                    dataMatrixCount++;
                } else if (mapSymbologyType(out.type) == SymbologyCategory.DOT_CODE) {
                    dotCodeCount++;
                } else if (mapSymbologyType(out.type) == SymbologyCategory.QR_MAXI_AZTEC_CODE) {
                    qrAztecCount++;
                } else {
                    postalCount++;
                }
            }

            // drop results over the per-category limit and repeats within the duplicate window
            boolean remove = false;
            // The loop stops at index 1, so the first result is never removed. With a limit of 1
            // and three Data Matrix codes, the count starts at 3; indexes 2 and 1 are removed,
            // leaving the first.
            for (int i = res.size() - 1; i > 0; i--) {
                remove = true;
                if (mapSymbologyType(res.get(i).type) == SymbologyCategory.DATA_MATRIX) {
                    if (dataMatrixCount <= dataMatrixLimit) {
                        remove = false;
                        if (duplicateWindow > 0) {
                            // Only the nearest earlier match in the same category is checked. The
                            // result is dropped when that match is no more than duplicateWindow
                            // positions back.
                            for (int j = i - 1; j >= 0; j--) {
                                if (mapSymbologyType(res.get(j).type) == SymbologyCategory.DATA_MATRIX && res.get(j).text.equals(res.get(i).text)) {
                                    if (i - j <= duplicateWindow) {
                                        remove = true;
                                    }
                                    break;
                                }
                            }
                        }
                    }
                    if (remove) {
                        res.remove(i);
                        dataMatrixCount--;
                    }
                } else if (mapSymbologyType(res.get(i).type) == SymbologyCategory.DOT_CODE) {
                    if (dotCodeCount <= dotCodeLimit) {
                        remove = false;
                        if (duplicateWindow > 0) {
                            for (int j = i - 1; j >= 0; j--) {
                                if (mapSymbologyType(res.get(j).type) == SymbologyCategory.DOT_CODE && res.get(j).text.equals(res.get(i).text)) {
                                    if (i - j <= duplicateWindow) {
                                        remove = true;
                                    }
                                    break;
                                }
                            }
                        }
                    }
                    if (remove) {
                        res.remove(i);
                        dotCodeCount--;
                    }
                } else if (mapSymbologyType(res.get(i).type) == SymbologyCategory.QR_MAXI_AZTEC_CODE) {
                    if (qrAztecCount <= qrAztecLimit) {
                        remove = false;
                        if (duplicateWindow > 0) {
                            for (int j = i - 1; j >= 0; j--) {
                                if (mapSymbologyType(res.get(j).type) == SymbologyCategory.QR_MAXI_AZTEC_CODE && res.get(j).text.equals(res.get(i).text)) {
                                    if (i - j <= duplicateWindow) {
                                        remove = true;
                                    }
                                    break;
                                }
                            }
                        }
                    }
                    if (remove) {
                        res.remove(i);
                        qrAztecCount--;
                    }
                } else {
                    if (postalCount <= postalLimit) {
                        remove = false;
                        if (duplicateWindow > 0) {
                            for (int j = i - 1; j >= 0; j--) {
                                if (mapSymbologyType(res.get(j).type) == SymbologyCategory.ONED_STACKED_POSTAL && res.get(j).text.equals(res.get(i).text)) {
                                    if (i - j <= duplicateWindow) {
                                        remove = true;
                                    }
                                    break;
                                }
                            }
                        }
                    }
                    if (remove) {
                        res.remove(i);
                        postalCount--;
                    }
                }
            }
        }

        // A good read needs at least one result and either exactly expectedResults or batchMode.
        // Each stored code gets the id reached after adding the result count.
        if (res.size() > 0 && (res.size() == expectedResults || batchMode)) {
            goodReads++;
            resultCounter += res.size();

            for (int i = 0; i < res.size(); i++) {
                DecodedBarcode decResult = new DecodedBarcode(resultCounter, res.get(i), decodeTime);
                batchResults.add(decResult);
            }

            if (enabledOutputs[3] || enabledOutputs[4]) {
                currentImage = new ImageResult();
                currentImage.setId(resultCounter);

                currentImage.setImageData(enabledOutputs[3] ? captureImage(res.get(0), true) : null);

                currentImage.setImageGraphicsData(enabledOutputs[4] ? buildSvgOverlay(res, resultCounter, true) : "");
                batchImages.add(currentImage);
            }

            // With counter 4 and two results, both codes get id 6 and the counter then moves to 7,
            // the id of the batch's XML result whose nested entries are 6 and 5.
            if (batchResults.size() > 1)
                resultCounter++;
        } else {

            // A bad read still uses up a result id, and with images enabled it attaches the
            // current preview frame without rotation or cropping.
            badReads++;
            resultCounter++;

            if (enabledOutputs[3] || enabledOutputs[4]) {
                currentImage = new ImageResult();
                currentImage.setId(resultCounter);

                currentImage.setImageData(enabledOutputs[3] ? captureImage(null, true) : null);

                currentImage.setImageGraphicsData(enabledOutputs[4] ? buildSvgOverlay(null, resultCounter, true) : "");
                batchImages.add(currentImage);
            }
        }

        // Outputs go out in a fixed order: XML, statistics, read string, then each image followed
        // by its graphics. The read string joins the texts with CRLF and is empty on a bad read.
        if (enabledOutputs[1])
            buildXmlResult(batchResults, resultCounter);

        if (enabledOutputs[2])
            sendStatistics(resultCounter);

        if (enabledOutputs[0] || enabledOutputs[7]) {
            String msg = "";
            for (int i = 0; i < batchResults.size(); i++) {
                msg += batchResults.get(i).getResult().text + (i < batchResults.size() - 1 ? "\r\n" : "");
            }
            sendTypedMessage(DmccResponseStatus.READ_STRING, msg, null, resultCounter);

        }
        if (enabledOutputs[3] || enabledOutputs[4]) {
            for (ImageResult img : batchImages) {
                if (enabledOutputs[3]) {
                    sendTypedMessage(DmccResponseStatus.IMAGE, "", img.getImageData(), img.getId());
                }
                if (enabledOutputs[4]) {
                    try {
                        sendTypedMessage(DmccResponseStatus.IMAGE_GRAPHICS, img.getImageGraphicsData(), img.getImageGraphicsData().getBytes("US-ASCII"), img.getId());
                    } catch (UnsupportedEncodingException uee) {
                    }
                }
            }
        }

        resetBatch();
    }

    /**
     * Adds the results of one live frame to the batch being built. The batch state persists
     * between calls. Results over the limits or already seen are dropped. Accepted results beep,
     * vibrate and are stored, and the batch is emitted once resultsInBatch reaches
     * expectedResults.
     */
    void handleResults(ArrayList<MWResult> res, int decodeTime) {
        if (batchResults == null)
            batchResults = new ArrayList<DecodedBarcode>();
        if (batchImages == null)
            batchImages = new ArrayList<ImageResult>();

        // Trims so the running batch never exceeds expectedResults. With 2 of 3 already held, a
        // frame with two results keeps only its first.
        while (resultsInBatch + res.size() > expectedResults) {
            res.remove(res.size() - 1);
        }
        if (expectedResults > 1) {

            // keep results under the per-category limit that were not seen within the duplicate window
            boolean remove = false;
            for (int i = res.size() - 1; i >= 0; i--) {
                remove = true;
                if (mapSymbologyType(res.get(i).type) == SymbologyCategory.DATA_MATRIX) {
                    if (dataMatrixCount < dataMatrixLimit) {
                        remove = false;
                        if (duplicateWindow > 0) {
                            for (int j = batchResults.size() - 1; j >= 0; j--) {
                                if (batchResults.get(j).getSymbologyGroup() == SymbologyCategory.DATA_MATRIX && batchResults.get(j).getResult().text.equals(res.get(i).text)) {
                                    // The distance counts back from the end of the accepted
                                    // results. With five stored and a match at index 3, the
                                    // distance is 2.
                                    if (batchResults.size() - j <= duplicateWindow) {
                                        remove = true;
                                    }
                                    break;
                                }
                            }
                        }
                        if (!remove)
                            dataMatrixCount++;
                    }
                } else if (mapSymbologyType(res.get(i).type) == SymbologyCategory.DOT_CODE) {
                    if (dotCodeCount < dotCodeLimit) {
                        remove = false;
                        if (duplicateWindow > 0) {
                            for (int j = batchResults.size() - 1; j >= 0; j--) {
                                if (batchResults.get(j).getSymbologyGroup() == SymbologyCategory.DOT_CODE && batchResults.get(j).getResult().text.equals(res.get(i).text)) {
                                    if (batchResults.size() - j <= duplicateWindow) {
                                        remove = true;
                                    }
                                    break;
                                }
                            }
                        }
                        if (!remove)
                            dotCodeCount++;
                    }
                } else if (mapSymbologyType(res.get(i).type) == SymbologyCategory.QR_MAXI_AZTEC_CODE) {
                    if (qrAztecCount < qrAztecLimit) {
                        remove = false;
                        if (duplicateWindow > 0) {
                            for (int j = batchResults.size() - 1; j >= 0; j--) {
                                if (batchResults.get(j).getSymbologyGroup() == SymbologyCategory.QR_MAXI_AZTEC_CODE && batchResults.get(j).getResult().text.equals(res.get(i).text)) {
                                    if (batchResults.size() - j <= duplicateWindow) {
                                        remove = true;
                                    }
                                    break;
                                }
                            }
                        }
                        if (!remove)
                            qrAztecCount++;
                    }
                } else {
                    if (postalCount < postalLimit) {
                        remove = false;
                        if (duplicateWindow > 0) {
                            for (int j = batchResults.size() - 1; j >= 0; j--) {
                                if (batchResults.get(j).getSymbologyGroup() == SymbologyCategory.ONED_STACKED_POSTAL && batchResults.get(j).getResult().text.equals(res.get(i).text)) {
                                    if (batchResults.size() - j <= duplicateWindow) {
                                        remove = true;
                                    }
                                    break;
                                }
                            }
                        }
                        if (!remove)
                            postalCount++;
                    }
                }
                if (remove) {
                    res.remove(i);
                }
            }
        }

        // When nothing new survives, decoding goes back to PREVIEW with no beep or output, so the
        // next frame is handled.
        if (res.size() == 0) {

            previewState = State.PREVIEW;
            return;
        }

        if (res.size() > 1 && preview != null) {
            // Several results are put into order by ResultOrderComparator, which is given the
            // rotation of the decoded frame.
            Collections.sort(res, new ResultOrderComparator(preview.lastResultRotation));
        }
        // Four corners per result are passed to the overlay, sized by the first result's image.
        // This happens only once the driver reports a preview size.
        PointF[] _points = new PointF[res.size() * 4];
        for (int i = 0; i < res.size(); i++) {
            _points[i * 4] = res.get(i).locationPoints.p1;
            _points[i * 4 + 1] = res.get(i).locationPoints.p2;
            _points[i * 4 + 2] = res.get(i).locationPoints.p3;
            _points[i * 4 + 3] = res.get(i).locationPoints.p4;
        }
        if (res.size() > 0 && scannerSettings.getPreviewSize() != null && preview != null) {
            overlay.showLocations(_points, res.get(0).imageWidth, res.get(0).imageHeight);
        }

        // Errors from creating or playing the tone are ignored, so a missing audio stream does not
        // stop result handling.
        try {
            if (beeper == null) {
                beeper = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 100);
            }
            for (int i = 0; i < beepCount; i++) {
                switch (beepType) {
                    case 0:
                        beeper.startTone(94, 90);
                        break;
                    case 1:
                        beeper.startTone(15, 90);
                        break;
                    case 2:
                        beeper.startTone(57, 90);
                        break;

                }
            }
        } catch (Exception e) {
        }
        if (vibrateEnabled && triggerMode != 5) {
            Vibrator vib = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            if (vib != null)
                vib.vibrate(200);
        }

        // resultsInBatch is updated here. A full batch releases the trigger in continuous or
        // keep-open mode, re-arms the timeout in trigger mode 5, and otherwise stops scanning. The
        // 10 ms posts let this call finish first.
        if ((resultsInBatch += res.size()) == expectedResults) {
            if (continuousMode || keepPreviewOpen) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        setTriggerState(false);
                    }
                }, 10);
            } else if (triggerMode == 5) {
                try {
                    handler.removeCallbacks(timeoutTask);
                } catch (Exception e) {
                }
                if (decodeTimeoutMs > 0) {
                    handler.postDelayed(timeoutTask, decodeTimeoutMs);
                }
                if (preview != null) preview.showProgress(decodeTimeoutMs);
            } else {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        stopScanning();
                    }
                }, 10);
            }
        }

        // goodReads counts each frame that added results, so a batch built from three frames adds
        // three.
        goodReads++;
        resultCounter += res.size();

        for (int i = 0; i < res.size(); i++) {
            DecodedBarcode decResult = new DecodedBarcode(resultCounter, res.get(i), decodeTime);
            // The group is stored so the duplicate check above can compare later frames against
            // this result.
            decResult.setSymbologyGroup(mapSymbologyType(res.get(i).type));
            batchResults.add(decResult);
        }

        // One image per frame: the decoded frame rotated and cropped, with a live SVG of this
        // frame's results.
        if (enabledOutputs[3] || enabledOutputs[4]) {
            currentImage = new ImageResult();
            currentImage.setId(resultCounter);

            currentImage.setImageData(enabledOutputs[3] ? captureImage(res.get(res.size() - 1), false) : null);

            currentImage.setImageGraphicsData(enabledOutputs[4] ? buildSvgOverlay(res, resultCounter, false) : "");
            batchImages.add(currentImage);
        }

        // The full batch is emitted in the same order as in handleBatchResults, including the
        // extra id for a batch of several codes.
        if (resultsInBatch == expectedResults) {
            if (batchResults.size() > 1)
                resultCounter++;

            if (enabledOutputs[1])
                buildXmlResult(batchResults, resultCounter);

            if (enabledOutputs[2])
                sendStatistics(resultCounter);

            if (enabledOutputs[0] || enabledOutputs[7]) {
                String msg = "";
                for (int i = 0; i < batchResults.size(); i++) {
                    msg += batchResults.get(i).getResult().text + (i < batchResults.size() - 1 ? "\r\n" : "");
                }
                sendTypedMessage(DmccResponseStatus.READ_STRING, msg, null, resultCounter);
            }
            if (enabledOutputs[3] || enabledOutputs[4]) {
                for (ImageResult img : batchImages) {
                    if (enabledOutputs[3]) {
                        sendTypedMessage(DmccResponseStatus.IMAGE, "", img.getImageData(), img.getId());
                    }
                    if (enabledOutputs[4]) {
                        try {
                            sendTypedMessage(DmccResponseStatus.IMAGE_GRAPHICS, img.getImageGraphicsData(), img.getImageGraphicsData().getBytes("US-ASCII"), img.getId());
                        } catch (UnsupportedEncodingException uee) {
                        }
                    }
                }
            }

            resetBatch();

            // Except in trigger mode 5 outside continuous mode and keepPreviewOpen, decoding stays
            // out of PREVIEW after a full batch, so no further frames are handled.
            if (triggerMode != 5 || continuousMode || keepPreviewOpen)
                return;
        }
        previewState = State.PREVIEW;
    }

    /**
     * The maximum zoom is read from the driver once, and after that both zoom levels are capped to
     * it. Example: a maximum of 200 gives zoom 2 200 and zoom 1 150.
     */
    void capZoomPercents() {
        if (maxZoomPercent == -1) {
            // When the driver still reports -1, nothing is capped and the driver is asked again on
            // the next call.
            maxZoomPercent = scannerSettings.getMaxZoomPercent();
        }

        if (maxZoomPercent != -1) {
            zoom2Percent = maxZoomPercent < zoom2Percent ? maxZoomPercent : zoom2Percent;
            zoom1Percent = maxZoomPercent < zoom1Percent ? maxZoomPercent : zoom1Percent;
        }
    }

    /**
     * Camera mode 1 always has the light enabled. Otherwise this follows lightEnabled.
     */
    boolean isLightEnabled() {
        return cameraMode == 1 || lightEnabled;
    }

    /**
     * Uses the driver's preview size, or the HD default when the driver reports none. For display
     * rotations 0 and 2 the axes are swapped, so 1280x720 becomes 720x1280.
     */
    void updatePreviewResolution(Display display) {
        previewSize = scannerSettings.getPreviewSize();
        final boolean needFlipCoordinates = display != null && (display.getRotation() == 0 || 2 == display.getRotation());
        if (previewSize == null) {
            previewSize = needFlipCoordinates ? CameraPreviewResolution.HD.toRotatedPoint() : CameraPreviewResolution.HD.toPoint();
        } else {
            if (needFlipCoordinates)
                previewSize = new Point(previewSize.y, previewSize.x);
        }
    }

    /**
     * The change is posted to the main looper, so callers on any thread can use it. It applies
     * only if a preview exists when it runs.
     */
    void setFlash(final boolean toggle) {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (preview != null)
                    preview.setFlash(toggle);
            }
        }, 1);
    }

    /**
     * Clears running and triggerOn first, so the completeDecode run by the dialog's dismiss
     * listener finds both false and reports nothing. It then turns the flash off, cancels the
     * timeout and closes the preview.
     */
    void stopScanning() {
        running = false;
        triggerOn = false;
        setFlash(false);
        try {
            handler.removeCallbacks(timeoutTask);
        } catch (Exception e) {
        }
        try {
            if (triggerButton != null)
                TaskExecutor.post(new Runnable() {
                    @Override
                    public void run() {
                        triggerButton.setSelected(false);
                    }
                });
        } catch (Exception e) {
        }

        if (preview != null) {
            resumeState = State.STOPPED;
            preview.close();
            if (dialog != null)
                dialog.dismiss();
        }
    }

    /**
     * Ends a scan and reports it. It does nothing unless a scan is running or the trigger is on. A
     * batch-mode scan expecting several codes emits whatever it collected. Any other case,
     * including a partial batch without batchMode, counts as a bad read and is discarded.
     */
    void completeDecode() {
        if (running || triggerOn) {
            stopScanning();
            if (expectedResults > 1 && batchMode && batchResults != null && batchResults.size() > 0) {
                if (batchResults.size() > 1)
                    resultCounter++;

                if (enabledOutputs[1])
                    buildXmlResult(batchResults, resultCounter);

                if (enabledOutputs[2])
                    sendStatistics(resultCounter);

                if (enabledOutputs[0] || enabledOutputs[7]) {
                    String msg = "";
                    for (int i = 0; i < batchResults.size(); i++) {
                        msg += batchResults.get(i).getResult().text + (i < batchResults.size() - 1 ? "\r\n" : "");
                    }
                    sendTypedMessage(DmccResponseStatus.READ_STRING, msg, null, resultCounter);
                }
                if (batchImages != null && (enabledOutputs[3] || enabledOutputs[4])) {
                    for (ImageResult img : batchImages) {
                        if (enabledOutputs[3]) {
                            sendTypedMessage(DmccResponseStatus.IMAGE, "", img.getImageData(), img.getId());
                        }
                        if (enabledOutputs[4]) {
                            try {
                                sendTypedMessage(DmccResponseStatus.IMAGE_GRAPHICS, img.getImageGraphicsData(), img.getImageGraphicsData().getBytes("US-ASCII"), img.getId());
                            } catch (UnsupportedEncodingException ex) {
                            }
                        }
                    }
                }
            } else {

                // A no-read sends an empty read string, the current preview frame rotated and
                // cropped, and an SVG with only the scan region drawn.
                badReads++;
                resultCounter++;

                if (enabledOutputs[1])
                    buildXmlResult(null, resultCounter);

                if (enabledOutputs[2])
                    sendStatistics(resultCounter);

                if (enabledOutputs[0] || enabledOutputs[7]) {
                    sendTypedMessage(DmccResponseStatus.READ_STRING, "", null, resultCounter);
                }
                if (enabledOutputs[3]) {
                    sendTypedMessage(DmccResponseStatus.IMAGE, "", captureImage(null, false), resultCounter);
                }
                if (enabledOutputs[4]) {
                    String svg = buildSvgOverlay(null, resultCounter, false);
                    try {
                        sendTypedMessage(DmccResponseStatus.IMAGE_GRAPHICS, svg, svg.getBytes("US-ASCII"), resultCounter);
                    } catch (UnsupportedEncodingException uee) {
                    }
                }
            }
            resetBatch();
        }
    }

    /**
     * Stops scanning and releases the camera driver on TaskExecutor when the activity pauses. The
     * preview object is kept, so a later start can reuse it.
     */
    @Override
    public void onActivityPaused(final Activity activity) {

        if (preview != null) {
            TaskExecutor.post(new Runnable() {
                @Override
                public void run() {
                    stopScanning();

                    if (preview != null)
                        preview.releaseViews();

                    scannerSettings.release();
                }
            });
        }
    }

    /**
     * Ends the session: the stream is emptied, the camera is stopped and released, the lifecycle
     * callbacks removed, the preview dropped, and the key listener, flash and timeout cleared.
     */
    @Override
    protected void closeStream() {

        // Waking a blocked reader right after the reset keeps it from waiting on replies that were
        // just discarded.
        synchronized (outBuffer) {
            readPosition = 0;
            outBuffer.reset();
        }
        synchronized (readLock) {
            readLock.notify();
        }

        if (preview != null) {
            TaskExecutor.post(new Runnable() {
                @Override
                public void run() {
                    stopScanning();

                    if (preview != null)
                        preview.releaseViews();

                    if (context instanceof Activity) {
                        ((Activity) context).getApplication().unregisterActivityLifecycleCallbacks(CameraConnector.this);
                    }

                    scannerSettings.release();

                    preview = null;
                }
            });
        }
        if (volumeKeyTrigger) {
            detachKeyListener();
        }
        setFlash(false);
        try {
            handler.removeCallbacks(timeoutTask);
        } catch (Exception e) {
        }
        try {
            if (triggerButton != null)
                TaskExecutor.post(new Runnable() {
                    @Override
                    public void run() {
                        triggerButton.setSelected(false);
                    }
                });
        } catch (Exception e) {
        }
        triggerOn = false;

        running = false;
        synchronized (outBuffer) {
            // -1 marks the stream as closed, so readRawBytes returns -1 until awaitConnectionReady
            // resets it to 0.
            readPosition = -1;
        }

        synchronized (readLock) {
            readLock.notify();
        }
    }

    /**
     * Returns true for any user name, password and timeout.
     */
    @Override
    protected boolean login(final String userName, final String password, final int timeout) {
        return true;
    }

    /**
     * The zoom button is refreshed on TaskExecutor with the running state at the time the task
     * runs.
     */
    void refreshZoom() {
        TaskExecutor.post(new Runnable() {
            @Override
            public void run() {
                if (preview != null)
                    preview.updateZoomButton(running);
            }
        });
    }

    /**
     * keyListenerSet guards against attaching twice. keyTarget and keyListener are cleared
     * together with it in detachKeyListener.
     */
    boolean keyListenerSet = false;
    ViewGroup keyTarget = null;
    View.OnKeyListener keyListener;

    private void attachKeyListenerIfNeeded() {
        if (!keyListenerSet) {

            TaskExecutor.post(new KeyListenerAttacher(this));
        }
    }

    private void detachKeyListener() {
        if (keyListenerSet) {
            keyTarget.setOnKeyListener(null);
            keyListener = null;
            keyTarget.setFocusableInTouchMode(false);
            keyTarget = null;
            keyListenerSet = false;
        }
    }

    /**
     * Passes the bytes loaded by IMAGE.LOAD to the preview for decoding. They are dropped when no
     * preview exists.
     */
    private void forwardToScanner(byte[] imageBytes) {
        if (preview != null) preview.decodeFrame(imageBytes, imageBytes.length);
    }

    /**
     * Parses one CRLF-terminated command line and queues its reply. The one-byte placeholder marks
     * "no reply built yet", and any recognised line that leaves it in place gets INVALID_COMMAND.
     * IMAGE.LOAD and a valid LIVEIMG.SEND return early and reply later.
     */
    private void handleCommand(String commandLine) {

        byte[] response = new byte[1];

        if (commandLine.startsWith("||")) {
            // This pattern is case-insensitive. Group 1 is the number after ':', group 2 the
            // number after ';', group 3 an optional GET or SET, group 4 the command and group 5
            // the rest of the line; extra header data after a second ';' is skipped. Example:
            // "||:12>GET BATTERY.CHARGE\r\n" gives nbr 12, verb GET, command BATTERY.CHARGE and
            // no options.
            String regex = "(?i)\\|\\|\\d*(?::(\\d+)?)?(?:;(\\d+))?(?:;[^>]*)?>(?:((?:GET)|(?:SET))\\s+)?(\\S+)\\s*(.*)\\r\\n";
            Matcher m = Pattern.compile(regex).matcher(commandLine);
            int nbr = -1;
            if (m.matches()) {

                try {
                    // Without a number after ':', parseInt fails and nbr stays -1, so the reply
                    // carries no ":nbr".
                    nbr = Integer.parseInt(m.group(1));
                } catch (Exception ex) {
                    nbr = -1;
                }

                String th = m.group(2);
                th = th != null ? th.toUpperCase() : th;

                String verb = m.group(3);
                verb = verb != null ? verb.toUpperCase() : verb;

                String command = m.group(4);
                command = command != null ? command.toUpperCase() : command;

                String strOpts = m.group(5);
                String[] opts = null;
                // A quoted argument is kept whole with its quotes; anything else splits on spaces
                // and tabs. 'SET X "a b"' gives one option, while 'SET X 1 2' gives "1" and "2".
                if (strOpts != null && !"".equals(strOpts.trim())) {
                    strOpts = strOpts.trim();
                    opts = strOpts.startsWith("\"") && strOpts.endsWith("\"") ? new String[]{strOpts} : strOpts.split("[ \\t]+");
                }

                String val = null;
                // SET goes to the settings dispatcher first. "501" means it did not handle the
                // command, so the local fallbacks run. The codes 101, 102 and 104 become error
                // statuses, and any other value is an OK reply carrying that value.
                if ("SET".equals(verb)) {
                    val = settings.execute(verb, command != null ? command : "", opts);
                    if ("501".equals(val)) {
                        if ("LIVEIMG.MODE".equals(command)) {
                            if (opts != null && opts.length == 1) {
                                if ("0".equals(opts[0])) {
                                    TaskExecutor.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            stopScanning();
                                        }
                                    });
                                } else {
                                    TaskExecutor.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // LIVEIMG.MODE 1 starts the camera with stopCamera
                                            // true. That leaves resumeState STOPPED and arms no
                                            // decode timeout.
                                            startDecoding(true);
                                        }
                                    });
                                }
                                response = buildResponse(nbr, DmccResponseStatus.NO_ERROR, "");
                            } else {
                                response = buildResponse(nbr, DmccResponseStatus.INVALID_PARAM_OR_MISSING_FEATURE, "");
                            }
                        } else {

                            response = buildResponse(nbr, DmccResponseStatus.INVALID_COMMAND, "");
                        }
                    } else {
                        response = "101".equals(val) ? buildResponse(nbr, DmccResponseStatus.INVALID_COMMAND, "") : "102".equals(val) ? buildResponse(nbr, DmccResponseStatus.INVALID_PARAM_OR_MISSING_FEATURE,
                                "") : "104".equals(val) ? buildResponse(nbr, DmccResponseStatus.PARAMETER_REJECTED, "") : buildResponse(nbr, DmccResponseStatus.NO_ERROR, val);
                    }
                } else if ("GET".equals(verb)) {
                    val = settings.execute(verb, command != null ? command : "", opts);
                    if ("501".equals(val)) {
                        // Registering a null receiver for ACTION_BATTERY_CHANGED returns the
                        // sticky battery intent. A level of 45 on a scale of 50 reports 90.
                        if ("BATTERY.CHARGE".equals(command)) {
                            if (opts == null) {
                                IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
                                Intent batteryStatus = context.registerReceiver(null, ifilter);
                                int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                                int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
                                float batteryPct = (float) ((float) level / scale * 100.0);
                                response = buildResponse(nbr, DmccResponseStatus.NO_ERROR, String.valueOf((int) batteryPct));
                            } else {
                                response = buildResponse(nbr, DmccResponseStatus.INVALID_PARAM_OR_MISSING_FEATURE, "");
                            }
                        } else {
                            response = buildResponse(nbr, DmccResponseStatus.INVALID_COMMAND, "");
                        }
                    } else {
                        // For GET only 101 and 102 are mapped to errors, and any other value goes
                        // back as the reply body.
                        response = "101".equals(val) ? buildResponse(nbr, DmccResponseStatus.INVALID_COMMAND, "") : "102".equals(val) ? buildResponse(nbr, DmccResponseStatus.INVALID_PARAM_OR_MISSING_FEATURE,
                                "") : buildResponse(nbr, DmccResponseStatus.NO_ERROR, val);
                    }
                } else if ("BEEP".equals(command)) {
                    // Both arguments must be 1 to 9 digits, with count from 0 to 3 and type from 0
                    // to 2. The reply is queued only after the tones have started.
                    if (opts != null && opts.length == 2 && opts[0].matches("\\d{1,9}") && opts[1].matches("\\d{1,9}")) {
                        int count = Integer.valueOf(opts[0]);
                        int type = Integer.valueOf(opts[1]);
                        if (count < 0 || count > 3 || type < 0 || type > 2) {
                            response = buildResponse(nbr, DmccResponseStatus.INVALID_PARAM_OR_MISSING_FEATURE, "");
                        } else {
                            response = buildResponse(nbr, DmccResponseStatus.NO_ERROR, "");
                            if (beeper == null)
                                beeper = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 100);
                            for (int i = 0; i < count; i++) {
                                switch (type) {
                                    case 0:
                                        beeper.startTone(94, 90);
                                        break;
                                    case 1:
                                        beeper.startTone(15, 90);
                                        break;
                                    case 2:
                                        beeper.startTone(57, 90);
                                        break;

                                }
                            }
                        }
                    } else {
                        response = buildResponse(nbr, DmccResponseStatus.INVALID_PARAM_OR_MISSING_FEATURE, "");
                    }
                } else if ("CONFIG.DEFAULT".equals(command) || "DEVICE.DEFAULT".equals(command)) {
                    if (opts == null) {
                        // DEVICE.DEFAULT passes true for a full reset, and CONFIG.DEFAULT passes
                        // false.
                        boolean fullReset = "DEVICE.DEFAULT".equals(command);
                        settings.resetCodes(fullReset);
                        settings.resetPreferences(context, fullReset);
                        response = buildResponse(nbr, DmccResponseStatus.NO_ERROR, "");
                    } else {
                        response = buildResponse(nbr, DmccResponseStatus.INVALID_PARAM_OR_MISSING_FEATURE, "");
                    }
                } else if ("CONFIG.SAVE".equals(command)) {
                    if (opts == null) {
                        settings.savePreferences(context);
                        response = buildResponse(nbr, DmccResponseStatus.NO_ERROR, "");
                    } else {
                        response = buildResponse(nbr, DmccResponseStatus.INVALID_PARAM_OR_MISSING_FEATURE, "");
                    }

                } else {
                    // Dotted commands split into a group and a name, so "IMAGE.LOAD" gives IMAGE
                    // and LOAD. Undotted commands keep an empty group. Only the first two parts
                    // are used.
                    String oper = "";
                    if (command != null && command.contains(".")) {
                        String[] ops = command.split("\\.");
                        oper = ops.length > 0 ? ops[0] : "";
                        command = ops.length > 1 ? ops[1] : "";
                    }
                    if (oper.equals("")) {
                        if ("TRIGGER".equals(command)) {
                            // The OK reply is queued at once, while the start or stop runs later
                            // on TaskExecutor.
                            if (opts != null && opts.length == 1 && ("ON".equalsIgnoreCase(opts[0]) || "OFF".equalsIgnoreCase(opts[0]))) {
                                if ("ON".equalsIgnoreCase(opts[0])) {
                                    response = buildResponse(nbr, DmccResponseStatus.NO_ERROR, "");
                                    TaskExecutor.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            startDecoding(false);
                                        }
                                    });
                                } else {
                                    response = buildResponse(nbr, DmccResponseStatus.NO_ERROR, "");
                                    TaskExecutor.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            completeDecode();
                                        }
                                    });
                                }
                            } else {
                                response = buildResponse(nbr, DmccResponseStatus.INVALID_PARAM_OR_MISSING_FEATURE, "");
                            }
                        } else {
                            response = buildResponse(nbr, DmccResponseStatus.INVALID_COMMAND, "");
                        }
                    } else if (oper.equals("IMAGE")) {
                        if ("LOAD".equals(command)) {
                            // IMAGE.LOAD sends no reply here. The reply goes out from
                            // writeRawBytes once the payload arrives, and the announced byte
                            // length is kept in imageLength for that check.
                            pendingCommandId = nbr;
                            if (opts != null && opts.length == 1) {
                                try {
                                    imageLength = Integer.parseInt(opts[0]);
                                    lastStatus = DmccResponseStatus.NO_ERROR;
                                    return;
                                } catch (Exception e) {
                                }
                            }
                            lastStatus = DmccResponseStatus.INVALID_PARAM_OR_MISSING_FEATURE;
                            return;
                        }
                    } else if (oper.equals("LIVEIMG")) {
                        if ("SEND".equals(command)) {
                            // Size must be 0–3, format 0 (BMP) or 1 (JPEG), and quality 0–100. A
                            // valid request is answered later by sendImageBytes.
                            if (opts != null && opts.length == 3 && opts[0].matches("\\d{1,9}") && opts[1].matches("\\d{1,9}") && opts[2].matches("\\d{1,9}")) {
                                int imgSize = Integer.parseInt(opts[0]);
                                int imgFormat = Integer.parseInt(opts[1]);
                                int imgQuality = Integer.parseInt(opts[2]);

                                if (imgSize < 0 || imgSize > 3 || imgFormat < 0 || imgFormat > 1 || imgQuality < 0 || imgQuality > 100) {
                                    response = buildResponse(nbr, DmccResponseStatus.INVALID_PARAM_OR_MISSING_FEATURE, "");
                                } else {
                                    requestImage(nbr, imgSize, imgFormat, imgQuality);
                                    return;
                                }
                            } else {
                                response = buildResponse(nbr, DmccResponseStatus.INVALID_PARAM_OR_MISSING_FEATURE, "");
                            }
                        }
                    }
                }
                if (response.length == 1)
                    response = buildResponse(nbr, DmccResponseStatus.INVALID_COMMAND, "");
            } else {

                // A line that fails the pattern is answered without a command number, since nbr is
                // still -1.
                response = buildResponse(nbr, DmccResponseStatus.INVALID_COMMAND, "");
            }
        }

        queueResponse(response);
    }

    /**
     * Builds "||0", an optional ":nbr", the status in brackets, then the value and CRLF. Command
     * 12 returning 90 gives "||0:12[status]90\r\n". The bytes use the platform default charset.
     */
    private byte[] buildResponse(int nbr, DmccResponseStatus ret, String val) {
        val += "\r\n";
        String v = nbr >= 0 ? ":" + nbr : "";
        String header = "||0" + v + "[" + ret.getValue() + "]";
        return (header + val).getBytes();
    }

    private void queueResponse(byte[] msg) {
        // readRawBytes polls with timed waits, so bytes written after this wakeup are picked up on
        // its next pass.
        synchronized (readLock) {
            readLock.notify();
        }

        synchronized (outBuffer) {
            try {
                outBuffer.write(msg);
            } catch (Exception e) {
            }
        }
    }

    /**
     * The header carries the body length, so the host knows how many binary bytes follow. A
     * 2048-byte JPEG for command 7 is sent as "||0:7[status]2048\r\n" followed by the bytes.
     */
    private void sendResponse(int nbr, DmccResponseStatus ret, byte[] body) {
        String header = "||0" + (nbr >= 0 ? ":" + nbr : "") + "[" + ret.getValue() + "]" + body.length + "\r\n";
        if (header != null) {
            byte[] head = header.getBytes(Charset.forName(encoding));

            synchronized (readLock) {
                readLock.notify();
            }

            synchronized (outBuffer) {
                try {
                    outBuffer.write(head);
                } catch (Exception e) {
                }
            }
        }
        synchronized (readLock) {
            readLock.notify();
        }

        synchronized (outBuffer) {
            try {
                outBuffer.write(body);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Sends a result message. Binary bodies get a header followed by the raw bytes. Text gets a
     * header followed by the text and CRLF. responseFormat picks the header style and
     * includeResultId adds "::id".
     */
    private void sendTypedMessage(DmccResponseStatus type, String val, byte[] body, int returnResultID) {
        String rid = includeResultId > 0 ? "::" + String.valueOf(returnResultID) : "";
        byte[] resBytes = null;
        if (body != null) {
            int code = type.getValue();
            int len = body.length;
            String header = null;
            switch (responseFormat) {
                case 0:
                    break;
                case 2:
                    String rib = includeResultId > 0 ? "::" + String.valueOf(returnResultID) : "::";
                    // In format 2 the number after the id is the byte length of the length line. A
                    // 2048-byte body has "2048\r\n" of 6 bytes, giving "||::5:6[code]2048\r\n" for
                    // result 5.
                    int valLength = (String.valueOf(len) + "\r\n").getBytes().length;
                    header = "||" + rib + ":" + valLength + "[" + String.valueOf(code) + "]" + String.valueOf(len) + "\r\n";
                    break;
                default:
                    header = "||" + rid + "[" + String.valueOf(code) + "]" + String.valueOf(len) + "\r\n";
                    break;
            }
            if (header != null) {
                byte[] head = header.getBytes(Charset.forName(encoding));

                synchronized (readLock) {
                    readLock.notify();
                }

                synchronized (readLock) {
                    readLock.notify();
                }

                try {
                    outBuffer.write(head);
                } catch (Exception e) {
                }
            }
            synchronized (readLock) {
                readLock.notify();
            }

            synchronized (readLock) {
                readLock.notify();
            }

            try {
                outBuffer.write(body);
            } catch (Exception e) {
            }
        } else {
            // For text messages, the text goes out only when output 0 or 7 is enabled. Otherwise
            // an empty payload with only the header is sent.
            // A framed payload ends at the first CRLF, so line breaks inside the text (several
            // read strings are joined with CRLF) go escaped, as the parser un-escapes them.
            if (responseFormat != 0)
                val = val.replace("\\", "\\\\").replace("\r", "\\r").replace("\n", "\\n");
            String msg = (enabledOutputs[0] || enabledOutputs[7]) ? val + "\r\n" : "";
            rid = includeResultId > 0 ? "::" + String.valueOf(returnResultID) : "";
            int code = type.getValue();
            // In format 2 the length covers the text and its CRLF, so "ABC" for result 5 becomes
            // "||::5:5[code]ABC\r\n". Format 0 sends the text bare.
            int len = msg.getBytes().length;
            switch (responseFormat) {
                case 0:
                    break;
                case 2:
                    String rib = includeResultId > 0 ? "::" + String.valueOf(returnResultID) : "::";
                    msg = "||" + rib + ":" + String.valueOf(len) + "[" + String.valueOf(code) + "]" + msg;
                    break;
                default:
                    msg = "||" + rid + "[" + String.valueOf(code) + "]" + msg;
                    break;
            }
            resBytes = msg.getBytes(Charset.forName(encoding));

            synchronized (readLock) {
                readLock.notify();
            }

            try {
                outBuffer.write(resBytes);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Blocks until bytes are available or the stream is closed, repeating timed waits of timeout
     * milliseconds (10 when timeout is 0 or less). The timeout therefore sets the polling
     * interval, not a limit on the total wait. maxLen 0 returns 0 at once, and an interruption
     * returns -1.
     */
    @Override
    protected int readRawBytes(final byte[] buffer, final int offset, final int maxLen, final int timeout) {

        if (maxLen != 0) {
            final int waitMs = timeout > 0 ? timeout : 10;
            try {
                while (true) {
                    synchronized (outBuffer) {
                        if (readPosition == -1)
                            return -1;

                        final int readLen = readFromBuffer(buffer, offset, maxLen);
                        if (readLen > 0) {
                            logMessage("MXConnectServiceConnector.readImpl", "ReadLen " + readLen);
                            return readLen;
                        }
                    }

                    synchronized (readLock) {
                        readLock.wait(waitMs);
                    }
                }
            } catch (Exception e) {
                return -1;
            }
        }
        return 0;

    }

    /**
     * Lines starting with "||" are commands. A message without CRLF gets one appended, since the
     * command pattern requires it, and "||>GET A\r\n||>GET B\r\n" is handled as two commands.
     * Anything else is the raw payload of IMAGE.LOAD.
     */
    @Override
    protected void writeRawBytes(byte[] buffer, int offset, int count) {
        String strMsg;
        try {
            strMsg = new String(buffer, offset, count, "US-ASCII");
        } catch (UnsupportedEncodingException uee) {
            strMsg = "";
        }
        if (strMsg.startsWith("||")) {
            if (!strMsg.contains("\r\n")) {
                handleCommand(strMsg + "\r\n");
            } else {
                String[] strings = strMsg.split("\r\n");
                for (int i = 0; i < strings.length; i++)
                    handleCommand(strings[i] + "\r\n");
            }
        } else {
            // raw image data following an IMAGE.LOAD command
            byte[] response = buildResponse(pendingCommandId, lastStatus, "");
            DmccResponseStatus rs = DmccResponseStatus.NO_ERROR;
            if (lastStatus == rs) {
                // The whole buffer's length is compared with the announced size. After the state
                // is reset below, a second payload sent without a new IMAGE.LOAD finds imageLength
                // -1 and is rejected, with no command number in the reply.
                if (imageLength != -1 && imageLength == buffer.length) {
                    response = buildResponse(pendingCommandId, rs, "");
                    forwardToScanner(buffer);
                } else {
                    response = buildResponse(pendingCommandId, DmccResponseStatus.INVALID_PARAM_OR_MISSING_FEATURE, "");
                }
            }
            imageLength = -1;
            pendingCommandId = -1;
            lastStatus = rs;
            queueResponse(response);
        }
    }

    /**
     * Read offset into outBuffer, guarded by the outBuffer monitor. -1 marks a closed stream.
     */
    private int readPosition;

    /**
     * Copies up to maxLen bytes from readPosition. Once all bytes are consumed, the buffer and
     * position are reset, so the buffer does not grow between reads. 100 queued bytes read 64 at a
     * time give 64, then 36 and a reset.
     */
    private int readFromBuffer(byte[] buffer, int offset, int maxLen) {
        byte[] buffBytes = outBuffer.toByteArray();
        final int readLen = Math.min(maxLen, buffBytes.length - readPosition);
        System.arraycopy(buffBytes, readPosition, buffer, offset, readLen);
        readPosition += readLen;
        if (readPosition >= buffBytes.length) {
            outBuffer.reset();
            readPosition = 0;
        }
        return readLen;
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the original throwable propagates unchanged. The
        // RuntimeException return type only lets callers write "throw sneakyThrow(t)".
        throw (T) thrown;
    }

    /**
     * previewState and resumeState hold these values.
     */
    public enum State {
        STOPPED, PREVIEW, DECODING
    }

}
