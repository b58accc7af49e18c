/*
 * Draws the scanner's target marks and a dimmed viewport over the camera preview. onDraw asks
 * BarcodeScanner for the target rectangle as percentages of the frame and records the raw values
 * on the shared MWOverlay. It then turns them for the display rotation, converts them to view
 * pixels and draws either corner brackets or a crosshair. Unless the overlay mode is OM_CMB, it
 * then gets the viewport rectangle from MWOverlay, shades the area around it and outlines it, or
 * hides the view when the viewport is switched off. Colours, alphas and widths come from static
 * MWOverlay settings, with widths scaled by the overlay's density.
 */
package com.solvilio.cmbsdk.mwoverlay;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.Surface;
import android.view.View;

import com.lormebex.BarcodeScanner;

class TargetOverlayView extends View {
    private final Paint strokePaint;
    private final Paint fillPaint;
    private final MWOverlay overlay;

    public TargetOverlayView(MWOverlay mwOverlay, Context context) {
        super(context);

        overlay = mwOverlay;
        fillPaint = new Paint();
        fillPaint.setShader(null);
        strokePaint = new Paint();
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setShader(null);

        setDrawingCacheEnabled(true);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (MWOverlay.isTargetRectVisible) {
            RectF targetRect = BarcodeScanner.MWBgetTargetRect();
            // The values are stored before the rotation below changes them, so the overlay keeps
            // left, top, width and height as returned.
            overlay.targetRectLeft = targetRect.left;
            overlay.targetRectTop = targetRect.top;
            overlay.targetRectWidth = targetRect.right;
            overlay.targetRectHeight = targetRect.bottom;

            // A zero or negative size means there is no target, so nothing is drawn for it.
            if (targetRect.right > 0 && targetRect.bottom > 0) {
                boolean isSquare = true;
                // A size that rounds to 1 by 1 switches from corner brackets to a crosshair.
                if (Math.round(targetRect.right) == 1 && Math.round(targetRect.bottom) == 1) {
                    isSquare = false;
                }

                int rotation = (getDisplay() != null) ? getDisplay().getRotation() : 0; // getDisplay() may return null

                // At ROTATION_0 the axes are swapped: left 10, top 20, width 30, height 40 becomes
                // left 100 - 20 - 40 = 40, top 10, width 40, height 30; ROTATION_90 leaves the
                // values unchanged.
                if (rotation == Surface.ROTATION_0) {
                    float temp = targetRect.left;
                    targetRect.left = 100 - targetRect.top - targetRect.bottom;
                    targetRect.top = temp;
                    temp = targetRect.right;
                    targetRect.right = targetRect.bottom;
                    targetRect.bottom = temp;
                } else if (rotation == Surface.ROTATION_180) {
                    float temp = targetRect.left;
                    targetRect.left = targetRect.top;
                    targetRect.top = 100 - temp - targetRect.right;

                    temp = targetRect.right;
                    targetRect.right = targetRect.bottom;
                    targetRect.bottom = temp;
                } else if (rotation == Surface.ROTATION_270) {
                    // At ROTATION_270 the rectangle is mirrored on both axes without swapping
                    // them.
                    targetRect.left = 100 - targetRect.left - targetRect.right;
                    targetRect.top = 100 - targetRect.top - targetRect.bottom;
                }

                // right and bottom hold the size of the rectangle in percent
                float scaledWidth = targetRect.right * getWidth() / 100;
                float scaledHeight = targetRect.bottom * getHeight() / 100;

                // In a 1000 by 2000 view, left 40 and top 10 become 400 and 200 pixels, and with
                // width 40 and height 30 the right and bottom edges both land at 800.
                targetRect.left = targetRect.left * getWidth() / 100;
                targetRect.top = targetRect.top * getHeight() / 100;
                targetRect.right = scaledWidth + targetRect.left;
                targetRect.bottom = scaledHeight + targetRect.top;

                // The sizes were already positive in percent, so this only fails when the view
                // itself has zero width or height.
                if (scaledWidth > 0 && scaledHeight > 0) {
                    strokePaint.setColor(MWOverlay.targetRectLineColor);
                    // Alpha settings are fractions of 255, e.g. 0.5 gives 127.
                    strokePaint.setAlpha((int) (MWOverlay.targetRectLineAlpha * 255));
                    strokePaint.setStrokeWidth(MWOverlay.targetRectLineWidth * overlay.density);
                    float w = targetRect.right - targetRect.left;
                    float h = targetRect.bottom - targetRect.top;
                    // Brackets are the full left and right edges with top and bottom ticks a third
                    // of the width long; the crosshair runs through the centre across the whole
                    // rectangle.
                    if (isSquare) {
                        canvas.drawLine(targetRect.left, targetRect.top, targetRect.left + w / 3, targetRect.top, strokePaint);
                        canvas.drawLine(targetRect.left, targetRect.top, targetRect.left, targetRect.bottom, strokePaint);
                        canvas.drawLine(targetRect.left, targetRect.bottom, targetRect.left + w / 3, targetRect.bottom, strokePaint);
                        canvas.drawLine(targetRect.right - w / 3, targetRect.top, targetRect.right, targetRect.top, strokePaint);
                        canvas.drawLine(targetRect.right, targetRect.top, targetRect.right, targetRect.bottom, strokePaint);
                        canvas.drawLine(targetRect.right - w / 3, targetRect.bottom, targetRect.right, targetRect.bottom, strokePaint);
                    } else {
                        canvas.drawLine(targetRect.left, targetRect.top + h / 2, targetRect.right, targetRect.top + h / 2, strokePaint);
                        canvas.drawLine(targetRect.left + w / 2, targetRect.top, targetRect.left + w / 2, targetRect.bottom, strokePaint);
                    }
                }
            }
        }

        if (MWOverlay.overlayMode == MWOverlay.OverlayMode.OM_CMB) {
            return; //no viewport or corner drawing in the CMB mode, skip it
        }

        if (MWOverlay.isViewportVisible) {
            int rotation = (getDisplay() != null) ? getDisplay().getRotation() : 0; // getDisplay() may return null
            // The viewport rectangle is used directly as view pixels for the current rotation;
            // with no display, rotation 0 is assumed.
            RectF viewRect = overlay.getViewportRect(rotation, getWidth(), getHeight());
            setVisibility(View.VISIBLE);

            fillPaint.setColor(Color.BLACK);
            fillPaint.setAlpha((int) (MWOverlay.viewportAlpha * 255));
            fillPaint.setStyle(Paint.Style.FILL);

            //Fill out of the viewport with black
            canvas.drawRect(0, 0, getWidth(), viewRect.top, fillPaint);
            // The side and bottom bands start one pixel past the viewport's right and bottom
            // edges.
            canvas.drawRect(0, viewRect.top, viewRect.left, viewRect.bottom + 1, fillPaint);
            canvas.drawRect(viewRect.right + 1, viewRect.top, getWidth(), viewRect.bottom + 1, fillPaint);
            canvas.drawRect(0, viewRect.bottom + 1, getWidth(), getHeight(), fillPaint);

            //obtain viewport line color and transparency
            fillPaint.setColor(MWOverlay.viewportLineColor);
            fillPaint.setAlpha((int) (MWOverlay.viewportLineAlpha * 255));
            fillPaint.setStyle(Paint.Style.STROKE);

            //draw a line around the viewport area
            fillPaint.setStrokeWidth(MWOverlay.viewportLineWidth * overlay.density);
            // This leaves fillPaint in stroke style, which is why the shading step resets it to
            // fill on each draw.
            canvas.drawRect(viewRect.left, viewRect.top, viewRect.right, viewRect.bottom, fillPaint);
        } else {
            // Hiding the view also hides the target marks drawn above.
            setVisibility(View.INVISIBLE);
        }
    }
}
