/*
 * Forwards a click on the preview's close button to the connector's completeDecode, reached
 * through the owning DialogShowListener.
 */
package com.solvilio.cmbsdk;

import android.view.View;

class ButtonClickListener implements View.OnClickListener {

    final DialogShowListener listener;

    ButtonClickListener(DialogShowListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        listener.connector.completeDecode();
    }
}
