/*
 * Paints two bands 100 dp tall across the top and bottom edges, each filled by a shader the
 * overlay supplies.
 */
package com.solvilio.cmbsdk.mwoverlay;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

class ShadeView extends View
{
    public ShadeView(MWOverlay mwOverlay, Context context)
    {
        super(context);
        overlay = mwOverlay;

        this.paint = new Paint();

        paint.setColor(Color.BLACK);
        paint.setAlpha(255);
        paint.setStyle(Paint.Style.FILL);

        setDrawingCacheEnabled(true);
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        paint.setShader(overlay.topShader);
        // The height scales with density, so at density 2 each band is 200 px, and in a view under
        // 200 dp tall the bands overlap.
        canvas.drawRect(0, 0, getWidth(), 100 * overlay.density, paint);

        paint.setShader(overlay.bottomShader);
        canvas.drawRect(0, getHeight() - 100 * overlay.density, getWidth(), getHeight(), paint);
    }

    private final Paint paint;
    private final MWOverlay overlay;
}
