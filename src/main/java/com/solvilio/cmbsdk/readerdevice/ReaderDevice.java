package com.solvilio.cmbsdk.readerdevice;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.view.ViewGroup;

import com.solvilio.cmbsdk.DataManSystem;
import com.solvilio.cmbsdk.DmccResponse;
import camera.CameraDriverConfig;
import com.solvilio.cmbsdk.enums.ConnectionState;
import com.solvilio.cmbsdk.enums.DataManDeviceClass;
import com.solvilio.cmbsdk.enums.ReadStringEncoding;
import com.solvilio.cmbsdk.enums.ResultType;
import com.solvilio.cmbsdk.enums.Symbology;
import result.ComplexResult;
import result.ResultCollector;
import result.ResultItem;

import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.util.EnumSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Class that represents a common interface for all readers.
 * <p>
 *     Create a ReaderDevice instance using one of the factory methods in this class:
 *     <ul>
 *         <li>{@link #getBluetoothReaderDevice(Context, BluetoothDevice) getBluetoothReaderDevice}</li>
 *         <li>{@link #getMXDevice(Context) getMXDevice}</li>
 *         <li>{@link #getPhoneCameraDevice(Activity, int, int) getPhoneCameraDevice} using a supplied Activity</li>
 *         <li>{@link #getPhoneCameraDevice(Context, int, int, ViewGroup) getPhoneCameraDevice}
 *         using either an Activity or a Context object and a View container for displaying the camera preview.</li>
 *     </ul>
 * </p>
 */
public abstract class ReaderDevice implements
        DataManSystem.OnConnectedListener,
        DataManSystem.OnDisconnectedListener,
        DataManSystem.OnConnectionErrorListener,
        ResultCollector.ResultListener {
    /**
     * Set by attachSystemWithTypes. Every subclass constructor must call it before any method here
     * that uses the system.
     */
    protected DataManSystem dataManSystem;
    protected ReaderDeviceListener readerListener;
    /**
     * Pending callback for the current connect. It is cleared after the first success or error, so
     * it fires at most once per connect. Held softly, so the caller must keep its own reference.
     */
    private SoftReference<OnConnectionCompletedListener> connectionListener;
    /**
     * Replaced each time the set of result types changes.
     */
    private ResultCollector resultSubscription;
    /**
     * Created in the constructor, so it posts to the Looper of the constructing thread. Results
     * are delivered on that thread.
     */
    private Handler handler;
    /**
     * One thread shared by every ResultCollector this device creates, so results are processed one
     * at a time in arrival order.
     */
    private ExecutorService executor;
    private ReadStringEncoding readStringEncoding = ReadResultsParser.DEFAULT_ENCODING;
    private ResultParser resultParser = ResultParser.NONE;

    protected String deviceType;

    // Constructors
    /**
     * Creates an instance of the ReaderDevice object representing an MX device.
     * @param context Activity context.
     * @return Instance of ReaderDevice.
     */
    public static ReaderDevice getMXDevice(Context context) {
        return new UsbReaderDevice(context);
    }

    /**
     * Creates an instance of the ReaderDevice class representing a phone built-in camera.
     *
     * @param activity An Activity object.
     * @param cameraMode Camera mode.
     * @param previewOptions Preview options.
     * @return Instance of ReaderDevice.
     */
    public static ReaderDevice getPhoneCameraDevice(Activity activity, int cameraMode, int previewOptions) {
        return new CameraReaderDevice(activity, cameraMode, previewOptions);
    }

    /**
     * Creates an instance of the ReaderDevice class representing a phone built-in camera.
     *
     * @param context Application context or Activity object.
     * @param cameraMode Camera mode.
     * @param previewOptions Preview options.
     * @param previewContainer Parent {@link ViewGroup} for the camera preview.
     * @return Instance of ReaderDevice, or null if previewContainer is null and context is not an Activity.
     */
    public static ReaderDevice getPhoneCameraDevice(Context context, int cameraMode, int previewOptions,
                                                    ViewGroup previewContainer) {
        // Without a container the preview can only attach to an Activity, so any other context
        // yields null.
        if (previewContainer == null && !(context instanceof Activity)) {
            return null;
        }
        return new CameraReaderDevice(context, cameraMode, previewOptions, previewContainer);
    }

    /**
     * Creates an instance of the ReaderDevice class representing a phone built-in camera
     * with the provided registration key.
     *
     * @param context Application context or Activity object.
     * @param cameraMode Camera mode.
     * @param previewOptions Preview options.
     * @param previewContainer Parent {@link ViewGroup} for the camera preview.
     * @param registrationKey Registration key.
     * @return Instance of ReaderDevice, or null if previewContainer is null and context is not an Activity.
     */
    public static ReaderDevice getPhoneCameraDevice(Context context, int cameraMode, int previewOptions,
                                                    ViewGroup previewContainer, String registrationKey) {
        if (previewContainer == null && !(context instanceof Activity)) {
            return null;
        }
        return new CameraReaderDevice(context, cameraMode, previewOptions, previewContainer, registrationKey);
    }

    /**
     * Creates an instance of the ReaderDevice class representing a phone built-in camera
     * with the provided registration key and custom data.
     *
     * @param context Application context or Activity object.
     * @param cameraMode Camera mode.
     * @param previewOptions Preview options.
     * @param previewContainer Parent {@link ViewGroup} for the camera preview.
     * @param registrationKey Registration key.
     * @param customData Custom data.
     * @return Instance of ReaderDevice, or null if previewContainer is null and context is not an Activity.
     */
    public static ReaderDevice getPhoneCameraDevice(Context context, int cameraMode, int previewOptions,
                                                    ViewGroup previewContainer, String registrationKey,
                                                    String customData) {
        if (previewContainer == null && !(context instanceof Activity)) {
            return null;
        }
        return new CameraReaderDevice(context, cameraMode, previewOptions, previewContainer, registrationKey, customData);
    }

    /**
     * Creates an instance of the ReaderDevice object representing a Bluetooth reader.
     * @param context Activity context.
     * @param device Bluetooth device object.
     * @return Instance of ReaderDevice connecting to the device via Bluetooth.
     */
    public static ReaderDevice getBluetoothReaderDevice(Context context, BluetoothDevice device){
        return new BluetoothReaderDevice(context, device);
    }

    //region service

    ReaderDevice(){
        // new Handler() needs a Looper on the current thread, so devices must be built on a Looper
        // thread, such as the main thread.
        handler = new Handler();
        executor = Executors.newSingleThreadExecutor();
    }

    private void setResultTypeEnabled(ResultType resultType, boolean enabled) {
        EnumSet resultTypes = dataManSystem.getResultTypes();
        // Enabling a type that is already present changes nothing. Disabling always reapplies the
        // set, even when the type was absent.
        if (enabled) {
            if (!resultTypes.contains(resultType)) {
                resultTypes.add(resultType);
                applyResultTypes(resultTypes);
            }
        }
        else {
            resultTypes.remove(resultType);
            applyResultTypes(resultTypes);
        }
    }

    /**
     * The old collector is cleared before the system gets the new types. A fresh collector then
     * subscribes to exactly the new set.
     */
    private void applyResultTypes(EnumSet resultTypes){
        if (resultSubscription != null) {
            resultSubscription.clear();
        }
        dataManSystem.setResultTypes(resultTypes);
        resultSubscription = new ResultCollector(dataManSystem, resultTypes, executor);
        resultSubscription.setListener(this);
    }

    /**
     * Sets the container View that shows the preview from the camera.
     * @param container Parent container to add the preview to.
     */
    public void setCameraPreviewContainer(ViewGroup container) {
        dataManSystem.setCameraPreviewContainer(container);
    }

    public void loadCameraConfig() {
        dataManSystem.loadCameraConfig();
    }

    /**
     * A listener to inform the application about results and changes in the device's reading state.
     */
    public void setReaderDeviceListener(ReaderDeviceListener listener){
        readerListener = listener;
    }

    //endregion

    //region status

    /**
     * Gets the {@link Availability} of device.
     * @return New reader availability.
     */
    public abstract Availability getAvailability();

    /**
     * Starts listening to availability notifications.
     * @return TRUE if the availability listener was attached succesfully, or FALSE otherwise.
     */
    public abstract boolean startAvailabilityListening();

    /**
     * Stops listening to availability notifications.
     */
    public abstract void stopAvailabilityListening();
    //endregion

    //region result settings

    /**
     * Opts in/out to run with IMAGE result type.
     * @param enabled TRUE is image should be enabled.
     */
    public void enableImage(boolean enabled) {
        setResultTypeEnabled(ResultType.IMAGE, enabled);
    }

    /**
     * Opts in/out to run with IMAGE_GRAPHICS result type that
     * returns regions of interest, such as the decoded symbol boundaries.
     * @param enabled TRUE is image graphics is enabled.
     */
    public void enableImageGraphics(boolean enabled) {
        setResultTypeEnabled(ResultType.IMAGE_GRAPHICS, enabled);
    }

    /**
     * Sets optional parsing of structured results, including GS1, AAMVA, ISBT, and others.
     * @param parser {@link ResultParser}
     */
    public void setParser(ResultParser parser) {
        // The parser and encoding are read when each result arrives, so a change applies to the
        // next result without reconnecting.
        resultParser = parser;
    }

    /**
     * Gets parser that is set for readDevice.
     * @return current {@link ResultParser}.
     */
    public ResultParser getParser() {
        return resultParser;
    }

    /**
     * Sets current exposure compensation level of the camera sensor.
     * The supported range can be obtained by calling
     * {@link #getCameraExposureCompensationRange()}.
     * @param exposureCompensation exposure compensation value.
     */
    public void setCameraExposureCompensation(float exposureCompensation){
        dataManSystem.setCameraExposureCompensation(exposureCompensation);
    }

    /**
     * Gets exposure compensation range supported by the camera driver.
     */
    public float[] getCameraExposureCompensationRange(){
        return dataManSystem.getCameraExposureCompensationRange();
    }

    /**
     * Sets the read string result encoding.
     * @param encoding {@link ReadStringEncoding}
     */
    public void setReadStringEncoding(ReadStringEncoding encoding) {
        readStringEncoding = encoding;
    }

    /**
     * Gets the read string result encoding.
     * @return {@link ReadStringEncoding}
     */
    public ReadStringEncoding getReadStringEncoding() {
        return readStringEncoding;
    }
    //endregion

    //region basic commands

    /**
     * Gets {@link DataManDeviceClass} for current reader.
     * @return {@link DataManDeviceClass}
     */
    public DataManDeviceClass getDeviceClass(){
        return dataManSystem.getDeviceClass();
    }

    /**
     * Gets connection state {@link ConnectionState}.
     * @return Current reader connection state.
     */
    public ConnectionState getConnectionState() {
        return dataManSystem.getConnectionState();
    }

    /**
     * Opens connection to the reader.
     * <p>Calls listener when operation is completed.</p>
     */
    public void connect(OnConnectionCompletedListener listener){
        connectionListener = new SoftReference<>(listener);
        // Only a state change made synchronously by connectTransport is reported here. Later
        // changes arrive through onConnected or onConnectionError.
        ConnectionState before = getConnectionState();
        connectTransport();
        ConnectionState after = getConnectionState();
        if (after != before && readerListener != null)
            readerListener.onConnectionStateChanged(this);
    }

    /**
     * Closes connection to the reader.
     */
    public void disconnect(){
        ConnectionState before = getConnectionState();
        // The pending connect callback is dropped first, so it is never called for this
        // disconnect.
        connectionListener = null;
        dataManSystem.disconnect();
        ConnectionState after = getConnectionState();
        if (after != before && readerListener != null)
            readerListener.onConnectionStateChanged(this);
    }

    /**
     * Prompts the reader to start scanning/recognizing.
     * Sends the DMCC "TRIGGER ON" command.
     */
    public void startScanning() {
        dataManSystem.sendCommand("TRIGGER ON");
    }

    /**
     * Prompts the reader to stop scanning/recognizing.
     * Sends the DMCC "TRIGGER OFF" command.
     */
    public void stopScanning() {
        dataManSystem.sendCommand("TRIGGER OFF");
    }

    /**
     * Prompts the reader to beep.
     * Sends the DMCC "BEEP 1 1" command.
     */
    public void beep() {
        dataManSystem.sendCommand("BEEP 1 1");
    }

    /**
     * Gets the integer battery level percentage of the connected device.
     * A level value of 0 is reported when the level cannot be read from the response.
     *
     * @param listener Callback to receive the operation result with the battery level.
     */
    public void getDeviceBatteryLevel(final OnDeviceBatteryLevelListener listener){
        // The payload is parsed as a decimal integer. "85" gives 85, while "85%" or a null payload
        // gives 0, so a level of 0 needs the error argument to be read.
        dataManSystem.sendCommand("GET BATTERY.CHARGE",
                new DataManSystem.OnResponseReceivedListener() {
                    @Override
                    public void onResponseReceived(DataManSystem sender, DmccResponse response) {
                        if (listener != null){
                            int value = 0;
                            try {
                                if (response.getPayLoad() != null) {
                                    value = Integer.valueOf(response.getPayLoad());
                                }
                            } catch (Exception exception) {
                                value = 0;
                            }
                            listener.onDeviceBatteryLevelReceived(ReaderDevice.this, value, response.getError());
                        }
                    }
                });
    }

    //endregion

    //region advanced commands

    /**
     * Gets enabled/disabled status for a symbology.
     * @param symbology Symbology to check
     * @param listener Callback with true/false status or error message from reader.
     */
    public void isSymbologyEnabled(final Symbology symbology, final OnSymbologyListener listener) {
        final WeakReference<ReaderDevice> deviceRef = new WeakReference<>(this);
        StringBuilder command = new StringBuilder();
        command.append("GET ").append(symbology.getDMCC());
        dataManSystem.sendCommand(command.toString(),
                new DataManSystem.OnResponseReceivedListener() {
                    @Override
                    public void onResponseReceived(DataManSystem sender, DmccResponse response) {
                        if (listener != null){
                            // Only the exact payload "ON" counts as enabled. An error response
                            // therefore reports false together with the error.
                            boolean isEnabled = "ON".equals(response.getPayLoad());
                            listener.onSymbologyEnabled(deviceRef.get(), symbology, isEnabled, response.getError());
                        }
                    }
                });
    }

    /**
     * Enables/disables a symbology.
     * @param symbology Symbology to set enabled/disabled
     * @param enabled True if enabling is needed
     * @param listener Callback with enabled/not eabled status of symbology.
     */
    public void setSymbologyEnabled(final Symbology symbology, final boolean enabled, final OnSymbologyListener listener) {
        final WeakReference<ReaderDevice> deviceRef = new WeakReference<>(this);
        StringBuilder command = new StringBuilder();
        command.append("SET ").append(symbology.getDMCC()).append(enabled ? " ON": " OFF");
        dataManSystem.sendCommand(command.toString(),
                new DataManSystem.OnResponseReceivedListener() {
                    @Override
                    public void onResponseReceived(DataManSystem sender, DmccResponse response) {
                        if (listener != null){
                            // Reports the requested state, not a value read back from the reader.
                            listener.onSymbologyEnabled(deviceRef.get(), symbology, enabled, response.getError());
                        }
                    }
                });
    }

    /**
     * Sets Lights On/Off.
     * <p>Non-blocking. Calls listener method when an operation completes.</p>
     * @param on True if lights turned on.
     */
    public void setLightsOn(final boolean on, final OnLightsListener listener){
        final WeakReference<ReaderDevice> deviceRef = new WeakReference<>(this);
        // Built through createLightCommand so subclasses can supply their own light commands.
        dataManSystem.sendCommand(createLightCommand().setAll(on),
                new DataManSystem.OnResponseReceivedListener() {
                    @Override
                    public void onResponseReceived(DataManSystem sender, DmccResponse response) {
                        if (listener != null){
                            listener.onLightsOnCompleted(deviceRef.get(), on, response.getError());
                        }
                    }
                });
    }

    /**
     * Checks whether Lights are On.
     * <p>Non-blocking. Calls listener method when an operation completes.</p>
     */
    public void isLightsOn(final OnLightsListener listener){
        final WeakReference<ReaderDevice> deviceRef = new WeakReference<>(this);
        final LightCommand lc = createLightCommand();
        dataManSystem.sendCommand(lc.get(),
                new DataManSystem.OnResponseReceivedListener() {
                    @Override
                    public void onResponseReceived(DataManSystem sender, DmccResponse response) {
                        if (listener != null){
                            // Stays null when the reader returned an error. Boolean allows on, off
                            // and unknown.
                            Boolean isOn = null;
                            if (response.getError() == null) {
                                isOn = lc.isOn(response);
                            }
                            listener.onLightsOnCompleted(deviceRef.get(), isOn, response.getError());
                        }
                    }
                });
    }

    /**
     * Restores default configuration settings on the connected device.
     * @param listener Callback to set flag for configuration restore operation.
     */
    public void resetConfig(OnResetConfigListener listener) {
        final WeakReference<ReaderDevice> deviceRef = new WeakReference<>(this);
        dataManSystem.sendCommand("CONFIG.DEFAULT",
                new DataManSystem.OnResponseReceivedListener() {
                    @Override
                    public void onResponseReceived(DataManSystem sender, DmccResponse response) {
                        if (listener != null){
                            listener.onResetConfigCompleted(deviceRef.get(), response.getError());
                        }
                    }
                });
    }
    //endregion

    //region service
    public boolean isCameraDriverErrorShownAsToast() {
        // A static flag, so it affects every ReaderDevice, not only this one.
        return CameraDriverConfig.showErrorAsToast;
    }

    public void showCameraDriverErrorAsToast(boolean enabled) {
        CameraDriverConfig.showErrorAsToast = enabled;
    }

    /**
     * Gets the DataManSystem attached to this ReaderDevice instance.
     */
    public DataManSystem getDataManSystem(){
        return dataManSystem;
    }
    //endregion

    //region internal members

    protected abstract void connectTransport();

    protected void attachSystem(DataManSystem dataManSystem){
        // The default subscription. Bluetooth readers skip XML_CONTENT by calling
        // attachSystemWithTypes directly.
        attachSystemWithTypes(dataManSystem, EnumSet.of(ResultType.READ_XML, ResultType.XML_CONTENT));
    }

    protected void attachSystemWithTypes(DataManSystem dataManSystem, EnumSet resultTypes){
        dataManSystem.setOnConnectedListener(this);
        dataManSystem.setOnDisconnectedListener(this);
        dataManSystem.setOnConnectionErrorListener(this);
        // Must be assigned before applyResultTypes, which reads the field.
        this.dataManSystem = dataManSystem;
        applyResultTypes(resultTypes);
    }

    protected interface LightCommand {
        /**
         * Build a set lights command.
         * @param lightStates boolean array with enabled flags.
         * @return Command string
         */
        String set(boolean[] lightStates);

        /**
         * Builds a set all lights on or off command.
         * @param on TRUE to turn on FALSE to turn off.
         * @return Command string
         */
        String setAll(boolean on);

        /**
         * Builds get lights state command.
         * @return Command string
         */
        String get();

        /**
         * Returns enabled state from a respons for a get lights state command.
         * @return TRUE if the lights are on.
         */
        boolean isOn(DmccResponse response);
    }

    protected LightCommand createLightCommand(){
        return new DefaultLightCommand();
    }

    private static class DefaultLightCommand implements LightCommand{
        public DefaultLightCommand(){ }

        @Override
        public String set(boolean[] lightStates) { return null; }

        @Override
        public String setAll(boolean on) {
            // For example, setAll(true) gives "SET LIGHT.INTERNAL-ENABLE ON".
            return "SET LIGHT.INTERNAL-ENABLE " + (on ? "ON" : "OFF");
        }

        @Override
        public String get() { return "GET LIGHT.INTERNAL-ENABLE"; }

        @Override
        public boolean isOn(DmccResponse response) {
            // Only the exact payload "ON" counts as lights on.
            return "ON".equals(response.getPayLoad());
        }
    }
    //endregion


    //region Interfaces
    public interface ReaderDeviceListener {
        void onConnectionStateChanged(ReaderDevice device);
        void onReadResultReceived(ReaderDevice device, ReadResults result);
        void onAvailabilityChanged(ReaderDevice device);
    }

    public interface OnResetConfigListener {
        /**
         * Called after configuration reset (Restoring Default Configuration command) operation
         * completes.
         * @param error Error that occurs during operation.
         */
        void onResetConfigCompleted(ReaderDevice device, Throwable error);
    }

    public interface OnLightsListener {
        /**
         * Called when lights on state is received.
         * @param lightsOn True if lights are turned on.
         * @param error Error that was received if any.
         */
        void onLightsOnCompleted(ReaderDevice device, Boolean lightsOn, Throwable error);
    }

    public interface OnSymbologyListener {
        /**
         * Called when enabled state of symbology is received.
         * @param isEnabled True if symbology is enabled.
         * @param error Error that was received if any.
         */
        void onSymbologyEnabled(ReaderDevice device, Symbology symbology, Boolean isEnabled, Throwable error);
    }

    public interface OnDeviceBatteryLevelListener {
        /**
         * Called when battery level of device is received.
         * @param level Integer percentage value of battery charge.
         * @param error Error that was received if any.
         */
        void onDeviceBatteryLevelReceived(ReaderDevice device, int level, Throwable error);
    }

    /**
     * Interface to get connection progress notifications.
     */
    public interface OnConnectionCompletedListener {
        /**
         * Connection completion callback.
         * @param device Reader device that completed connection operation.
         * @param error Exception if was raised.
         */
        void onConnectionCompleted(ReaderDevice device, Throwable error);
    }
    //endregion

    public enum ResultParser {
        /**
         * toString returns the display name, not the constant name. ISBT128 prints "ISBT 128", so
         * valueOf(toString()) does not round-trip. NONE and AUTO have empty descriptions.
         */
        NONE("None", ""),
        AUTO("Automatically detect and parse", ""),
        AAMVA("AAMVA", ""),
        GS1("GS1", "Requires QR, 128, Data Matrix or Databar to be enabled"),
        HIBC("HIBC", "Requires Data Matrix to be enabled"),
        ISBT128("ISBT 128", "Requires 128 and Data matrix to be enabled, No FIN remote look-up"),
        IUID("IUID", "Requires Data Matrix to be enabled"),
        SCM("Structured Carrier Message (SCM)", "Used predominantly by UPS. Requires MaxiCode to be enabled.");

        private String name;
        private String description;

        ResultParser(String name, String description) {
            this.name = name;
            this.description = description;
        }

        @Override
        public String toString() {
            return this.name;
        }

        public String getDescription() {
            return this.description;
        }
    }

    public enum Availability {
        UNKNOWN,
        AVAILABLE,
        UNAVAILABLE
    }

    @Override
    public void onConnected(DataManSystem dms) {
        final WeakReference<ReaderDevice> deviceRef = new WeakReference<>(this);
        // Completion is reported only after the DEVICE.TYPE reply, so deviceType is set before any
        // listener hears of the connection. The reply's error is not checked, and completion is
        // always reported with a null error.
        dms.sendCommand("GET DEVICE.TYPE", new DataManSystem.OnResponseReceivedListener() {
            @Override
            public void onResponseReceived(DataManSystem dms, DmccResponse dmr) {
                deviceType = dmr.getPayLoad();
                if (connectionListener != null) {
                    OnConnectionCompletedListener listener = connectionListener.get();
                    if (listener != null) {
                        listener.onConnectionCompleted(deviceRef.get(), null);
                    }
                    // Cleared so a later error or reconnect does not call this callback a second
                    // time.
                    connectionListener = null;
                }
                if (readerListener != null) {
                    readerListener.onConnectionStateChanged(deviceRef.get());
                }
            }
        });
    }

    @Override
    public void onDisconnected(DataManSystem dms) {
        if (readerListener != null)
            readerListener.onConnectionStateChanged(this);
    }

    @Override
    public void onConnectionError(DataManSystem dms, Exception ex) {
        if (connectionListener != null) {
            OnConnectionCompletedListener listener = connectionListener.get();
            if (listener != null) {
                listener.onConnectionCompleted(this, ex);
            }
            // Cleared for the same reason as in onConnected: at most one completion per connect.
            connectionListener = null;
        }
        if (readerListener != null)
            readerListener.onConnectionStateChanged(this);
    }
    @Override
    public void onComplexResultArrived(ComplexResult result){
        ReadResults rrs = null;
        try {
            rrs = ReadResults.parse(result, resultParser, readStringEncoding, getDeviceClass());
        } catch (Exception ex) {
            // A parse failure still produces an event, an empty ReadResults with count 0 and a
            // null xml.
            rrs = new ReadResults();
        }
        if (readerListener != null) {
            final ReadResults finalRrs = rrs;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Checked again on the Handler thread, because the listener may have been
                    // cleared after the post.
                    if (readerListener != null)
                        readerListener.onReadResultReceived(ReaderDevice.this, finalRrs);
                }
            });
        }
    }

    @Override
    public void onSimpleResultDropped(ResultItem result){ }
}
