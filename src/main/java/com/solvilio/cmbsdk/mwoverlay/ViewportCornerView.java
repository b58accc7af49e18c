/*
 * Draws short L-shaped marks at the four corners of its own bounds, using the viewport line
 * colour, alpha and width from MWOverlay; nothing is drawn in the OM_LEGACY mode. The marks follow
 * whatever bounds the view is laid out with.
 */
package com.solvilio.cmbsdk.mwoverlay;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

class ViewportCornerView extends View {
    private final Paint linePaint;
    private final MWOverlay overlay;

    public ViewportCornerView(MWOverlay mwOverlay, Context context) {
        super(context);
        overlay = mwOverlay;

        linePaint = new Paint();
        linePaint.setStyle(Paint.Style.STROKE);

        setDrawingCacheEnabled(true);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (MWOverlay.overlayMode == MWOverlay.OverlayMode.OM_LEGACY) {
            return; //no corner drawing in the legacy mode, skip it
        }
        linePaint.setColor(MWOverlay.viewportLineColor);
        linePaint.setAlpha((int) (MWOverlay.viewportLineAlpha * 255));
        linePaint.setStrokeWidth(MWOverlay.viewportLineWidth * overlay.density);
        // Each arm is 10 dp long, e.g. 20 pixels at density 2.
        float cornerLength = 10 * overlay.density;

        //left-top corner
        canvas.drawLine(0, 0, cornerLength, 0, linePaint);
        canvas.drawLine(0, 0, 0, cornerLength, linePaint);

        //right-top corner
        canvas.drawLine(getWidth(), 0, getWidth() - cornerLength, 0, linePaint);
        canvas.drawLine(getWidth(), 0, getWidth(), cornerLength, linePaint);

        //left-bottom corner
        canvas.drawLine(0, getHeight(), 0, getHeight() - cornerLength, linePaint);
        canvas.drawLine(0, getHeight(), cornerLength, getHeight(), linePaint);

        //right-bottom corner
        canvas.drawLine(getWidth(), getHeight(), getWidth(), getHeight() - cornerLength, linePaint);
        canvas.drawLine(getWidth(), getHeight(), getWidth() - cornerLength, getHeight(), linePaint);
    }
}
