/*
 * Builds and places the overlay views for a camera preview and holds the state they share.
 * addOverlay stacks three views just above a TextureView, at the texture's own size, and
 * removeOverlay takes them down again. addViewFinderToView separately puts the viewfinder corners
 * into a RelativeLayout, and in dialog use the shade bands too. Each view is built with this
 * overlay, and the package-visible fields such as paused, the shaders and density are kept here
 * for them. getScanRect turns the fixed scanning area into pixels for the display rotation, and
 * the corner view is sized and placed from it.
 */
package com.solvilio.cmbsdk.mwoverlay;

import android.content.Context;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.DisplayMetrics;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

/**
 * The overlay over the camera preview: the target, guide and location views lie over the preview
 * texture, and in the CMB mode the viewfinder corners and shade bands go into the scanner layout.
 * The static fields style every overlay in the process.
 */
public class MWOverlay {
    public enum OverlayMode {OM_LEGACY, OM_CMB}

    enum PauseMode {PM_STOP_BLINKING, PM_PAUSE}

    /**
     * Process-wide, like the styling fields below, and set to the CMB mode by default.
     */
    public static OverlayMode overlayMode = OverlayMode.OM_CMB;

    public static int viewportLineColor = Color.WHITE;
    public static float viewportLineWidth = 1.0f;
    public static float viewportLineAlpha = 1.0f;
    // alpha of the black outside the viewport
    public static float viewportAlpha = 0.5f;
    public static boolean isViewportVisible = true;

    public static int blinkingLineColor = Color.RED;
    public static float blinkingLineWidth = 1.0f;
    public static float blinkingLineAlpha = 1.0f;
    // seconds for each fade out or in of the guide lines
    public static float blinkingSpeed = 0.25f;
    public static boolean isBlinkingLineVisible = true;

    public static int locationLineColor = Color.GREEN;
    public static float locationLineWidth = 4.0f;
    public static float locationLineAlpha = 1.0f;
    public static boolean isLocationLineVisible = true;

    public static int targetRectLineColor = Color.RED;
    public static float targetRectLineWidth = 2.0f;
    public static float targetRectLineAlpha = 0.5f;
    public static boolean isTargetRectVisible = true;

    /**
     * Pixels per dp. It is taken from the context at construction, replaced by the metrics passed
     * to addOverlay, and used to size the 100 dp shade bands.
     */
    float density;
    /**
     * Changed only through setPaused, which also asks the guide view to redraw.
     */
    boolean paused = false;
    PauseMode pauseMode = PauseMode.PM_PAUSE;
    /**
     * Of these fields, this class assigns only topShader and bottomShader, in addViewFinderToView.
     */
    int scanDirection;
    float activeBlinkingSpeed;
    Shader topShader, bottomShader;
    float targetRectLeft, targetRectTop, targetRectWidth, targetRectHeight;

    // The scanning area in percent of the frame in the scanner's axes (left, top, width, height):
    // the scanner's default scanning rectangle.
    private final RectF scanRect = new RectF(2, 2, 96, 96);

    private final Context context;
    /**
     * True between addOverlay and removeOverlay; addOverlay uses it to take down an earlier set of
     * views first.
     */
    private boolean attached = false;
    /**
     * The first three views sit over the texture and exist only while attached. shadeView and
     * viewportCornerView belong to the scanner layout and live on independently of them.
     */
    private TargetOverlayView targetOverlayView;
    private ScanGuideView scanGuideView;
    private LocationLineView locationLineView;
    private ShadeView shadeView;
    private ViewportCornerView viewportCornerView;

    public MWOverlay(Context context) {
        this.context = context;
        // The density of the context's display, used until addOverlay supplies its own.
        density = context.getResources().getDisplayMetrics().density;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
        // postInvalidate rather than invalidate, so setPaused may be called off the UI thread.
        // Without a guide view only the flag changes.
        if (scanGuideView != null) scanGuideView.postInvalidate();
    }

    /**
     * Puts the target, guide and location views over the texture, at the texture's size, just
     * above it in its parent.
     */
    public void addOverlay(DisplayMetrics metrics, TextureView textureView) {
        // Does nothing unless the texture sits in a ViewGroup, since the views are added to that
        // parent.
        if (textureView == null || !(textureView.getParent() instanceof ViewGroup)) return;
        // A second call replaces the first set of views instead of stacking a second set.
        if (attached) removeOverlay();
        density = metrics.density;

        ViewGroup parent = (ViewGroup) textureView.getParent();
        ViewGroup.LayoutParams size = textureView.getLayoutParams();
        // Without layout params on the texture, the views fill their parent.
        int width = size != null ? size.width : ViewGroup.LayoutParams.MATCH_PARENT;
        int height = size != null ? size.height : ViewGroup.LayoutParams.MATCH_PARENT;
        int index = parent.indexOfChild(textureView);

        targetOverlayView = new TargetOverlayView(this, context);
        scanGuideView = new ScanGuideView(this, context);
        locationLineView = new LocationLineView(this, context);
        // Later children draw on top, so with the texture at index 0 the three views go to 1, 2
        // and 3, above the texture and below any later sibling.
        parent.addView(targetOverlayView, index + 1, new ViewGroup.LayoutParams(width, height));
        parent.addView(scanGuideView, index + 2, new ViewGroup.LayoutParams(width, height));
        parent.addView(locationLineView, index + 3, new ViewGroup.LayoutParams(width, height));
        // Blinking starts only if the guide line is visible at attach time.
        if (isBlinkingLineVisible) scanGuideView.startBlinking();
        attached = true;
    }

