package com.solvilio.cmbsdk;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.view.ViewGroup;

import java.net.InetAddress;

/**
 * Simple static factory class to produce different instances of DataManSystem based on the
 * connection type, connection details and message callback provided.
 */
abstract class DataManSystemFactory {

    /**
     * DataManSystem factory method to create an instance suitable for connecting to a
     * DataMan device over a TCP/IP socket.
     *
     * @param targetAddress the address of the DataMan device.
     * @return The DataManSystem instance.
     */
    static DataManSystem createWithAddress(InetAddress targetAddress) {
        // The connector chooses the port here; use createWithPort to choose it explicitly.
        EthernetConnector connector = new EthernetConnector(targetAddress);
        return new DataManSystem(connector);
    }

    /**
     * DataManSystem factory method to create an instance suitable for connecting to a
     * DataMan device over a TCP/IP socket and receiving messages in the {@link Handler}'s
     * thread (handler.post()).
     *
     * @param targetAddress the address of the DataMan device.
     * @param handler       the {@link Handler} instance used for receiving messages/notifications
     *                      in the registered thread.
     * @return The DataManSystem instance.
     */
    static DataManSystem createWithAddressHandler(InetAddress targetAddress, Handler handler) {
        // Identical to createWithAddress except that the handler is passed on to the
        // DataManSystem.
        EthernetConnector connector = new EthernetConnector(targetAddress);
        return new DataManSystem(connector, handler);
    }

    /**
     * DataManSystem factory method to create an instance suitable for connecting to a
     * DataMan device over a TCP/IP socket.
     *
     * @param targetAddress the address of the DataMan device.
     * @param targetPort    the port to use to communicate with the DataMan device.
     * @return The DataManSystem instance.
     */
    static DataManSystem createWithPort(InetAddress targetAddress, int targetPort) {
        EthernetConnector connector = new EthernetConnector(targetAddress, targetPort);
        return new DataManSystem(connector);
    }

    /**
     * DataManSystem factory method to create an instance suitable for connecting to a
     * DataMan device over a TCP/IP socket and receiving messages in the {@link Handler}'s
     * thread (handler.post()).
     *
     * @param targetAddress the address of the DataMan device.
     * @param targetPort    the port to use to communicate with the DataMan device.
     * @param handler       the {@link Handler} instance used for receiving messages/notifications
     *                      in the registered thread.
     * @return The DataManSystem instance.
     */
    static DataManSystem createWithPortHandler(InetAddress targetAddress, int targetPort, Handler handler) {
        EthernetConnector connector = new EthernetConnector(targetAddress, targetPort);
        return new DataManSystem(connector, handler);
    }

    /**
     * DataManSystem factory method to create an instance suitable for connecting to a
     * DataMan device over a Bluetooth device.
     *
     * @param bluetoothDevice the Bluetooth device for the DataMan device.
     * @return The DataManSystem instance.
     */
    static DataManSystem createBluetooth(BluetoothDevice bluetoothDevice) {
        BluetoothConnector connector = new BluetoothConnector(bluetoothDevice);
        return new DataManSystem(connector);
    }

    /**
     * DataManSystem factory method to create an instance that connects through an
     * {@link MXConnectServiceConnector}.
     *
     * @param context the {@link Context} used by the connector
     * @return The DataManSystem instance.
     */
    static DataManSystem createFromContext(Context context) {
        // Passes a null handler, which leaves the handler choice to DataManSystem.
        return DataManSystemFactory.createFromContextHandler(context, null);
    }

    /**
     * DataManSystem factory method to create an instance that connects through an
     * {@link MXConnectServiceConnector}.
     *
     * @param context the {@link Context} used by the connector
     * @param handler The handler for callback's
     * @return The DataManSystem instance.
     */
    static DataManSystem createFromContextHandler(Context context, Handler handler) {
        // Unlike the other factory methods, the Context is also given to the DataManSystem itself
        // and not only to the connector.
        MXConnectServiceConnector connector = new MXConnectServiceConnector(context, false);
        return new DataManSystem(context, connector, handler);
    }

    /**
     * DataManSystem factory method to create an instance suitable for connecting to a
     * DataMan device running inside a mobile device using preview mode.
     *
     * @param context        {@link Context} object for the connector for accessing the Android
     *                       camera API.
     * @param cameraMode     the camera mode of the connector.
     * @param previewOptions the preview options of the connector.
     * @return The DataManSystem instance.
     */
    static DataManSystem createCameraConnector(Context context, int cameraMode, int previewOptions) {
        // No preview container, license key or custom data is set on the connector here.
        CameraConnector connector = new CameraConnector(context, cameraMode, previewOptions);
        return new DataManSystem(connector);
    }

    /**
     * DataManSystem factory method to create an instance suitable for connecting to a
     * DataMan device running inside a mobile device using preview mode.
     *
     * @param context             activity {@link Context}.
     * @param cameraMode          the camera mode of the connector.
     * @param previewOptions      the preview options of the connector.
     * @param previewContainer    a View where the camera preview is drawn.
     * @return The DataManSystem instance.
     */
    static DataManSystem createCameraPreview(
            Context context,
            int cameraMode,
            int previewOptions,
            ViewGroup previewContainer) {
        // The null key and null custom data mean neither optional setter is called in
        // createCameraWithData.
        return DataManSystemFactory.createCameraWithData(
                context,
                cameraMode,
                previewOptions,
                previewContainer,
                null,
                null);
    }

    /**
     * DataManSystem factory method to create an instance suitable for connecting to a
     * DataMan device running inside a mobile device using preview mode.
     *
     * @param context             {@link Context} object for the connector for accessing the Android
     *                            camera API.
     * @param cameraMode          the camera mode of the connector.
     * @param previewOptions      the preview options of the connector.
     * @param previewContainer    a View where the camera preview is drawn.
     * @param registrationKey     the registration key passed to the connector, ignored if {@code null}.
     * @return The DataManSystem instance.
     */
    static DataManSystem createCameraRegistered(
            Context context,
            int cameraMode,
            int previewOptions,
            ViewGroup previewContainer,
            String registrationKey) {
        // Only the registration key is forwarded; custom data stays unset.
        return DataManSystemFactory.createCameraWithData(
                context,
                cameraMode,
                previewOptions,
                previewContainer,
                registrationKey,
                null);
    }

    /**
     * Shared builder for the camera variants. The preview container is always set, even when it is
     * null. The key and the custom data are optional, and a null value skips the setter so the
     * connector keeps its own default.
     */
    static DataManSystem createCameraWithData(
            Context context,
            int cameraMode,
            int previewOptions,
            ViewGroup previewContainer,
            String registrationKey,
            String customData) {
        CameraConnector connector = new CameraConnector(context, cameraMode, previewOptions);
        // Everything is configured on the connector before the DataManSystem is created around it.
        connector.setPreviewContainer(previewContainer);
        if (customData != null) {
            connector.setCustomData(customData);
        }
        if (registrationKey != null) {
            connector.setLicenseKey(registrationKey);
        }
        return new DataManSystem(connector);
    }
}
