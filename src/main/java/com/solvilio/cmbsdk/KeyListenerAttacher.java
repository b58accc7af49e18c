/*
 * Creates the connector's KeyEventHandler and attaches it to the activity's content view. It gives
 * that view focus so hardware key presses reach it, and records success in keyListenerSet.
 */
package com.solvilio.cmbsdk;

import android.app.Activity;
import android.view.ViewGroup;

class KeyListenerAttacher implements Runnable {

    final CameraConnector connector;

    KeyListenerAttacher(CameraConnector connector) {
        this.connector = connector;
    }

    @Override
    public void run() {
        this.connector.keyListener = new KeyEventHandler(this);
        // Attach the key listener to the activity's content view
        if (this.connector.context instanceof Activity) {
            try {
                this.connector.keyTarget = (ViewGroup) ((Activity) this.connector.context).findViewById(android.R.id.content);
            } catch (Exception ignore) {
                // Fallback: looks the content view up through the window's decor view if the
                // direct lookup throws.
                this.connector.keyTarget = (ViewGroup) ((Activity) this.connector.context).getWindow().getDecorView().findViewById(android.R.id.content);
            }
        }
        if (this.connector.keyTarget != null) {
            this.connector.keyTarget.setOnKeyListener(this.connector.keyListener);
            this.connector.keyTarget.setFocusableInTouchMode(true);
            this.connector.keyTarget.requestFocus();
            // Stays unset when no keyTarget is available, for example when the context is not an
            // Activity.
            this.connector.keyListenerSet = true;
        }

    }
}
