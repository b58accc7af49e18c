/*
 * Draws a fading outline around each detected quadrilateral on top of the camera preview. A caller
 * passes corner points in frame coordinates to showQuad. showQuad mirrors them for the display
 * rotation and camera facing, scales them to the view's size into the corners field, makes the
 * view visible and starts a half-second fade that hides it again at its end. onDraw then strokes
 * the stored points in groups of four, using the line colour, alpha and width held as static
 * settings on MWOverlay, with the width scaled by the overlay's density.
 */
package com.solvilio.cmbsdk.mwoverlay;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.hardware.Camera;
import android.view.Surface;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import camera.CameraDriverConfig;

class LocationLineView extends View {
    private final Paint linePaint;
    private final MWOverlay overlay;
    /**
     * Points already in view pixels, four per quad; null until showQuad finishes, and onDraw draws
     * nothing while it is null.
     */
    private PointF corners[];

    public LocationLineView(MWOverlay mwOverlay, Context context) {
        super(context);
        overlay = mwOverlay;

        linePaint = new Paint();
        linePaint.setStyle(Paint.Style.STROKE);

        setDrawingCacheEnabled(true);

        // Starts hidden; showQuad shows it and the fade's end hides it again.
        setVisibility(View.INVISIBLE);

    }

    @Override
    protected void onDraw(Canvas canvas) {

        if (corners != null) {
            linePaint.setColor(MWOverlay.locationLineColor);
            linePaint.setAlpha((int) (MWOverlay.locationLineAlpha * 255));
            linePaint.setStrokeWidth(MWOverlay.locationLineWidth * overlay.density);

            // Points beyond a multiple of four are ignored, e.g. nine points draw two quads.
            int quadCount = corners.length / 4;
            for (int i = 0; i < quadCount; i++) {

                // Each quad is closed by a fourth edge from corner 3 back to corner 0.
                int offset = i * 4;
                canvas.drawLine(corners[offset].x, corners[offset].y, corners[offset + 1].x, corners[offset + 1].y, linePaint);
                canvas.drawLine(corners[offset + 1].x, corners[offset + 1].y, corners[offset + 2].x, corners[offset + 2].y, linePaint);
                canvas.drawLine(corners[offset + 2].x, corners[offset + 2].y, corners[offset + 3].x, corners[offset + 3].y, linePaint);
                canvas.drawLine(corners[offset + 3].x, corners[offset + 3].y, corners[offset].x, corners[offset].y, linePaint);
            }
        }
    }

    /**
     * w and h are the frame's size in the same units as the points and must be non-zero for the
     * ratios below; the caller's PointF objects are mirrored in place, not copied.
     */
    void showQuad(PointF _corners[], int w, int h) {
        if (!MWOverlay.isLocationLineVisible) {
            return;
        }

        // Clears the previous quad so that, when there is no display, nothing stale is drawn.
        corners = null;
        setVisibility(View.VISIBLE);

        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        Camera.getCameraInfo(CameraDriverConfig.useFrontCamera ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK, cameraInfo);

        // getDisplay() may return null; nothing is drawn then
        if (getDisplay() != null) {
            int rotation = getDisplay().getRotation();

            for (PointF point : _corners) {
                //Fix for portrait and landscape flip
                if (rotation != Surface.ROTATION_180 && rotation != Surface.ROTATION_270) {
                    if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                        point.y = (h - point.y);
                    }
                } else {
                    if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                        point.x = (w - point.x);
                    } else {
                        point.x = (w - point.x);
                        point.y = (h - point.y);
                    }
                }
            }

            int orientation = getResources().getConfiguration().orientation;

            float wRatio, hRatio;
            // In portrait the frame's axes are swapped onto the view, so the view width is
            // compared with h: a 480x800 view over a 640x480 frame gives wRatio 1 and hRatio 1.25.
            wRatio = (float) getWidth() / (float) (orientation == Configuration.ORIENTATION_PORTRAIT ? h : w);
            hRatio = (float) getHeight() / (float) (orientation == Configuration.ORIENTATION_PORTRAIT ? w : h);

            corners = new PointF[_corners.length];
            for (int i = 0; i < _corners.length; i++) {
                corners[i] = new PointF();
                if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                    // Continuing that example, frame point (100, 200) lands at x 480 - 200 = 280
                    // and y 100 * 1.25 = 125.
                    corners[i].x = getWidth() - _corners[i].y * wRatio;
                    corners[i].y = _corners[i].x * hRatio;
                } else {
                    corners[i].x = _corners[i].x * wRatio;
                    corners[i].y = _corners[i].y * hRatio;
                }
            }

            cancelFade();

            // Fades from fully opaque to transparent over 500 ms; fill-after holds alpha 0 until
            // the listener hides the view.
            AlphaAnimation fadeAnimation = new AlphaAnimation(1, 0);
            fadeAnimation.setDuration(500);
            fadeAnimation.setFillAfter(true);
            fadeAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    setVisibility(View.INVISIBLE);
                }
            });

            startAnimation(fadeAnimation);

            // Queues a redraw so onDraw picks up the new corners.
            postInvalidate();
        }
    }

    /**
     * Removes the current animation, if any; showQuad calls it before starting each new fade.
     */
    void cancelFade() {
        Animation a = getAnimation();
        if (a != null) {
            // The old fade's end must not hide the view that a new quad has just made visible.
            a.setAnimationListener(null);
            a.cancel();
            setAnimation(null);
        }
    }
}
