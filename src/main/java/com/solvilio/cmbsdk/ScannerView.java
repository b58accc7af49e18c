/*
 * Hosts a barcode-scanning camera preview inside a caller-supplied container. It builds a view
 * stack (root layout, scroll view, content layout, texture view, then either code-built buttons or
 * an inflated scanner layout) and opens the camera once the texture's surface is available.
 * Messages from capture reach decodeHandler, where those with what 1 go to scanFrame. scanFrame
 * decodes frames with BarcodeScanner on short-lived threads and posts what 3 with a result list,
 * or what 4 when nothing was found; what 3 is handed to the CameraConnector. Preview size, region
 * of interest, zoom step, torch and preview state live on the shared CameraConnector, which this
 * view both reads and writes. Still images take a separate synchronous path through decodeFrame.
 */
package com.solvilio.cmbsdk;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import camera.CameraDriverConfig;
import com.solvilio.cmbsdk.enums.CameraPreviewResolution;
import com.solvilio.cmbsdk.mwoverlay.MWOverlay;
import com.lormebex.BarcodeScanner;
import reader.codec.GrayscaleDownscaler;
import reader.codec.TaskExecutor;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Receives the texture view's surface callbacks, since requestCameraStart registers each texture
 * view it creates with this object as listener; a new surface triggers opening the camera.
 */
class ScannerView implements TextureView.SurfaceTextureListener {

    /**
     * Used only to read the current display rotation, which picks the default preview orientation
     * and the rectangle rotation in rotateRect.
     */
    private final WindowManager windowManager;
    /**
     * Shared state holder that this view reads and mutates throughout: preview size and state, ROI
     * values, zoom step, torch flag, overlay and the camera driver in scannerSettings.
     */
    final CameraConnector cameraConnector;
    // content layout, which is placed inside a scrollview
    RelativeLayout contentLayout;
    // root layout for the scroll view
    RelativeLayout rootLayout;
    // scroll view used to center the oversized preview
    ScrollView scrollView;
    // inflated scanner layout for the CMB overlay mode
    RelativeLayout cmbScannerLayout;
    // flash, zoom and close buttons
    ImageButton flashButton, zoomButton;
    /**
     * In legacy mode this is built in code; in the other overlay mode it is looked up in the
     * inflated layout. No click listener is attached to it in this class.
     */
    public ImageButton closeButton;
    // countdown progress bar from the scanner layout
    ProgressBar countdownBar;
    // texture view that holds the camera preview
    TextureView textureView;
    // overlay view provided from the outside
    RelativeLayout headerLayout;
    // progress bar, shown when camera is not yet open
    ProgressBar loadingBar;
    // container view that hosts the scanner
    ViewGroup previewContainer;
    // display metrics, for calculation of certain distances
    final DisplayMetrics displayMetrics;
    // toast used to show camera errors
    private Toast toast;

    /*
     * current scanning rectangle in percent of the preview
     */
    private Rect scanRect = new Rect();
    /*
     * true if the ROI was set in pixels rather than as a percentage
     */
    private boolean roiInPixels = false;
    // handler for messages from the worker decode thread
    private Handler decodeHandler;
    // current flash state
    private boolean flashOn = false;
    // number of pending scanning threads
    private final AtomicInteger pendingFrames = new AtomicInteger();
    // last frame received
    private byte[] lastFrame = null;
    /**
     * Rotation of lastFrame, read from the display when the frame was cached; decodeFrame stores 1
     * instead.
     */
    public int lastRotation = 0;
    /**
     * Width and height of lastFrame in pixels, needed by rawToBitmap because the buffer itself
     * carries no dimensions.
     */
    private int lastWidth = 0, lastHeight = 0;
    /**
     * The un-downscaled copy of the frame that produced the latest live or still-image result,
     * kept for getLastResultBitmap.
     */
    private byte[] lastResultFrame = null;
    /**
     * Display rotation at the moment a result was found; decodeFrame stores 1, the value of
     * Surface.ROTATION_90.
     */
    public int lastResultRotation = 0;
    /**
     * Dimensions of lastResultFrame, always those of the full frame even when the scan itself ran
     * on a halved copy.
     */
    private int lastResultWidth = 0, lastResultHeight = 0;
    // indicates that the message that was caught is already handled (used for simple indication)
    private boolean messageHandled = false;

    /**
     * Countdown tick for the progress bar. It holds the view only through a WeakReference, so a
     * pending tick does not keep the view reachable.
     */
    private static class ProgressTicker implements Runnable {
        final WeakReference viewRef;

        public ProgressTicker(ScannerView partialView) {
            viewRef = new WeakReference(partialView);
        }

        @Override
        public void run() {
            // Each run adds 250 ms and reposts itself 250 ms later while elapsed time is below the
            // bar maximum. With a maximum of 1000 the ticks bring elapsed to 250, 500, 750 and
            // 1000, and the last one stops. Clearing progressHandler also ends the chain.
            ScannerView partialView = (ScannerView) viewRef.get();
            if (partialView != null) {
                partialView.advanceProgress();
                if (partialView.elapsedProgress < partialView.countdownBar.getMax()) {
                    if (partialView.progressHandler != null) {
                        partialView.progressHandler.postDelayed(partialView.progressTicker, 250);
                    }
                }
            }
        }
    }

    // number of ms elapsed
    private int elapsedProgress;
    // timed runnable for progress
    private ProgressTicker progressTicker;
    // handler for periodic ui updating
    private Handler progressHandler;
    /**
     * Longest side, in pixels, that a still image may keep when decodeFrameImage decodes it;
     * larger images are halved until both sides fit.
     */
    private final int maxDecodeSize = 3000;
    // barcode types whose scanning rectangle is updated
    private final int[] scanningTypes =
            new int[]{32, 256, 8, 512, 128, 2, 16, 64, 1, 4, 1024, 2048, 4096, 8192, 16384, 32768, 65536};

    // frames at least this large are downscaled before scanning
    private final int downscaleWidth = CameraPreviewResolution.QHD.getWidth(), downscaleHeight = CameraPreviewResolution.QHD.getHeight();

    /**
     * Order matters here: a preview size must exist before computeScanRectPixels runs, because
     * computePreviewRect divides by it. resumeState is set to STOPPED last, so startPreview later
     * copies STOPPED into previewState. Frames are then delivered but not scanned until something
     * such as setActive(true) changes the state.
     */
    public ScannerView(ViewGroup previewContainer, WindowManager windowManager,
                       DisplayMetrics displayMetrics, CameraConnector cameraConnector) {
        this.windowManager = windowManager;
        this.displayMetrics = displayMetrics;
        this.cameraConnector = cameraConnector;

        if (cameraConnector.previewSize == null) {
            final int rotation = getDisplayRotation();
            // In the landscape rotations (90 and 270) the HD point is used as is; in the portrait
            // rotations its rotated form is used, so the stored size follows the screen's long
            // axis.
            if (Surface.ROTATION_90 == rotation || Surface.ROTATION_270 == rotation) {
                cameraConnector.previewSize = CameraPreviewResolution.HD.toPoint();
            } else {
                cameraConnector.previewSize = CameraPreviewResolution.HD.toRotatedPoint();
            }
        }

        setPreviewContainer(previewContainer);
        cameraConnector.regionOfInterest = computeScanRectPixels();

        // configure scanner settings
        configureScanner();
        cameraConnector.resumeState = CameraConnector.State.STOPPED;
    }

    private int getDisplayRotation() {
        return windowManager.getDefaultDisplay().getRotation();
    }

    /**
     * Maps a rectangle given as x, y, width and height in percent into the orientation the decoder
     * uses. The returned RectF carries x, y, width and height in its left, top, right and bottom
     * fields, not corner coordinates. At ROTATION_0, x=10, y=20, w=30, h=40 gives (20, 100-40=60,
     * 40, 30).
     */
    private RectF rotateRect(float x, float y, float w, float h) {
        final int cameraOrientation = getDisplayRotation();
        switch (cameraOrientation) {
            case Surface.ROTATION_0:
                return new RectF(y, 100 - (x + w), h, w);
            case Surface.ROTATION_180:
                return new RectF(100 - (y + h), x, h, w);
            case Surface.ROTATION_270:
                return new RectF(100 - (x + w), 100 - (y + h), w, h);
            case Surface.ROTATION_90:
            default:
                return new RectF(x, y, w, h);
        }
    }