    /**
     * Can be called when nothing is attached, because detach ignores null views.
     */
    public void removeOverlay() {
        detach(targetOverlayView);
        detach(scanGuideView);
        detach(locationLineView);
        targetOverlayView = null;
        scanGuideView = null;
        locationLineView = null;
        attached = false;
    }

    public boolean isAttached() {
        return attached;
    }

    /**
     * Puts the viewfinder corners around the viewport into the scanner layout, and in the dialog
     * the shade bands at its top and bottom, replacing those of an earlier call.
     */
    public void addViewFinderToView(RelativeLayout layout, boolean useDialog) {
        // Takes out the views of an earlier call first, so repeated calls leave a single set.
        detach(shadeView);
        detach(viewportCornerView);
        shadeView = null;

        // Before layout getWidth is 0, so the width from the layout params is used. MATCH_PARENT
        // and WRAP_CONTENT are negative there, and they end the call with nothing added.
        int width = layout.getWidth() > 0 ? layout.getWidth() : layout.getLayoutParams().width;
        int height = layout.getHeight() > 0 ? layout.getHeight() : layout.getLayoutParams().height;
        if (width <= 0 || height <= 0) return;

        if (useDialog) {
            // Black at alpha 128 of 255, about half opaque, fading to clear over a band of 100 dp;
            // at density 2.0 the band is 200 px.
            int shade = Color.argb(128, 0, 0, 0);
            float band = 100 * density;
            topShader = new LinearGradient(0, 0, 0, band, shade, Color.TRANSPARENT, Shader.TileMode.CLAMP);
            // The bottom gradient runs the other way, from clear at height - band to shade at the
            // bottom edge. CLAMP keeps the end colours past the ends, so the middle stays clear.
            bottomShader = new LinearGradient(0, height - band, 0, height, Color.TRANSPARENT, shade, Shader.TileMode.CLAMP);
            shadeView = new ShadeView(this, context);
            // Index 0 puts the shade behind every other child of the layout.
            layout.addView(shadeView, 0, new RelativeLayout.LayoutParams(width, height));
        }

        // A layout not attached to a window has no display, and rotation 0 is then assumed.
        int rotation = layout.getDisplay() != null ? layout.getDisplay().getRotation() : 0;
        RectF viewport = getViewportRect(rotation, width, height);
        // Example: at ROTATION_90 on a 1000 by 2000 layout, the area 2, 2, 96, 96 becomes a 960 by
        // 1920 view at margins 20 and 40.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                Math.round(viewport.width()), Math.round(viewport.height()));
        params.leftMargin = Math.round(viewport.left);
        params.topMargin = Math.round(viewport.top);
        viewportCornerView = new ViewportCornerView(this, context);
        // With the dialog the corners go just above the shade; without it they become the layout's
        // first child.
        layout.addView(viewportCornerView, useDialog ? 1 : 0, params);
    }

    /**
     * Draws the codes' corners (four points a code, in pixels of a w-by-h frame). showQuad mirrors
     * the points it gets, so it gets copies.
     */
    public void showLocations(PointF[] points, int imageWidth, int imageHeight) {
        // Nothing is drawn before addOverlay or after removeOverlay, and a null array is ignored.
        if (locationLineView == null || points == null) return;
        // Each PointF is new, so the caller's array and points keep their values.
        PointF[] copy = new PointF[points.length];
        for (int i = 0; i < points.length; i++) {
            copy[i] = new PointF(points[i].x, points[i].y);
        }
        locationLineView.showQuad(copy, imageWidth, imageHeight);
    }

    /**
     * The scanning area in pixels of a width-by-height view at this display rotation; the
     * rotation is turned as TargetOverlayView turns the target rectangle.
     */
    RectF getScanRect(int rotation, int width, int height) {
        // Reads the area's left, top, width and height in percent, then turns them into the
        // display's axes before scaling.
        float left = scanRect.left, top = scanRect.top, w = scanRect.right, h = scanRect.bottom;
        // ROTATION_0 gives a quarter turn: left, top, w, h = 10, 20, 50, 30 become 50, 10, 30, 50,
        // the new left being 100 - 20 - 30.
        if (rotation == Surface.ROTATION_0) {
            float l = 100 - top - h;
            top = left;
            left = l;
            float t = w;
            w = h;
            h = t;
        } else if (rotation == Surface.ROTATION_180) {
            float l = top;
            top = 100 - left - w;
            left = l;
            float t = w;
            w = h;
            h = t;
        } else if (rotation == Surface.ROTATION_270) {
            left = 100 - left - w;
            top = 100 - top - h;
        }
        // Percent becomes pixels on each axis: a left of 50 on a view 1080 wide is 540 px. Float
        // maths keeps fractions for the caller to round.
        return new RectF(left * width / 100, top * height / 100, (left + w) * width / 100, (top + h) * height / 100);
    }

    /**
     * The viewport is the scanning area; outside it the legacy overlay dims the preview.
     */
    RectF getViewportRect(int rotation, int width, int height) {
        return getScanRect(rotation, width, height);
    }

    /**
     * Ignores null views and views without a ViewGroup parent, so it can be called on views that
     * were never added.
     */
    private static void detach(View view) {
        if (view != null && view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }
}
