/*
 * Draws the scan-guide line pattern inside the rectangle MWOverlay computes and keeps it blinking
 * with an alpha animation. Each onDraw reads the static MWOverlay settings for visibility, colour,
 * alpha and width. It brings the view's visibility and animation in line with them, asks
 * BarcodeScanner for the active scan direction and stores it on the overlay. While the overlay is
 * paused it either stops the blink or draws a pause symbol in place of the lines.
 */
package com.solvilio.cmbsdk.mwoverlay;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import com.lormebex.BarcodeScanner;

class ScanGuideView extends View
{
    public ScanGuideView(MWOverlay mwOverlay, Context context)
    {
        super(context);
        this.overlay = mwOverlay;
        paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        setDrawingCacheEnabled(true);
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        // getDisplay is null before the view is attached, and rotation 0 is used then.
        int rotation = getDisplay() != null ? getDisplay().getRotation() : 0;
        RectF scanGuideRect = overlay.getScanRect(rotation, getWidth(), getHeight());

        // True when the view's visibility disagrees with the setting. Only then is the animation
        // started or cancelled, so a running blink is not restarted on every frame.
        boolean visibilityChanged = MWOverlay.isBlinkingLineVisible != (getVisibility() == View.VISIBLE);

        if (visibilityChanged) {
            if (MWOverlay.isBlinkingLineVisible) {
                setVisibility(View.VISIBLE);
                startBlinking();
            } else {
                Animation anim = getAnimation();
                if (anim != null) {
                    anim.cancel();
                    anim.reset();
                }
                setVisibility(View.INVISIBLE);
            }
        }

        if (!MWOverlay.isBlinkingLineVisible) {
            return;
        }

        paint.setColor(MWOverlay.blinkingLineColor);
        // Alpha is a 0 to 1 fraction scaled to 0 to 255, so 0.5 gives 127. The width is multiplied
        // by density, so it is given in dp.
        paint.setAlpha((int)(255 * MWOverlay.blinkingLineAlpha));
        paint.setStrokeWidth(MWOverlay.blinkingLineWidth * overlay.density);

        int direction = BarcodeScanner.MWBgetDirection();

        // Stored before the portrait swap, so the overlay holds the scanner's own flags.
        overlay.scanDirection = direction;

        // In portrait mode swap the direction flags in bit 0 and bit 1, keeping bits 2 and 3
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            // For example, direction 5 (bits 0 and 2) becomes 6: bit 1 takes old bit 0, bit 0
            // takes old bit 1 (zero), and the 4 is kept.
            int effectiveDirection = (direction >> 1) & 1;
            effectiveDirection |= (direction & 1) << 1;

            effectiveDirection |= direction & 0x0c;
            direction = effectiveDirection;
        }


        if (overlay.paused) {
            // Only the blink stops here, and the lines are still drawn below.
            if (overlay.pauseMode == MWOverlay.PauseMode.PM_STOP_BLINKING) {
                Animation anim = getAnimation();
                if (anim != null) {
                    anim.cancel();
                    anim.reset();
                }
            } else if (overlay.pauseMode == MWOverlay.PauseMode.PM_PAUSE) {
                // Pause symbol: two bars minSize tall and minSize/3 wide with a minSize/3 gap,
                // centred in the guide rectangle. In a 1000x600 view minSize is 60, so each bar
                // and the gap are 20 px wide.
                float minSize = Math.min(getHeight(), getWidth()) / 10f;
                canvas.drawRect(scanGuideRect.left + scanGuideRect.width() / 2 - minSize / 2, scanGuideRect.top + scanGuideRect.height() / 2 - minSize / 2, scanGuideRect.left + scanGuideRect.width() / 2 - minSize / 2 + minSize / 3, scanGuideRect.top + scanGuideRect.height() / 2 - minSize / 2 + minSize, paint);
                canvas.drawRect(scanGuideRect.left + scanGuideRect.width() / 2 + minSize / 6, scanGuideRect.top + scanGuideRect.height() / 2 - minSize / 2, scanGuideRect.left + scanGuideRect.width() / 2 + minSize / 6 + minSize / 3, scanGuideRect.top + scanGuideRect.height() / 2 - minSize / 2 + minSize, paint);
                return;
            }
        }

        // Bit 0 draws the horizontal centre line and bit 1 the vertical one. Bit 2 draws both plus
        // the two diagonals below, and bit 3 draws nothing here.
        if ((direction & 0x01) > 0 || (direction & 0x04) > 0) {
            canvas.drawLine(scanGuideRect.left, scanGuideRect.top + scanGuideRect.height() / 2, scanGuideRect.right, scanGuideRect.top + scanGuideRect.height() / 2, paint);
        }

        if ((direction & 0x02) > 0 || (direction & 0x04) > 0) {
            canvas.drawLine(scanGuideRect.left + scanGuideRect.width() / 2, scanGuideRect.top, scanGuideRect.left + scanGuideRect.width() / 2, scanGuideRect.bottom - 1, paint);
        }

        if ((direction & 0x04) > 0) {

            // The diagonals are inset by 2 px at each end.
            canvas.drawLine(scanGuideRect.left + 2, scanGuideRect.top + 2, scanGuideRect.right - 2, scanGuideRect.bottom - 2, paint);
            canvas.drawLine(scanGuideRect.right - 2, scanGuideRect.top + 2, scanGuideRect.left + 2, scanGuideRect.bottom - 2, paint);
        }
    }


    /**
     * Fades from opaque to transparent and back without end, and each fade lasts blinkingSpeed
     * seconds, so 0.5 gives 500 ms out and 500 ms in. The speed in use is recorded on the overlay
     * as activeBlinkingSpeed.
     */
    public void startBlinking() {
        Animation anim = new AlphaAnimation(1.0f, 0.0f);

        anim.setRepeatMode(Animation.REVERSE);
        anim.setRepeatCount(Animation.INFINITE);
        anim.setDuration((long) (MWOverlay.blinkingSpeed * 1000));
        startAnimation(anim);

        overlay.activeBlinkingSpeed = MWOverlay.blinkingSpeed;

    }

    private Paint paint;
    private MWOverlay overlay;

}