    /*
     * Computes the effective scaled preview rectangle
     */
    private Rect computePreviewRect() {
        float viewAspect;
        float screenWidth, screenHeight;
        if (previewContainer == null) {
            Point screenSize = new Point(displayMetrics.widthPixels, displayMetrics.heightPixels);
            screenWidth = screenSize.x;
            screenHeight = screenSize.y;
            viewAspect = screenWidth / screenHeight;
        } else {
            screenWidth = previewContainer.getWidth();
            screenHeight = previewContainer.getHeight();
            viewAspect = screenWidth / screenHeight;
        }

        float previewWidth = cameraConnector.previewSize.x;
        float previewHeight = cameraConnector.previewSize.y;
        float previewAspect = previewWidth / previewHeight;

        int width = (int) previewWidth;
        int height = (int) previewHeight;

        Rect rWindow = new Rect(0, 0, width, height);

        // Exact float comparison: only identical aspects keep the full frame. A wider view crops
        // top and bottom, a taller view crops left and right.
        if (viewAspect != previewAspect) {
            // Scale to fill
            if (viewAspect > previewAspect) {
                float effectiveHeight = previewHeight * (screenWidth / previewWidth);
                float factor = (effectiveHeight - screenHeight) / effectiveHeight;
                int yOffset = Math.round(factor / 2 * previewHeight);

                rWindow.left = 0;
                rWindow.top = yOffset;
                rWindow.right = width;
                rWindow.bottom = Math.round(yOffset + (1 - factor) * previewHeight);
            } else if (viewAspect < previewAspect) {
                // Example: view 1080x2160 (aspect 0.5) and preview 720x1280 (0.5625).
                // effectiveWidth is 720*2160/1280 = 1215 and factor is 135/1215 = 0.111. xOffset
                // is round(0.0556*720) = 40 and right is 40+640 = 680, so the visible window is
                // (40, 0, 680, 1280).
                float effectiveWidth = previewWidth * (screenHeight / previewHeight);
                float factor = (effectiveWidth - screenWidth) / effectiveWidth;
                int xOffset = Math.round(factor / 2 * previewWidth);
                rWindow.left = xOffset;
                rWindow.top = 0;
                rWindow.right = Math.round(xOffset + (1 - factor) * previewWidth);
                rWindow.bottom = height;
            }
        }
        return rWindow;
    }

    // decodes an encoded image into a grayscale buffer, downsampling large images
    private ImageBuffer decodeFrameImage(byte[] data, int size) {
        if (data.length != size) return null;

        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first decode reads only the image dimensions, so the sample size can be chosen
        // without allocating the full bitmap.
        options.inJustDecodeBounds = true;

        BitmapFactory.decodeByteArray(data, 0, size, options);
        int imageHeight = options.outHeight;
        int imageWidth = options.outWidth;

        if (imageHeight <= 0 || imageWidth <= 0) return null;

        int sampleSize = 1;
        // The sample size doubles with each halving, so the dimensions stay consistent with what
        // inSampleSize produces. For 7000x5000 two passes give 1750x1250 with a sample size of 4;
        // for 6000x4000 one pass gives 3000x2000 with a sample size of 2.
        while (imageHeight > maxDecodeSize || imageWidth > maxDecodeSize) {
            imageWidth /= 2;
            imageHeight /= 2;
            sampleSize *= 2;
        }

        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        Bitmap image = BitmapFactory.decodeByteArray(data, 0, size, options);
        if (image == null) {
            return null;
        }

        // Redrawing onto an ARGB_8888 bitmap of the computed size makes getPixels return packed
        // ARGB ints, whatever configuration the decoder chose for the source.
        Bitmap bwImage = Bitmap.createBitmap(imageWidth, imageHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bwImage);
        Paint paint = new Paint();
        canvas.drawBitmap(image, 0, 0, paint);

        int[] pixels = new int[imageWidth * imageHeight];
        bwImage.getPixels(pixels, 0, imageWidth, 0, 0, imageWidth, imageHeight);
        int length = pixels.length;
        ImageBuffer bwBitmap = new ImageBuffer(imageWidth, imageHeight);
        int bwPixel;
        int pixel;
        for (int i = 0; i < length; i++) {
            pixel = pixels[i];
            // Gray value is the weighted sum 0.299 R + 0.587 G + 0.114 B of the channel bytes;
            // alpha is ignored. The clamps below keep the result in 0..255 before it is narrowed
            // to a byte.
            bwPixel = (int) (0.299 * ((pixel >> 16) & 0xff) + 0.587 * ((pixel >> 8) & 0xff) + 0.114 * (pixel & 0xff));
            if (bwPixel < 0) bwPixel = 0;
            if (bwPixel > 255) bwPixel = 255;
            bwBitmap.getPixels()[i] = (byte) bwPixel;
        }

        // Both bitmaps are recycled once their pixels are copied, because only the gray buffer is
        // returned.
        bwImage.recycle();
        image.recycle();
        return bwBitmap;
    }

    /**
     * zoomStep cycles 0, 1, 2, 0, and updateZoomButton maps each value to a zoom level.
     */
    final void cycleZoom() {
        cameraConnector.zoomStep++;
        if (cameraConnector.zoomStep > 2) {
            cameraConnector.zoomStep = 0;
        }
        // Passes true for captureInactive here, as shutdownScanning does; startPreview passes
        // false.
        updateZoomButton(true);
    }

    /**
     * Without flash the button is hidden and torchOn is forced false, but flashOn keeps its
     * toggled value.
     */
    private void updateFlashButton() {
        // Torch state is pushed to the driver and mirrored in torchOn on every call, so the button
        // icon, the driver and the connector agree.
        if (cameraConnector.scannerSettings.hasFlash()) {
            if (flashButton != null) {
                if (flashOn) {
                    flashButton.setImageResource(R.drawable.flashbuttonon);
                } else {
                    flashButton.setImageResource(R.drawable.flashbuttonoff);
                }
                flashButton.postInvalidate();
            }
            cameraConnector.scannerSettings.setTorch(flashOn);
            cameraConnector.torchOn = flashOn;
        } else {
            if (flashButton != null) flashButton.setVisibility(View.GONE);
            cameraConnector.torchOn = false;
        }
    }

    /**
     * setFlash and the flash button's click listener both route through here, so the icon and the
     * torch are updated together.
     */
    final void toggleFlash() {
        flashOn = !flashOn;
        updateFlashButton();
    }

