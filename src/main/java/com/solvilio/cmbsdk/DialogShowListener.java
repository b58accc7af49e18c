/*
 * Runs when the scanning dialog appears and wires the connector's camera preview into it. It
 * places the preview in the connector's container, adds the trigger overlay when needed, updates
 * the preview resolution for the container's display and resumes the camera. It then moves key
 * handling to the container if a key listener was attached, starts the progress indicator outside
 * continuous mode, and hooks the preview's close button to a ButtonClickListener.
 */
package com.solvilio.cmbsdk;

import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;

class DialogShowListener implements DialogInterface.OnShowListener {

    final CameraConnector connector;

    DialogShowListener(CameraConnector connector) {
        this.connector = connector;
    }

    @Override
    public void onShow(DialogInterface dialog) {
        if (this.connector.preview != null)
            this.connector.preview.setPreviewContainer((ViewGroup) this.connector.container);
        // The overlay is used in continuous mode or with keepPreviewOpen. The trigger button shows
        // only in continuous mode.
        if (this.connector.preview != null && (this.connector.continuousMode || this.connector.keepPreviewOpen)) {
            this.connector.preview.setOverlayLayout(this.connector.triggerLayout);
            if (this.connector.triggerButton != null)
                this.connector.triggerButton.setVisibility(this.connector.continuousMode ? View.VISIBLE : View.GONE);
        }
        this.connector.updatePreviewResolution(this.connector.container.getDisplay());
        if (this.connector.preview != null)
            this.connector.preview.resumeCamera();
        // When a key listener was attached, move it and the focus to the dialog's container
        if (this.connector.keyTarget != null) {
            this.connector.container.setOnKeyListener(this.connector.keyListener);
            this.connector.container.setFocusableInTouchMode(true);
            this.connector.container.requestFocus();
        }
        // decodeTimeoutMs sets the span of the progress indicator, which is shown for single
        // scans.
        if (!this.connector.continuousMode && this.connector.preview != null)
            this.connector.preview.showProgress(this.connector.decodeTimeoutMs);
        if (this.connector.preview != null && this.connector.preview.closeButton != null)
            this.connector.preview.closeButton.setOnClickListener(new ButtonClickListener(this));
    }
}
