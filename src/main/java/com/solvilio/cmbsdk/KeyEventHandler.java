package com.solvilio.cmbsdk;

import android.view.KeyEvent;
import android.view.View;

class KeyEventHandler implements View.OnKeyListener {

    final KeyListenerAttacher attacher;

    KeyEventHandler(KeyListenerAttacher attacher) {
        this.attacher = attacher;
    }

    /**
     * Both down and up events of the volume keys are consumed so the system volume does not
     * change. Only ACTION_UP acts, once per press.
     */
    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Intercept both volume down and volume up.

        if (event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_DOWN || event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_UP) {

            if (event.getAction() == KeyEvent.ACTION_UP) {
                // Inactive, the key starts a scan as TRIGGER ON does; active, it ends the scan.
                if (!attacher.connector.triggerOn) {
                    attacher.connector.startDecoding(false);
                }
                else {
                    attacher.connector.completeDecode();
                }
            }
            return true;
        }
        return false;
    }
}