    /*
     * Puts the main camera preview layout on top of the old root layout - may be done again
     * after view is removed following a successful scan or a user cancellation
     */
    private void requestCameraStart() {
        if (cameraConnector.context.getPackageManager().checkPermission(Manifest.permission.CAMERA,
                cameraConnector.context.getPackageName()) == PackageManager.PERMISSION_GRANTED) {
            cameraConnector.overlay.setPaused(false);
            TaskExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    // A null rootLayout means the stack has never been built or releaseViews has
                    // torn it down, so every view below is created anew.
                    if (rootLayout == null) {
                        rootLayout = new RelativeLayout(cameraConnector.context);
                        previewContainer.addView(rootLayout);

                        if (contentLayout == null) {
                            contentLayout = new RelativeLayout(cameraConnector.context);
                        }
                        if (scrollView == null) {
                            scrollView = new ScrollView(cameraConnector.context);
                            scrollView.setClipToPadding(true);
                            scrollView.setFillViewport(true);
                            scrollView.setVerticalScrollBarEnabled(false);
                            // Consuming every touch stops the user from scrolling the oversized
                            // preview away from the centred offset that scheduleLayoutUpdate sets.
                            scrollView.setOnTouchListener(new View.OnTouchListener() {
                                @Override
                                public boolean onTouch(View v, MotionEvent event) {
                                    return true;
                                }
                            });
                            // Resulting stack: previewContainer holds rootLayout, which holds
                            // scrollView, which holds contentLayout; the texture view and overlay
                            // controls go into contentLayout. The spinner sits in rootLayout above
                            // the scroll view.
                            scrollView.addView(contentLayout);
                            rootLayout.addView(scrollView);
                        }

                        if (textureView == null) {
                            textureView = new TextureView(cameraConnector.context);
                            // Registering this object as listener is what ties surface creation to
                            // openCamera(true).
                            textureView.setSurfaceTextureListener(ScannerView.this);
                            contentLayout.addView(textureView);
                        }

                        if (loadingBar == null) {
                            loadingBar = new ProgressBar(cameraConnector.context);
                            RelativeLayout.LayoutParams progressLayoutParams =
                                    new RelativeLayout.LayoutParams(
                                            ViewGroup.LayoutParams.WRAP_CONTENT,
                                            ViewGroup.LayoutParams.WRAP_CONTENT);
                            progressLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
                            loadingBar.setLayoutParams(progressLayoutParams);
                            loadingBar.setVisibility(View.VISIBLE);
                            rootLayout.addView(loadingBar);
                            rootLayout.bringChildToFront(loadingBar);
                        }

                        // Legacy overlay mode builds 50 dp buttons in code; any other mode
                        // inflates a layout resource and looks its controls up by tag.
                        if (MWOverlay.overlayMode == MWOverlay.OverlayMode.OM_LEGACY) {
                            if (cameraConnector.flashButtonEnabled) {
                                final int pixels = (int) TypedValue.applyDimension(
                                        TypedValue.COMPLEX_UNIT_DIP, 50, displayMetrics);
                                flashButton = new ImageButton(cameraConnector.context);
                                RelativeLayout.LayoutParams buttonLayoutParams =
                                        new RelativeLayout.LayoutParams(pixels, pixels);
                                // Flash and close buttons both start at the top right.
                                // scheduleLayoutUpdate later gives the close button a top margin
                                // that moves it to the bottom of the visible area.
                                buttonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                                buttonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                                flashButton.setImageResource(R.drawable.flashbuttonoff);
                                flashButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                                flashButton.setBackgroundColor(Color.TRANSPARENT);
                                if (flashButton != null) {
                                    flashButton.setOnClickListener(new View.OnClickListener() {
                                        public void onClick(View v) {
                                            toggleFlash();
                                        }
                                    });
                                }
                                contentLayout.addView(flashButton, buttonLayoutParams);
                                contentLayout.bringChildToFront(flashButton);
                            }

                            if (cameraConnector.zoomButtonEnabled) {
                                final int pixels = (int) TypedValue.applyDimension(
                                        TypedValue.COMPLEX_UNIT_DIP, 50, displayMetrics);
                                zoomButton = new ImageButton(cameraConnector.context);
                                RelativeLayout.LayoutParams buttonLayoutParams =
                                        new RelativeLayout.LayoutParams(pixels, pixels);
                                buttonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                                buttonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                                zoomButton.setImageResource(R.drawable.zoom);
                                zoomButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                                zoomButton.setBackgroundColor(Color.TRANSPARENT);
                                if (zoomButton != null) {
                                    zoomButton.setOnClickListener(new View.OnClickListener() {
                                        public void onClick(View v) {
                                            cycleZoom();
                                        }
                                    });
                                }
                                contentLayout.addView(zoomButton, buttonLayoutParams);
                                contentLayout.bringChildToFront(zoomButton);
                            }

                            // Dialog mode always gets a close button, even when closeButtonEnabled
                            // is false.
                            if (cameraConnector.closeButtonEnabled || cameraConnector.useDialog) {
                                final int pixels = (int) TypedValue.applyDimension(
                                        TypedValue.COMPLEX_UNIT_DIP, 50, displayMetrics);
                                closeButton = new ImageButton(cameraConnector.context);
                                RelativeLayout.LayoutParams buttonLayoutParams =
                                        new RelativeLayout.LayoutParams(pixels, pixels);
                                buttonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                                buttonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                                closeButton.setImageResource(R.drawable.close_scanner);
                                closeButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                                closeButton.setBackgroundColor(Color.TRANSPARENT);
                                contentLayout.addView(closeButton, buttonLayoutParams);
                                contentLayout.bringChildToFront(closeButton);
                            }
                        } else {
                            // Detaches an inflated layout left over from an earlier build, so only
                            // one copy remains in the hierarchy before a fresh one is inflated.
                            if (cmbScannerLayout != null) {
                                if (cmbScannerLayout.getParent() != null) {
                                    ViewGroup parent = (ViewGroup) cmbScannerLayout.getParent();
                                    parent.removeView(cmbScannerLayout);
                                }
                            }

                            LayoutInflater inflater =
                                    LayoutInflater.from(cameraConnector.context);
                            // Dialog mode and embedded mode use different layout resources; both
                            // are inflated without a parent and then added to contentLayout.
                            cmbScannerLayout = (RelativeLayout) inflater.inflate(
                                    cameraConnector.useDialog ? R.layout.cmb_scanner_view : R.layout.cmb_scanner_partial_view,
                                    null);
                            contentLayout.addView(cmbScannerLayout);
                            contentLayout.bringChildToFront(cmbScannerLayout);

                            // Each control is found by its tag string; a tag missing from the
                            // layout leaves the field null, and the blocks below skip that
                            // control.
                            zoomButton = (ImageButton) cmbScannerLayout.findViewWithTag("1110");
                            flashButton = (ImageButton) cmbScannerLayout.findViewWithTag("1111");
                            closeButton = (ImageButton) cmbScannerLayout.findViewWithTag("1112");
                            countdownBar = (ProgressBar) cmbScannerLayout.findViewWithTag("1116");

                            if (zoomButton != null) {
                                if (!cameraConnector.zoomButtonEnabled) {
                                    zoomButton.setVisibility(View.GONE);
                                } else {
                                    zoomButton.setOnClickListener(new View.OnClickListener() {
                                        public void onClick(View v) {
                                            cycleZoom();
                                        }
                                    });
                                }
                            }

                            if (flashButton != null) {
                                if (!cameraConnector.flashButtonEnabled) {
                                    flashButton.setVisibility(View.GONE);
                                } else {
                                    flashButton.setOnClickListener(new View.OnClickListener() {
                                        public void onClick(View v) {
                                            toggleFlash();
                                        }
                                    });
                                }
                            }

                            if (closeButton != null) {
                                // The inflated close button is hidden only when neither
                                // closeButtonEnabled nor useDialog is set, which mirrors the
                                // legacy-mode condition.
                                if (!cameraConnector.closeButtonEnabled && !cameraConnector.useDialog) {
                                    closeButton.setVisibility(View.GONE);
                                }
                            }
                        }

                        // The externally supplied header is moved out of any previous parent,
                        // because a view cannot be added to a second parent. It gets a 70 dp
                        // square at the top centre; scheduleLayoutUpdate then sets its real top
                        // margin.
                        if (headerLayout != null) {
                            if (headerLayout.getParent() != null) {
                                ViewGroup parent = (ViewGroup) headerLayout.getParent();
                                parent.removeView(headerLayout);
                            }
                            final int pixels = (int) TypedValue.applyDimension(
                                    TypedValue.COMPLEX_UNIT_DIP, 70, displayMetrics);
                            RelativeLayout.LayoutParams buttonLayoutParams =
                                    new RelativeLayout.LayoutParams(pixels, pixels);
                            buttonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                            buttonLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                            contentLayout.addView(headerLayout, buttonLayoutParams);
                            contentLayout.bringChildToFront(headerLayout);
                        }

                        scheduleLayoutUpdate();
                        rootLayout.setVisibility(View.VISIBLE);
                    } else {
                        // Resume path: the spinner stays up and the content stays invisible until
                        // decodeHandler receives its next message and swaps them back.
                        scheduleLayoutUpdate();
                        loadingBar.setVisibility(View.VISIBLE);
                        contentLayout.setVisibility(View.INVISIBLE);
                        // With cameraMode 1 and fastFocus off, the whole root is hidden rather
                        // than shown, the same rule onSurfaceTextureAvailable applies.
                        if (cameraConnector.cameraMode == 1 && !cameraConnector.fastFocus) {
                            rootLayout.setVisibility(View.GONE);
                        } else {
                            rootLayout.setVisibility(View.VISIBLE);
                        }

                        // The camera is already open here, so only capture is restarted; this call
                        // also creates decodeHandler if shutdownScanning has cleared it.
                        openCamera(false);
                    }
                    // Size changes of the container from now on re-run the preview sizing;
                    // shutdownScanning removes this listener again.
                    previewContainer.addOnLayoutChangeListener(layoutChangeListener);
                }
            });
        }
    }

    /**
     * Sizes the preview to cover the container without distortion, cropping the overflow, then
     * centres it through the scroll offset. Example: container 1080x2160 and previewSize (720,
     * 1280) give an aspect of 1280/720 = 1.778. The width-based height is 1920, which is below
     * 2160, so the fitted size is 1215x2160 and the scroll offset is (67, 0).
     */
    final void scheduleLayoutUpdate() {
        TaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if (rootLayout == null || previewContainer == null) return;
                // A view that is not attached to a window has no display, so sizing is skipped
                // until a later call.
                if (previewContainer.getDisplay() == null) return;

                final double screenWidth = previewContainer.getMeasuredWidth();
                final double screenHeight = previewContainer.getMeasuredHeight();
                final double previewAspect =
                        (float) cameraConnector.previewSize.y / cameraConnector.previewSize.x;

                final float fittedWidth;
                final float fittedHeight;
                double w = screenWidth * previewAspect;
                if (w >= screenHeight) {
                    fittedHeight = Math.round(w);
                    fittedWidth = Math.round(screenWidth);
                } else {
                    fittedHeight = Math.round(screenHeight);
                    fittedWidth = Math.round(screenHeight / previewAspect);
                }

                // The scroll view, and the root when it has layout params, take exactly the
                // container size and act as the viewport. Failures while resizing the root are
                // ignored.
                RelativeLayout.LayoutParams params =
                        new RelativeLayout.LayoutParams((int) Math.round(screenWidth),
                                (int) Math.round(screenHeight));
                scrollView.setLayoutParams(params);
                try {
                    ViewGroup.LayoutParams rp = rootLayout.getLayoutParams();
                    if (rp != null) {
                        rp.width = params.width;
                        rp.height = params.height;
                        rootLayout.setLayoutParams(rp);
                    }
                } catch (Exception e) {
                }
                // Parameters are FrameLayout params because contentLayout's parent is a
                // ScrollView, which is a FrameLayout; the texture view inside contentLayout takes
                // RelativeLayout params.
                contentLayout.setLayoutParams(
                        new FrameLayout.LayoutParams(Math.round(fittedWidth),
                                Math.round(fittedHeight)));
                textureView.setLayoutParams(
                        new RelativeLayout.LayoutParams(Math.round(fittedWidth),
                                Math.round(fittedHeight)));

                if (MWOverlay.overlayMode == MWOverlay.OverlayMode.OM_LEGACY) {
                    if (cameraConnector.flashButtonEnabled && flashButton != null) {
                        int offset = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6,
                                displayMetrics);
                        RelativeLayout.LayoutParams mlp =
                                (RelativeLayout.LayoutParams) flashButton.getLayoutParams();
                        // Half the overflow plus 6 dp puts the button 6 dp inside the visible
                        // corner once the content is scrolled to centre. In the 1215x2160 example
                        // the right margin is 67 plus 6 dp and the top margin is 6 dp.
                        mlp.topMargin = (int) (fittedHeight / 2 - screenHeight / 2) + offset;
                        mlp.rightMargin = (int) (((fittedWidth - screenWidth) / 2)) + offset;
                        flashButton.setLayoutParams(mlp);
                    }

                    if (cameraConnector.zoomButtonEnabled && zoomButton != null) {
                        RelativeLayout.LayoutParams mlp =
                                (RelativeLayout.LayoutParams) zoomButton.getLayoutParams();
                        int offset = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6,
                                displayMetrics);
                        mlp.topMargin = (int) (((fittedHeight - screenHeight) / 2)) + offset;
                        mlp.leftMargin = (int) (((fittedWidth - screenWidth) / 2)) + offset;
                        zoomButton.setLayoutParams(mlp);
                    }

                    if (cameraConnector.closeButtonEnabled || cameraConnector.useDialog) {
                        final ImageButton closeButton = ScannerView.this.closeButton;
                        if (closeButton != null) {
                            RelativeLayout.LayoutParams mlp =
                                    (RelativeLayout.LayoutParams) closeButton.getLayoutParams();
                            int offset = (int) TypedValue.applyDimension(
                                    TypedValue.COMPLEX_UNIT_DIP, 6, displayMetrics);
                            // The top margin reaches the bottom edge of the visible area minus the
                            // button height and 6 dp, so the close button ends up at the visible
                            // bottom right.
                            mlp.topMargin = (int) (((fittedHeight - screenHeight) / 2)
                                    + screenHeight) - mlp.width - offset;
                            mlp.rightMargin = (int) (((fittedWidth - screenWidth) / 2)) + offset;
                            closeButton.setLayoutParams(mlp);
                        }
                    }
                } else {
                    // The inflated scanner layout is given the container size and centred in the
                    // oversized content, so it covers exactly the visible part of the preview.
                    if (cmbScannerLayout != null) {
                        RelativeLayout.LayoutParams mlp =
                                (RelativeLayout.LayoutParams) cmbScannerLayout.getLayoutParams();
                        mlp.height = (int) screenHeight;
                        mlp.width = (int) screenWidth;
                        mlp.addRule(RelativeLayout.CENTER_IN_PARENT);
                        cmbScannerLayout.setLayoutParams(mlp);
                    }
                }

                if (headerLayout != null) {
                    RelativeLayout.LayoutParams mlp =
                            (RelativeLayout.LayoutParams) headerLayout.getLayoutParams();
                    final int offset = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                            6, displayMetrics);
                    final int headerTopMargin = (int) TypedValue.applyDimension(
                            TypedValue.COMPLEX_UNIT_DIP, 80, displayMetrics);
                    // Although the header is aligned to the top of the parent, this margin moves
                    // it to the visible bottom edge minus 80 dp plus 6 dp, about 74 dp above the
                    // bottom of what the user sees.
                    mlp.topMargin =
                            (int) (((fittedHeight - screenHeight) / 2) + offset + screenHeight
                                    - headerTopMargin);
                    headerLayout.setLayoutParams(mlp);
                }

                // Follow-up work is posted as a later message instead of running inline.
                // updateScanRect and scrollTo read the laid-out sizes of the texture and scroll
                // views, which the parameters set above change only after a layout pass.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        TaskExecutor.execute(new Runnable() {
                            @Override
                            public void run() {
                                // The views may have been released between the post and its
                                // execution.
                                if (rootLayout != null) {
                                    updateScanRect();
                                    scrollView.scrollTo(
                                            (int) ((fittedWidth / 2) - (screenWidth / 2)),
                                            (int) ((fittedHeight / 2) - (screenHeight / 2)));
                                    // Removing before adding keeps a single overlay attached to
                                    // the current texture view when the scanner is reused.
                                    cameraConnector.overlay.removeOverlay();
                                    // re-add the overlay if the scanner is re-used
                                    cameraConnector.overlay.addOverlay(
                                            cameraConnector.context.getResources()
                                                    .getDisplayMetrics(), textureView);
                                    if (MWOverlay.overlayMode == MWOverlay.OverlayMode.OM_CMB) {
                                        if (cmbScannerLayout != null) {
                                            cameraConnector.overlay.addViewFinderToView(
                                                    cmbScannerLayout, cameraConnector.useDialog);
                                        }
                                    }
                                    cameraConnector.overlay.setPaused(false);
                                    rootLayout.requestLayout();
                                }
                            }
                        });
                    }
                }, 1);
            }
        });
    }

    /**
     * With start true, opens the driver at the chosen resolution and reads maximum zoom and camera
     * orientation. With start false, only restarts capture on the open camera. decodeHandler is
     * created once here and cleared by shutdownScanning.
     */
    final void openCamera(boolean start) {
        // A Handler built from a Callback alone uses the looper of the thread creating it, so
        // frame and result messages are handled on that thread one at a time.
        if (decodeHandler == null) {
            decodeHandler = new Handler(new Handler.Callback() {
                @Override
                public boolean handleMessage(final Message message) {
                    TaskExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            // Only the first message after a start finds the content invisible and
                            // the spinner visible; later messages leave both unchanged.
                            if (contentLayout != null) {
                                if (contentLayout.getVisibility() == View.INVISIBLE) {
                                    contentLayout.setVisibility(View.VISIBLE);
                                }
                            }

                            if (loadingBar != null) {
                                if (loadingBar.getVisibility() == View.VISIBLE) {
                                    loadingBar.setVisibility(View.GONE);
                                }
                            }
                        }
                    });
                    // Caching runs before dispatch. Because messageHandled is only ever set true
                    // in this class, it acts on the first message handled and ignores all later
                    // ones.
                    cacheFrameMessage(message);

                    switch (message.what) {
                        // what 3 carries the result list in obj and the decode time in arg1.
                        // Stopping the preview first keeps further frames from starting new scans.
                        case 3: {
                            cameraConnector.previewState = CameraConnector.State.STOPPED;
                            cameraConnector.handleResults((ArrayList) message.obj, message.arg1);
                            break;
                        }
                        // what 1 carries a frame in obj, with width and height in arg1 and arg2.
                        // Any other code, such as the 4 that scanFrame sends after an empty scan,
                        // only triggers the visibility update above.
                        case 1: {
                            scanFrame((byte[]) message.obj, message.arg1, message.arg2);
                            break;
                        }
                    }
                    return false;
                }
            });
        }

        if (start) {
            try {
                // The preview resolution is QHD when qhdPreview is set, else FHD when fhdPreview
                // is set, else HD.
                cameraConnector.scannerSettings.setResolution(
                        cameraConnector.qhdPreview ? CameraPreviewResolution.QHD :
                                cameraConnector.fhdPreview ? CameraPreviewResolution.FHD :
                                        CameraPreviewResolution.HD);
                // Opening reports back through the callback: success continues in
                // handleCameraOpened, and failure goes to showError, which also tears the scanner
                // down.
                cameraConnector.scannerSettings.open(textureView, new CameraDriverConfig.DriverCallback() {
                    @Override
                    public void onOpened() {
                        handleCameraOpened();
                    }

                    @Override
                    public void onFailed(RuntimeException exception) {
                        showError(exception.getMessage());
                    }
                });

                // -1 marks the maximum zoom as not yet read, so it is read once and cached on the
                // connector.
                if (cameraConnector.maxZoomPercent == -1) {
                    // The value is read only while it is still -1, so later opens reuse the first
                    // reading.
                    cameraConnector.maxZoomPercent = cameraConnector.scannerSettings.getMaxZoomPercent();
                }

                // The zoom button is hidden at a maximum zoom of 100 or less, and shown above that
                // only when zoomButtonEnabled is set.
                if (cameraConnector.maxZoomPercent <= 100) {
                    if (zoomButton != null) {
                        zoomButton.setVisibility(View.GONE);
                    }
                } else {
                    if (cameraConnector.zoomButtonEnabled) {
                        if (zoomButton != null) {
                            zoomButton.setVisibility(View.VISIBLE);
                        }
                    }
                }

                Camera.CameraInfo info = new Camera.CameraInfo();
                cameraConnector.rotate180 = false;
                Camera.getCameraInfo(cameraConnector.scannerSettings.getCameraId(), info);
                // A camera mounted at 270 degrees sets rotate180 and passes 24 to MWBenableFlag;
                // any other orientation passes 16.
                if (info.orientation == 270) {
                    BarcodeScanner.MWBenableFlag(0, 24);
                    cameraConnector.rotate180 = true;
                } else {
                    BarcodeScanner.MWBenableFlag(0, 16);
                }
            } catch (RuntimeException re) {
                showError(re.getMessage());
            }
        } else {
            startPreview();
        }
    }

    /**
     * Returns early when the container is missing or detached, leaving the camera open with no
     * preview. The preview resolution is refreshed first because scheduleLayoutUpdate and
     * computeScanRectPixels both read previewSize.
     */
    private void handleCameraOpened() {
        // check if preview container exists
        if (previewContainer == null) return;
        Display display = previewContainer.getDisplay();
        if (display == null) return;

        cameraConnector.updatePreviewResolution(display);

        scheduleLayoutUpdate();
        cameraConnector.regionOfInterest = computeScanRectPixels();
        startPreview();

        // The connector's light setting is applied at open unless skipFlashAtOpen is set.
        if (!cameraConnector.skipFlashAtOpen) cameraConnector.setFlash(cameraConnector.isLightEnabled());
    }

    /**
     * Capture is stopped before being started again, so a restart never runs on top of a live
     * session. previewState takes resumeState, which decides whether the frames delivered to
     * decodeHandler get scanned. The zoom for the current step is then reapplied with
     * captureInactive false.
     */
    private void startPreview() {
        try {
            cameraConnector.scannerSettings.stopCamera();
            cameraConnector.previewState = cameraConnector.resumeState;
            cameraConnector.scannerSettings.startCapture(decodeHandler, 1);
            updateZoomButton(false);
        } catch (RuntimeException re) {
            showError(re.getMessage());
        }
    }

    /**
     * Any previous toast is cancelled so toasts do not queue up. The message is shown as a toast
     * or written to the log depending on CameraDriverConfig.showErrorAsToast.
     */
    private void showError(final String message) {
        if (CameraDriverConfig.showErrorAsToast) {
            if (toast != null) {
                toast.cancel();
            }
            toast = Toast.makeText(cameraConnector.context, message, Toast.LENGTH_LONG);
            toast.show();
        } else {
            Log.e(CameraDriverConfig.logTag, message);
        }

        // About 100 ms later, on the main looper, the decode is completed, all views are released
        // and the driver is freed, so every reported error ends the scanning session.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                cameraConnector.completeDecode();
                ScannerView.this.releaseViews();
                cameraConnector.scannerSettings.release();
            }
        }, 100);
    }

    /**
     * Runs on TaskExecutor. Preview state, zoom step and flash are reset first. Capture is then
     * pointed at a new Handler with no callback, whose default handling does nothing, so further
     * frame messages no longer reach decodeHandler.
     */
    private void shutdownScanning() {
        TaskExecutor.execute(new Runnable() {
            public void run() {
                cameraConnector.previewState = CameraConnector.State.STOPPED;
                cameraConnector.zoomStep = 0;
                setFlash(false);
                cameraConnector.scannerSettings.startCapture(new Handler(), 1);

                if (previewContainer != null) {
                    previewContainer.removeOnLayoutChangeListener(layoutChangeListener);
                }

                // View teardown runs only when the stack exists. Dialog mode releases the views
                // entirely, while embedded mode only hides the root so requestCameraStart can take
                // the resume path.
                if (rootLayout != null) {
                    cameraConnector.overlay.removeOverlay();

                    // reset zoom level once scanning ends
                    updateZoomButton(true);

                    // hide camera and reset handler
                    cameraConnector.scannerSettings.closePreview();

                    if (cameraConnector.useDialog) {
                        ScannerView.this.releaseViews();
                    } else {
                        ScannerView.this.rootLayout.setVisibility(View.GONE);
                    }

                    // Clearing the handler makes the next openCamera build a new one. It also
                    // makes result messages from scans still in flight have no target, so they are
                    // never sent.
                    decodeHandler = null;
                    // A zero duration stops any countdown and hides the bar.
                    showProgress(0);
                }
            }
        });
    }

    /**
     * The Handler belongs to the calling thread's looper. The first tick runs immediately rather
     * than after 250 ms.
     */
    private void startProgress() {
        progressHandler = new Handler();
        progressTicker = new ProgressTicker(this);
        progressTicker.run();
    }

    /**
     * The bar counts down: its progress is the maximum minus the elapsed time, so with a maximum
     * of 2000 the first tick shows 1750.
     */
    private void advanceProgress() {
        elapsedProgress += 250;
        if (countdownBar != null)
            countdownBar.setProgress(countdownBar.getMax() - elapsedProgress);
    }

    /**
     * Removing the pending tick and clearing the handler both stop the chain, because the ticker
     * reposts only while progressHandler is non-null. Exceptions here are ignored.
     */
    private void stopProgress() {
        try {
            if (progressHandler != null && progressTicker != null)
                progressHandler.removeCallbacks(progressTicker);
            progressHandler = null;
            progressTicker = null;
        } catch (Exception e) {
        }
    }

    /**
     * Stores the frame and dimensions from a message and reads the current display rotation when
     * the container is attached. The guard makes it run for only one message.
     */
    private void cacheFrameMessage(Message message) {
        if (messageHandled) return;
        messageHandled = true;

        if (message.obj != null) {
            lastFrame = (byte[]) message.obj;
            lastWidth = message.arg1;
            lastHeight = message.arg2;

            if (previewContainer != null) {
                Display display = previewContainer.getDisplay();

                if (display != null) {
                    lastRotation = display.getRotation();
                }
            }
        }
    }

    /**
     * Records the frame as lastFrame, then scans it on a new thread only while fewer than
     * threadsUsed scans are pending and the preview state is not STOPPED.
     */
    private void scanFrame(final byte[] rawData, final int width, final int height) {
        // Caps threadsUsed, the pending-scan limit, at CameraCommands.maxPendingFrames.
        if (cameraConnector.threadsUsed > CameraCommands.maxPendingFrames) cameraConnector.threadsUsed = CameraCommands.maxPendingFrames;

        // The latest frame is recorded before the capacity check, so lastFrame follows every
        // delivered frame, including those that are not scanned.
        if (rawData != null) {
            lastFrame = rawData;

            lastWidth = width;
            lastHeight = height;

            if (previewContainer != null) {
                Display display = previewContainer.getDisplay();
                if (display != null) {
                    lastRotation = display.getRotation();
                }
            }
        }

        // scan only if less than max pending scans and preview is active
        if (pendingFrames.get() < cameraConnector.threadsUsed
                && cameraConnector.previewState != CameraConnector.State.STOPPED) {
            // The count is raised on the handler thread before the worker starts, so the next
            // frame sees the slot as taken. Workers only ever lower it.
            pendingFrames.incrementAndGet();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // A null frame still gave up its slot; it is released here.
                    if (rawData == null) {
                        pendingFrames.decrementAndGet();
                        return;
                    }

                    // The scan and lastResultFrame both use this copy, so later changes to rawData
                    // do not affect the scanned or stored bytes.
                    byte[] originalData = rawData.clone();
                    long startTime;
                    byte[] result;
                    // Downscaled frames are scanned at width/2 by height/2. The timer starts after
                    // downscaling, so decodeTime measures only the decoder call.
                    if (width >= downscaleWidth || height >= downscaleHeight) {
                        // downscale
                        byte[] rawSmall =
                                GrayscaleDownscaler.downsampleHalf(originalData, width, height);
                        startTime = System.currentTimeMillis();
                        result =
                                BarcodeScanner.MWBscanGrayscaleImage(rawSmall, width / 2, height / 2);
                    } else {
                        startTime = System.currentTimeMillis();
                        result = BarcodeScanner.MWBscanGrayscaleImage(originalData, width, height);
                    }

                    int decodeTime = (int) (System.currentTimeMillis() - startTime);

                    // A session stopped during decoding drops this result. This also applies after
                    // another thread has reported a result and set STOPPED.
                    if (cameraConnector.previewState == CameraConnector.State.STOPPED) {
                        pendingFrames.decrementAndGet();
                        return;
                    }

                    ArrayList<BarcodeScanner.MWResult> allResults = new ArrayList<>();

                    if (result != null) {
                        // Results are unpacked only for result type 2, which configureScanner
                        // selects; any other type yields an empty list and the what 4 path.
                        int resultType = BarcodeScanner.MWBgetResultType();
                        if (resultType == 2) {
                            BarcodeScanner.MWResults mwResults = new BarcodeScanner.MWResults(result);
                            for (int y = 0; y < mwResults.count; y++) {
                                allResults.add(mwResults.getResult(y));
                            }
                        }
                    }

                    Message message;
                    if (allResults.size() > 0) {
                        // The state is set to STOPPED before the message is sent, so frames
                        // arriving meanwhile do not start new scans.
                        cameraConnector.previewState = CameraConnector.State.STOPPED;
                        lastResultFrame = originalData;
                        lastResultWidth = width;
                        lastResultHeight = height;
                        if (previewContainer != null) {
                            Display display = previewContainer.getDisplay();
                            if (display != null) {
                                lastResultRotation = display.getRotation();
                            }
                        }
                        for (BarcodeScanner.MWResult result_ : allResults) {
                            BarcodeScanner.MWBsetDuplicate(result_.bytes, result_.bytesLength);
                        }
                        // When decodeHandler is null the message has no target and is not sent.
                        message = Message.obtain(decodeHandler, 3, allResults);
                        if (message != null) {
                            message.arg1 = decodeTime;
                            if (message.getTarget() != null) {
                                message.sendToTarget();
                            }
                        }
                    } else {
                        if (decodeHandler != null) {
                            message = Message.obtain(decodeHandler, 4);
                            if (message != null && message.getTarget() != null) {
                                message.sendToTarget();
                            }
                        }
                    }
                    // Reached on both the result and no-result paths, so every slot taken in
                    // scanFrame is given back.
                    pendingFrames.decrementAndGet();
                }
            }).start();
        }
    }

    /*
     * Sets the view where the scanner ui is placed
     */
    public void setPreviewContainer(ViewGroup container) {
        previewContainer = container;
    }

    public void resumeCamera() {
        requestCameraStart();
    }

    /*
     * Returns the scanning rectangle, either as a percentage of the active area,
     * or an array of pixels where the array is [left, right, top, bottom] as integers
     */
    public int[] getScanRect(boolean usePercentage) {
        if (usePercentage) {
            int[] result = new int[4];
            Rect percentageRoi = cameraConnector.roiPercent;
            result[0] = percentageRoi.left;
            result[1] = percentageRoi.right;
            result[2] = percentageRoi.top;
            result[3] = percentageRoi.bottom;
            return result;
        } else {
            // A ROI that was set in pixels is returned exactly as it was given, without
            // recomputation.
            if (roiInPixels) {
                // when set in pixels, report the stored pixel values
                int[] result = new int[4];
                Rect scaledProbeRect = cameraConnector.scaledRoi;
                result[0] = scaledProbeRect.left;
                result[1] = scaledProbeRect.right;
                result[2] = scaledProbeRect.top;
                result[3] = scaledProbeRect.bottom;
                return result;
            } else {
                cameraConnector.regionOfInterest = computeScanRectPixels();
                float factorX, factorY;
                RectF windowRect = new RectF();
                RectF scaledRect = new RectF();
                windowRect.left = cameraConnector.regionOfInterest[0];
                windowRect.right =
                        cameraConnector.regionOfInterest[1] - cameraConnector.regionOfInterest[0];
                windowRect.top = cameraConnector.regionOfInterest[2];
                windowRect.bottom =
                        cameraConnector.regionOfInterest[3] - cameraConnector.regionOfInterest[2];

                Rect percentageRoi = cameraConnector.roiPercent;
                factorX = windowRect.right;
                factorY = windowRect.bottom;

                // Example: visible window [40, 680, 0, 1280] and roiPercent (left 10, right 80,
                // top 20, bottom 60). Then factorX is 640, left = 40+64 = 104 and right = 104+512
                // = 616. With factorY 1280, top = 256 and bottom = 256+768 = 1024, giving [104,
                // 616, 256, 1024].
                float left = windowRect.left + factorX * (percentageRoi.left / 100f);
                float right = left + factorX * (percentageRoi.right / 100f);
                scaledRect.left = left;
                scaledRect.right = right;

                float top = windowRect.top + factorY * (percentageRoi.top / 100f);
                float bottom = top + factorY * (percentageRoi.bottom / 100f);
                scaledRect.top = top;
                scaledRect.bottom = bottom;

                int[] result = new int[4];
                result[0] = Math.round(left);
                result[1] = Math.round(scaledRect.right);
                result[2] = Math.round(scaledRect.top);
                result[3] = Math.round(scaledRect.bottom);
                return result;
            }
        }
    }

    /*
     * Sets the scanning region as a percentage since it changes with the active area
     */
    public void setScanRect(int[] newRect, boolean usePercentage, boolean userAction) {
        if (userAction) {
            scanRect.left = cameraConnector.scaledRoi.left = newRect[0];
            scanRect.right = cameraConnector.scaledRoi.right = newRect[1];
            scanRect.top = cameraConnector.scaledRoi.top = newRect[2];
            scanRect.bottom = cameraConnector.scaledRoi.bottom = newRect[3];
            roiInPixels = !usePercentage;

            if (!usePercentage) {
                cameraConnector.regionOfInterest = computeScanRectPixels();
                float factorX = cameraConnector.regionOfInterest[1] - cameraConnector.regionOfInterest[0];
                float factorY = cameraConnector.regionOfInterest[3] - cameraConnector.regionOfInterest[2];
                // Inverse of getScanRect: pixels [104, 616, 256, 1024] in window [40, 680, 0,
                // 1280] give left (64/640)*100 = 10 and width 90-10 = 80. They also give top
                // 256/1280*100 = 20 and height 80-20 = 60.
                scanRect.left = Math.round((cameraConnector.scaledRoi.left - cameraConnector.regionOfInterest[0])
                        / factorX * 100);
                scanRect.right = Math.round((cameraConnector.scaledRoi.right - cameraConnector.regionOfInterest[0])
                        / factorX * 100) - scanRect.left;
                scanRect.top = Math.round((cameraConnector.scaledRoi.top - cameraConnector.regionOfInterest[2])
                        / factorY * 100);
                scanRect.bottom = Math.round((cameraConnector.scaledRoi.bottom - cameraConnector.regionOfInterest[2])
                        / factorY * 100) - scanRect.top;
            }

            // A new Rect is stored, so later edits to scanRect do not reach roiPercent.
            cameraConnector.roiPercent = new Rect(scanRect);
        }
        updateScanRect();
    }

    /*
     * Gets the pixels that the preview will occupy on the screen
     */
    public int[] computeScanRectPixels() {
        Rect rect = computePreviewRect();
        int[] result = new int[4];
        result[0] = rect.left;
        result[1] = rect.right;
        result[2] = rect.top;
        result[3] = rect.bottom;
        return result;
    }

    public void configureScanner() {
        BarcodeScanner.MWBsetDirection(3);
        Rect scanningRect = new Rect(2, 2, 96, 96);

        // The same Rect(2, 2, 96, 96) is applied to each of the seventeen type codes listed in
        // scanningTypes.
        BarcodeScanner.MWBsetScanningRect(256, scanningRect);
        BarcodeScanner.MWBsetScanningRect(8, scanningRect);
        BarcodeScanner.MWBsetScanningRect(512, scanningRect);
        BarcodeScanner.MWBsetScanningRect(32, scanningRect);
        BarcodeScanner.MWBsetScanningRect(128, scanningRect);
        BarcodeScanner.MWBsetScanningRect(2, scanningRect);
        BarcodeScanner.MWBsetScanningRect(16, scanningRect);
        BarcodeScanner.MWBsetScanningRect(64, scanningRect);
        BarcodeScanner.MWBsetScanningRect(1, scanningRect);
        BarcodeScanner.MWBsetScanningRect(4, scanningRect);
        BarcodeScanner.MWBsetScanningRect(1024, scanningRect);
        BarcodeScanner.MWBsetScanningRect(2048, scanningRect);
        BarcodeScanner.MWBsetScanningRect(4096, scanningRect);
        BarcodeScanner.MWBsetScanningRect(8192, scanningRect);
        BarcodeScanner.MWBsetScanningRect(16384, scanningRect);
        BarcodeScanner.MWBsetScanningRect(32768, scanningRect);
        BarcodeScanner.MWBsetScanningRect(65536, scanningRect);

        cameraConnector.settings.setDecodingEnabled(false);
        BarcodeScanner.MWBsetParam(4, 16, 0);

        // scanFrame unpacks results only when the result type is 2, so this setting and the check
        // there must stay in step.
        BarcodeScanner.MWBsetResultType(2);
    }

    /*
     * Enables or disables scanning
     */
    public void setActive(boolean active) {
        // Before the view stack is built, both activation and deactivation do nothing.
        if (rootLayout != null) {
            if (!active) {
                // previewState STOPPED makes scanFrame skip new frames and makes running scans
                // drop their results.
                cameraConnector.previewState = CameraConnector.State.STOPPED;
                cameraConnector.overlay.setPaused(true);
                if (cameraConnector.overlay.isAttached() && cameraConnector.previewState == CameraConnector.State.STOPPED) {
                    cameraConnector.overlay.removeOverlay();
                }
            } else {
                // previewState PREVIEW lets scanFrame start scanning again; the overlay is
                // re-attached only if it is currently detached.
                cameraConnector.previewState = CameraConnector.State.PREVIEW;
                cameraConnector.overlay.setPaused(false);
                if (!cameraConnector.overlay.isAttached() && cameraConnector.previewState != CameraConnector.State.STOPPED) {
                    cameraConnector.overlay.addOverlay(cameraConnector.context.getResources().getDisplayMetrics(), textureView);
                }

                if (MWOverlay.overlayMode == MWOverlay.OverlayMode.OM_CMB) {
                    if (cmbScannerLayout != null) {
                        cameraConnector.overlay.addViewFinderToView(cmbScannerLayout, cameraConnector.useDialog);
                    }
                }
            }
        }
    }

    /*
     * Sets the flash state
     */
    public void setFlash(boolean value) {
        // Toggles only when the requested state differs, so repeated calls with the same value
        // leave the torch and icon untouched.
        if (flashOn != value) {
            toggleFlash();
        }
    }

    /*
     * Closes the scanner
     */
    public void close() {
        shutdownScanning();
    }

    /**
     * Synchronous still-image decode that always ends in handleBatchResults. An undecodable image
     * reports an empty list with time 0. The scanning rectangles are reset to the full frame here,
     * and the ROI returns only on the next updateScanRect call.
     */
    public void decodeFrame(byte[] imageData, int size) {
        ImageBuffer image = decodeFrameImage(imageData, size);
        if (image != null) {
            if (image.getPixels() != null) {
                lastFrame = image.getPixels();

                lastWidth = image.getWidth();
                lastHeight = image.getHeight();
                lastRotation = 1;
            }
            byte[] rawResult = null;

            for (int type : scanningTypes) {
                BarcodeScanner.MWBsetScanningRect(type, 0f, 0f, 100f, 100f);
            }

            int timeOfDecode = 0;
            // With one expected result, levels 1 to 5 are tried in turn until one returns data,
            // giving up to five scans; only the last attempt's duration is reported. With more
            // than one, a single pass runs at level 4.
            if (cameraConnector.expectedResults <= 1) {
                for (int level = 1; level <= 5; level++) {
                    BarcodeScanner.MWBsetLevel(level);
                    long startTime = System.currentTimeMillis();
                    rawResult = BarcodeScanner.MWBscanGrayscaleImage(image.getPixels(), image.getWidth(), image.getHeight());
                    timeOfDecode = (int) (System.currentTimeMillis() - startTime);
                    if (rawResult != null) break;
                }
            } else {
                BarcodeScanner.MWBsetLevel(4);
                long startTime = System.currentTimeMillis();
                rawResult = BarcodeScanner.MWBscanGrayscaleImage(image.getPixels(), image.getWidth(), image.getHeight());
                timeOfDecode = (int) (System.currentTimeMillis() - startTime);
            }

            // Restores the level to decoderEffort after the still-image scan.
            BarcodeScanner.MWBsetLevel(cameraConnector.decoderEffort);

            if (rawResult != null) {
                // Results are unpacked without checking MWBgetResultType. A parsed count of zero
                // is still reported, as an empty list.
                BarcodeScanner.MWResults results = new BarcodeScanner.MWResults(rawResult);
                if (results.count > 0) {
                    if (image.getPixels() != null) {
                        lastResultFrame = image.getPixels();
                        lastResultWidth = image.getWidth();
                        lastResultHeight = image.getHeight();
                        lastResultRotation = 1;
                    }
                    ArrayList resultList = new ArrayList();
                    for (int x = 0; x < results.count; x++)
                        resultList.add(results.getResult(x));
                    cameraConnector.handleBatchResults(resultList, timeOfDecode);
                } else {
                    cameraConnector.handleBatchResults(new ArrayList(), timeOfDecode);
                }
            } else {
                cameraConnector.handleBatchResults(new ArrayList(), timeOfDecode);
            }
        } else {
            cameraConnector.handleBatchResults(new ArrayList(), 0);
        }
    }

    /*
     * Update the scanning rectangle with ROI coordinates; ROI coordinates are coming
     * as a percentage of the effective preview area, but they need to be instead based on the entire view
     */
    public void updateScanRect() {
        if (rootLayout != null) {
            float factorModifierX = (textureView.getWidth() - scrollView.getWidth()) / 2f / (textureView.getWidth());
            float factorModifierY = (textureView.getHeight() - scrollView.getHeight()) / 2f / (textureView.getHeight());

            float factorX = (float) scrollView.getWidth() / (float) (textureView.getWidth());
            float factorY = (float) scrollView.getHeight() / (float) (textureView.getHeight());

            // When the texture is taller than wide, the x and y factors and modifiers are
            // exchanged before use. In the example this leaves factorX 1, factorY 0.889, modifierX
            // 0 and modifierY 0.0556.
            if (textureView.getWidth() < textureView.getHeight()) {
                float temp = factorX;
                factorX = factorY;
                factorY = temp;
                temp = factorModifierX;
                factorModifierX = factorModifierY;
                factorModifierY = temp;
            }

            Rect roiRect = cameraConnector.roiPercent;
            // Example at ROTATION_0 with roiPercent (10, 20, 80, 60) as x, y, width, height:
            // rotateRect gives (20, 10, 60, 80). With the swapped factors above, the decoder
            // receives x 20, y 5.56+8.89 = 14.4, width 60 and height 80*0.889 = 71.1.
            RectF rotatedCoords = rotateRect(roiRect.left, roiRect.top, roiRect.right, roiRect.bottom);
            scanRect = new Rect(Math.round(rotatedCoords.left), Math.round(rotatedCoords.top),
                    Math.round(rotatedCoords.right), Math.round(rotatedCoords.bottom));

            for (int type : scanningTypes) {
                BarcodeScanner.MWBsetScanningRect(type,
                        100f * (factorModifierX + scanRect.left / 100f * (textureView.getWidth() * factorX) / textureView.getWidth()),
                        100f * (factorModifierY + scanRect.top / 100f * (textureView.getHeight() * factorY) / textureView.getHeight()),
                        100f * (scanRect.right / 100f * (textureView.getWidth() * factorX) / textureView.getWidth()),
                        100f * (scanRect.bottom / 100f * (textureView.getWidth() * factorY) / textureView.getWidth()));
            }

            // A target rectangle is sent only when targetDecoding is set and either a centre or size
            // is given or useCentering is false. Otherwise it is cleared with zeros.
            if (cameraConnector.targetDecoding && (cameraConnector.roiCenterX != 0 || cameraConnector.roiCenterY != 0
                    || cameraConnector.roiWidth != 0 || cameraConnector.roiHeight != 0
                    || !cameraConnector.useCentering)) {
                // The target is clipped to 0..100 on each axis: an overshoot past 100 shrinks the
                // size, and a negative origin shrinks the size and moves the origin to 0. Centre
                // 95 with width 20 gives left 85 and width 15; centre 5 with width 20 gives left 0
                // and width 15.
                float centerX, centerY, roiWidth, roiHeight;
                if (cameraConnector.useCentering) {
                    centerX = cameraConnector.roiCenterX;
                    centerY = cameraConnector.roiCenterY;
                    roiWidth = cameraConnector.roiWidth;
                    roiHeight = cameraConnector.roiHeight;
                } else {
                    // Without useCentering, the target is a 1% square at the centre of the view.
                    centerX = 50;
                    centerY = 50;
                    roiWidth = 1;
                    roiHeight = 1;
                }
                float top = centerY - roiHeight / 2f;
                float left = centerX - roiWidth / 2f;
                if (left >= 0) {
                    if (left + roiWidth > 100) {
                        roiWidth = 100 - left;
                    }
                } else {
                    roiWidth = left + roiWidth;
                }
                if (top >= 0) {
                    if (top + roiHeight > 100) {
                        roiHeight = 100 - top;
                    }
                } else {
                    roiHeight = top + roiHeight;
                }
                if (!(left >= 0)) {
                    left = 0;
                }
                if (!(top >= 0)) {
                    top = 0;
                }

                // The clipped target goes through the same rotation and visible-area mapping as
                // the scanning rectangles.
                RectF rotatedRect = rotateRect(left, top, roiWidth, roiHeight);

                BarcodeScanner.MWBsetTargetRect(100f * (factorModifierX
                                + rotatedRect.left / 100f * (textureView.getWidth() * factorX)
                                / textureView.getWidth()),
                        100f * (factorModifierY
                                + rotatedRect.top / 100f * (textureView.getHeight() * factorY)
                                / textureView.getHeight()),
                        100f * (rotatedRect.right / 100f * (textureView.getWidth() * factorX)
                                / textureView.getWidth()),
                        100f * (rotatedRect.bottom / 100f * (textureView.getWidth() * factorY)
                                / textureView.getWidth()));
            } else {
                // Zeros clear the target when targetDecoding is off, or when centring is on but no
                // centre or size has been given.
                BarcodeScanner.MWBsetTargetRect(0, 0, 0, 0);
            }
        }
    }

    /*
     * Updates the zoom button based on the current zoom step
     */
    public void updateZoomButton(boolean captureInactive) {
        cameraConnector.capZoomPercents();
        switch (cameraConnector.zoomStep) {
            case 0: {
                cameraConnector.scannerSettings.setZoomLevel(100, captureInactive);

                if (zoomButton != null) {
                    zoomButton.setImageResource(R.drawable.zoom);
                }
                break;
            }
            case 1: {
                if (cameraConnector.zoom1Percent >= 100) {
                    cameraConnector.scannerSettings.setZoomLevel(cameraConnector.zoom1Percent, captureInactive);
                }

                if (zoomButton != null) {
                    zoomButton.setImageResource(R.drawable.zoom);
                }
                break;
            }
            case 2: {
                if (cameraConnector.zoom2Percent >= 100) {
                    cameraConnector.scannerSettings.setZoomLevel(cameraConnector.zoom2Percent, captureInactive);
                }

                if (zoomButton != null) {
                    zoomButton.setImageResource(R.drawable.zoom_out);
                }
                break;
            }
        }
    }

    /**
     * Acts only when the container's bounds actually changed. It restarts an open preview, then
     * recomputes the resolution, layout and visible pixel window in that order.
     */
    final View.OnLayoutChangeListener layoutChangeListener = new View.OnLayoutChangeListener() {
        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
            if (left != oldLeft || top != oldTop || right != oldRight || bottom != oldBottom) {
                if (cameraConnector.scannerSettings.opened) {
                    cameraConnector.scannerSettings.restartPreview();
                }

                if (previewContainer != null) {
                    Display display = previewContainer.getDisplay();
                    if (display != null) {
                        cameraConnector.updatePreviewResolution(display);
                        scheduleLayoutUpdate();
                        cameraConnector.regionOfInterest = computeScanRectPixels();
                        if (!cameraConnector.roiInPercent) {
                            // The array is ignored because userAction is false; this call only
                            // reapplies the decoder rectangle for a ROI set in pixels.
                            setScanRect(new int[4], cameraConnector.roiInPercent, false);
                        }
                    }
                }
            }
        }
    };

    /**
     * Runs on TaskExecutor. rootLayout is always present here, because texture views are only
     * created while the root is being built. cameraMode 1 without fastFocus hides the root before
     * opening.
     */
    public void onSurfaceTextureAvailable(final SurfaceTexture surface, int width, int height) {
        TaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if (cameraConnector.cameraMode == 1 && !cameraConnector.fastFocus) {
                    rootLayout.setVisibility(View.GONE);
                }
                openCamera(true);
            }
        });
    }

    /**
     * A new surface size needs the preview restarted so capture follows the texture.
     */
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        TaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                cameraConnector.scannerSettings.restartPreview();
            }
        });
    }

    /**
     * Returning false tells the TextureView not to release the SurfaceTexture itself; it is
     * released here about 200 ms later.
     */
    public boolean onSurfaceTextureDestroyed(final SurfaceTexture texture) {
        // wait 200ms then release the texture if non-null
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (texture != null) {
                    texture.release();
                }
            }
        }, 200);
        return false;
    }

    /**
     * Nothing happens per frame here, because frames reach this view through decodeHandler.
     */
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }

    /**
     * Returns null when no frame has been cached or when rawToBitmap throws.
     */
    public Bitmap getLastFrameBitmap() {
        if (lastFrame != null) {
            try {
                return cameraConnector.scannerSettings.rawToBitmap(lastFrame, lastWidth, lastHeight);
            } catch (Exception ignored) {
            }
        }
        return null;
    }

    /**
     * Falls back to the last frame only when no result frame exists. If converting an existing
     * result frame throws, it returns null instead.
     */
    public Bitmap getLastResultBitmap() {
        if (lastResultFrame != null) {
            try {
                return cameraConnector.scannerSettings.rawToBitmap(lastResultFrame, lastResultWidth, lastResultHeight);
            } catch (Exception ignored) {
            }
        } else {
            return getLastFrameBitmap();
        }
        return null;
    }

    /**
     * Empties the stack from the inside out, detaches the root from its parent and clears every
     * view reference. The next requestCameraStart then builds a fresh stack. headerLayout is
     * cleared too, so a header has to be supplied again through setOverlayLayout.
     */
    public void releaseViews() {
        if (contentLayout != null) contentLayout.removeAllViews();
        if (scrollView != null) scrollView.removeView(contentLayout);
        if (rootLayout != null) rootLayout.removeAllViews();

        flashButton = null;
        zoomButton = null;
        closeButton = null;
        cmbScannerLayout = null;
        headerLayout = null;
        textureView = null;
        contentLayout = null;
        scrollView = null;
        loadingBar = null;

        if (rootLayout != null) {
            if (rootLayout.getParent() != null) {
                ViewGroup parent = (ViewGroup) rootLayout.getParent();
                parent.removeView(rootLayout);
            }
        }
        rootLayout = null;
    }

    /**
     * The assignment runs through TaskExecutor and only takes effect when the stack is next built,
     * because the header is added only on the first-build path of requestCameraStart.
     */
    public void setOverlayLayout(final RelativeLayout st) {
        TaskExecutor.execute(new Runnable() {
            public void run() {
                headerLayout = st;
            }
        });
    }

    /*
     * Displays progress bar for the given duration (in milliseconds)
     */
    public void showProgress(int milliseconds) {
        if (progressHandler != null) stopProgress();

        if (countdownBar == null) return;

        if (milliseconds == 0) {
            countdownBar.setVisibility(View.GONE);
        } else {
            countdownBar.setVisibility(View.VISIBLE);
            elapsedProgress = 0;
            countdownBar.setMax(milliseconds);
            startProgress();
        }
    }
}
