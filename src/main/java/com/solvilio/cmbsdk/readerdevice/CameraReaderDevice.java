/*
 * Presents the phone camera as a ReaderDevice. Each constructor hands its arguments unchanged to
 * the matching DataManSystem.createDataManSystemOverCamera factory and attaches the session it
 * returns. The Activity form takes no preview container, and the longer forms add a registration
 * key and then custom data. Availability is fixed, so availability listening does nothing, and
 * connecting goes straight to the session.
 */
package com.solvilio.cmbsdk.readerdevice;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;

import com.solvilio.cmbsdk.DataManSystem;

/**
 * Class to work with the phone's built-in camera as a reader.
 */
public class CameraReaderDevice extends ReaderDevice {

    /**
     * Package-private, so devices of this kind are built from within this package.
     */
    CameraReaderDevice(Activity activity, int cameraMode, int previewOptions) {
        super();
        attachSystem(DataManSystem.createDataManSystemOverCamera(activity, cameraMode, previewOptions));
    }

    CameraReaderDevice(Context context, int cameraMode, int previewOptions, ViewGroup previewContainer) {
        super();
        attachSystem(DataManSystem.createDataManSystemOverCamera(context, cameraMode, previewOptions, previewContainer));
    }

    CameraReaderDevice(Context context, int cameraMode, int previewOptions, ViewGroup previewContainer,
                       String registrationKey) {
        super();
        attachSystem(DataManSystem.createDataManSystemOverCamera(context, cameraMode, previewOptions, previewContainer,
                registrationKey));
    }

    CameraReaderDevice(Context context, int cameraMode, int previewOptions, ViewGroup previewContainer,
                       String registrationKey, String customData) {
        super();
        attachSystem(DataManSystem.createDataManSystemOverCamera(context, cameraMode, previewOptions, previewContainer,
                registrationKey, customData));
    }

    /**
     * The built-in camera is always present.
     * @return {@link Availability#AVAILABLE}.
     */
    @Override
    public Availability getAvailability() {
        return Availability.AVAILABLE;
    }

    /**
     * The availability of the built-in camera never changes, so there is nothing to listen to.
     * @return TRUE.
     */
    @Override
    public boolean startAvailabilityListening() {
        return true;
    }

    @Override
    public void stopAvailabilityListening() {
    }

    @Override
    protected void connectTransport() {
        // The camera has no separate transport, so connecting only asks the session to connect.
        dataManSystem.connect();
    }
}
