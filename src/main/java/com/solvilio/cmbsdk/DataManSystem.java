package com.solvilio.cmbsdk;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.ViewGroup;

import com.solvilio.cmbsdk.enums.ConnectionState;
import com.solvilio.cmbsdk.enums.DataManDeviceClass;
import com.solvilio.cmbsdk.enums.ImageFormat;
import com.solvilio.cmbsdk.enums.ImageQuality;
import com.solvilio.cmbsdk.enums.ImageSize;
import com.solvilio.cmbsdk.enums.ResultType;
import com.solvilio.cmbsdk.enums.SystemConnectorMessageType;
import com.solvilio.cmbsdk.enums.SystemConnectorState;
import com.solvilio.cmbsdk.enums.TransferDirection;
import com.solvilio.cmbsdk.exceptions.DataManException;
import com.solvilio.cmbsdk.exceptions.IncorrectChecksumException;
import com.solvilio.cmbsdk.exceptions.InvalidCommandException;
import com.solvilio.cmbsdk.exceptions.InvalidParameterException;
import com.solvilio.cmbsdk.exceptions.OperationCanceledException;
import com.solvilio.cmbsdk.exceptions.ParameterRejectedException;
import com.solvilio.cmbsdk.exceptions.SystemOfflineException;
import com.solvilio.cmbsdk.exceptions.UnknownErrorException;
import com.solvilio.cmbsdk.interfaces.Logger;

import reader.codec.ResponseDecoder;

import java.io.IOException;
import java.io.StringReader;
import java.net.InetAddress;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/** Root class of the DataMan communication package.
 *  Represents connection to a single reader.
 */
public class DataManSystem implements AbstractSystemConnector.CommandListener {

    private static final AtomicInteger commandIdCounter = new AtomicInteger(0);

    public static final int DEFAULT_DMCC_TIMEOUT = 5000;
    public static final int WRITE_CHUNK_SIZE = 4096;

    private Context appContext;

    protected final Object lock = new Object();
    private DataManDeviceClass deviceClass;
    private DmccParser parser;
    private ScheduledExecutorService writeExecutor;
    private ScheduledExecutorService timerExecutor;
    private ScheduledFuture heartbeatFuture;
    private ScheduledFuture batteryReportFuture;
    private boolean liveImageEnabled;
    private boolean heartbeatEnabled;
    private int heartbeatInterval;
    private int timeout;
    /**
     * -1 means no disconnect command is outstanding.
     */
    private int disconnectCommandId = -1;
    private boolean expectReadStringAsResponse;
    private String extraHeaderData;
    private boolean flushBufferEnabled = true;
    private boolean batteryReportEnabled;
    /**
     * Volatile because connect and disconnect workers, the connector handler and callers read it
     * on different threads.
     */
    private volatile ConnectionState connectionState = ConnectionState.Disconnected;
    private EnumSet<ResultType> resultTypes;
    private Charset charset = StandardCharsets.US_ASCII;
    private final AbstractSystemConnector connector;
    private final boolean handleConnectorDisconnect;
    private final Map<Integer, CommandInfo> pendingCommands = Collections.synchronizedMap(new HashMap<>());
    private final List<String> batchCommands = Collections.synchronizedList(new ArrayList<>());
    private final EventDispatcher listenerDispatcher;
    private final Handler handler;

    private boolean responseAcknowledge = true;

    private Handler batteryHandler;
    private final Runnable batteryRunnable = new Runnable() {
        @Override
        public void run() {
            pollBatteryCharge();
        }
    };

    DataManSystem(AbstractSystemConnector connector) {
        this(null, connector, null);
    }

    DataManSystem(AbstractSystemConnector connector, Handler handler) {
        this(null, connector, handler);
    }

    DataManSystem(Context context, AbstractSystemConnector connector, Handler handler) {
        this(context, connector, true, handler, null);
    }

    /**
     * The connector's handler is installed first. It is built without an explicit looper, so the
     * constructing thread must have one.
     */
    DataManSystem(Context context, AbstractSystemConnector connector, boolean handleConnectorDisconnect, Handler handler, Handler.Callback handlerCallback) {
        ConnectorMessageHandler connectorHandler = new ConnectorMessageHandler(handlerCallback);
        connector.setConnectionHandler(new AndroidSystemConnectorMessageHandler(new Handler(connectorHandler)));
        if(context!=null)
            appContext = context.getApplicationContext();
        this.connector = connector;
        this.handleConnectorDisconnect = handleConnectorDisconnect;
        // Without a handler, events are dispatched on the main looper.
        this.handler = handler != null ? handler : new Handler(Looper.getMainLooper());
        this.listenerDispatcher = new EventDispatcher(this.handler);
        this.timeout = DEFAULT_DMCC_TIMEOUT;
        this.heartbeatInterval = 2000;

        // Only MX connectors get battery reporting and a battery handler. For a connector that is
        // none of the listed types, deviceClass stays null.
        boolean isMX = (connector instanceof MXConnectServiceConnector);
        if(isMX) {
            this.batteryHandler = new Handler();
            this.batteryReportEnabled = true;
        }

        if(!isMX) {
            if (connector instanceof CameraConnector) {
                deviceClass = DataManDeviceClass.PhoneCamera;
                // Phone camera commands are submitted without response acknowledgement.
                responseAcknowledge = false;
            } else if (connector instanceof EthernetConnector) {
                deviceClass = DataManDeviceClass.Network;
            } else if (connector instanceof BluetoothConnector) {
                deviceClass = DataManDeviceClass.Bluetooth;
            }
        } else {
            deviceClass = DataManDeviceClass.MX;
        }
    }

    /** Creates a new instance of the DataManSystem class for communication through Ethernet.
     * @param address instance of InetAddress(IP address) that represents the reader being connected to.
     * @return an instance of Ethernet DataManSystem.
     */
    @Deprecated
    public static DataManSystem createDataManSystemOverEthernet(InetAddress address) {
        return DataManSystemFactory.createWithAddress(address);
    }

    /** Creates a new instance of the DataManSystem class for communication through Ethernet.
     * @param address instance of InetAddress(IP address) that represents the reader being connected to.
     * @param handler handler to be used to dispatch events.
     * @return an instance of Ethernet DataManSystem.
     */
    @Deprecated
    public static DataManSystem createDataManSystemOverEthernet(InetAddress address, Handler handler) {
        return DataManSystemFactory.createWithAddressHandler(address, handler);
    }

    /** Creates a new instance of the DataManSystem class for communication through Ethernet.
     * @param address instance of InetAddress(IP address) that represents the reader being connected to.
     * @param port port to use for connection.
     * @return an instance of Ethernet DataManSystem.
     */
    @Deprecated
    public static DataManSystem createDataManSystemOverEthernet(InetAddress address, int port) {
        return DataManSystemFactory.createWithPort(address, port);
    }

    /** Creates a new instance of the DataManSystem class for communication through Ethernet.
     * @param address instance of InetAddress(IP address) that represents the reader being connected to.
     * @param port port to use for connection.
     * @param handler handler to be used to dispatch events.
     * @return an instance of Ethernet DataManSystem.
     */
    @Deprecated
    public static DataManSystem createDataManSystemOverEthernet(InetAddress address, int port, Handler handler) {
        return DataManSystemFactory.createWithPortHandler(address, port, handler);
    }

    /** Creates a new instance of the DataManSystem class for communication through Bluetooth.
     * @param device BluetoothDevice to use for connection.
     * @return an instance of Bluetooth DataManSystem.
     */
    @Deprecated
    public static DataManSystem createDataManSystemOverBluetooth(BluetoothDevice device) {
        return DataManSystemFactory.createBluetooth(device);
    }

    /** Creates a new instance of the DataManSystem class for communication with an MX device.
     * @param context context of application.
     * @return an instance of MX DataManSystem.
     */
    @Deprecated
    public static DataManSystem createDataManSystemForMXDevice(Context context){
        return DataManSystemFactory.createFromContext(context);
    }

    /** Creates a new instance of the DataManSystem class for communication with an MX device.
     * @param context context of application.
     * @param handler handler to be used to dispatch events.
     * @return an instance of MX DataManSystem.
     */
    @Deprecated
    public static DataManSystem createDataManSystemForMXDevice(Context context, Handler handler){
        return DataManSystemFactory.createFromContextHandler(context, handler);
    }

    /** Creates a new instance of the DataManSystem class for communication with a phone camera.
     * @param activity calling activity to handle camera preview.
     * @param cameraMode camera mode to use.
     * @param previewOptions preview options to use.
     * @return an instance of the phone camera reader DataManSystem.
     */
    @Deprecated
    public static DataManSystem createDataManSystemOverCamera(Activity activity, int cameraMode, int previewOptions) {
        return DataManSystemFactory.createCameraConnector(activity, cameraMode, previewOptions);
    }

    /** Creates a new instance of the DataManSystem class for communication with a phone camera.
     * @param context context to use for emulator.
     * @param cameraMode camera mode to use.
     * @param previewOptions preview options to use.
     * @param previewContainer view group to use for preview.
     * @return an instance of the phone camera reader DataManSystem, or null if there is neither a preview container nor an activity.
     */
    @Deprecated
    public static DataManSystem createDataManSystemOverCamera(Context context, int cameraMode, int previewOptions, ViewGroup previewContainer) {
        // Returns null unless there is a preview container or the context is an Activity.
        if(previewContainer != null || context instanceof Activity)
            return DataManSystemFactory.createCameraPreview(context, cameraMode, previewOptions, previewContainer);
        else
            return null;
    }

    /**
     * Creates a new instance of the DataManSystem class for communication with a phone camera.
     * @param context context of the application.
     * @param cameraMode camera mode to use.
     * @param previewOptions preview options to use.
     * @param previewContainer view group to use for preview.
     * @param registrationKey license key.
     * @return an instance of the phone camera reader DataManSystem, or null if there is neither a preview container nor an activity.
     */
    @Deprecated
    public static DataManSystem createDataManSystemOverCamera(Context context, int cameraMode, int previewOptions, ViewGroup previewContainer, String registrationKey) {
        if (previewContainer != null || context instanceof Activity)
            return DataManSystemFactory.createCameraRegistered(context, cameraMode, previewOptions, previewContainer, registrationKey);
        else
            return null;
    }

    /**
     * Creates a new instance of the DataManSystem class for communication with a phone camera.
     * @param context context of the application.
     * @param cameraMode camera mode to use.
     * @param previewOptions preview options to use.
     * @param previewContainer view group to use for preview.
     * @param registrationKey license key.
     * @param customData custom data
     * @return an instance of the phone camera reader DataManSystem, or null if there is neither a preview container nor an activity.
     */
    @Deprecated
    public static DataManSystem createDataManSystemOverCamera(Context context, int cameraMode, int previewOptions, ViewGroup previewContainer, String registrationKey, String customData) {
        if (previewContainer != null || context instanceof Activity)
            return DataManSystemFactory.createCameraWithData(context, cameraMode, previewOptions, previewContainer, registrationKey, customData);
        else
            return null;
    }

    /**
     * Creates a new instance of the DataManSystem class for communication over provided system connector.
     * @param context context of the application.
     * @param connector instance of SystemConnector to use for communication; it must extend AbstractSystemConnector.
     * @param handleConnectorDisconnect boolean value defining if local connection state is to be modified in case of connector disconnect. True means state should be managed locally.
     * @param handlerCallback callback that receives the messages not handled here.
     * @return an instance of DataManSystem.
     */
    @Deprecated
    public static DataManSystem createDataManSystemOverConnector(final Context context, final SystemConnector connector, final boolean handleConnectorDisconnect, final Handler.Callback handlerCallback) {
        // The connector must be an AbstractSystemConnector; otherwise this cast throws
        // ClassCastException.
        return new DataManSystem(context, (AbstractSystemConnector)connector, handleConnectorDisconnect, null, handlerCallback);
    }

    /** Returns string representation of the SDK version.
     * @return Current SDK version.
     */
    public static String getVersion() {
        return "2.7.9 (100)";
    }

    /**
     * The connector is closed only while Open or Opening, and an IOException from close is
     * ignored. The state ends Disconnected in every case.
     */
    private void closeConnection() {
        if (connector.getState() == SystemConnectorState.Open
                || connector.getState() == SystemConnectorState.Opening) {
            try {
                connector.close();
            } catch (Exception e) {
            }

            cleanupConnection();
        }

        connectionState = ConnectionState.Disconnected;
    }

    private void scheduleHeartbeat() {
        // Does nothing before connect creates the timer or after cleanupConnection shuts it down.
        if ((timerExecutor != null) && !timerExecutor.isShutdown()) {
            heartbeatFuture = timerExecutor.schedule(new HeartbeatTask(), heartbeatInterval, TimeUnit.MILLISECONDS);
        }
    }

    private void cancelHeartbeat() {
        // Only a heartbeat that is not yet due is cancelled. With mayInterruptIfRunning false, a
        // task already running finishes.
        if ((heartbeatFuture != null) && (heartbeatFuture.getDelay(TimeUnit.MILLISECONDS) > 0)) {
            heartbeatFuture.cancel(false);
        }
    }
    /**
     * Outside Connected the command is dropped silently, and responseListener is never called.
     */
    private void queueCommand(final String command, final byte[] binaryData, final int timeout, final boolean expectBinaryResponse, final OnResponseReceivedListener responseListener) {
        if (connectionState != ConnectionState.Connected)
            return;

        final CommandInfo commandInfo = new CommandInfo(this, nextCommandId(), command, binaryData, timeout, expectBinaryResponse, responseListener);

        logMessage("sendCommandImpl", String.format("Queuing command (%d) for execution (%s)", commandInfo.getCommandId(), command));

        if(connector != null)
            connector.submitCommand(commandInfo, extraHeaderData, charset, responseAcknowledge, this);
    }

    /**
     * The connector calls this back from submitCommand, before it writes the command. A command
     * that already carries an error is not tracked.
     */
    @Override
    public void onCommandInfoHandled(CommandInfo commandInfo) {
        if (commandInfo.getError() != null) {
            return;
        }

        // The command is registered before it is scheduled, so a response that arrives quickly can
        // still be matched by id.
        pendingCommands.put(commandInfo.getCommandId(), commandInfo);

        // The CommandInfo is scheduled to run once its timeout has passed. If writeExecutor is
        // shut down or not yet created, scheduling throws. That is only logged, and the entry
        // stays in pendingCommands.
        try {
            writeExecutor.schedule(commandInfo, commandInfo.getTimeout(), TimeUnit.MILLISECONDS);
        }
        catch (Exception e) {
            logMessage("WriterTask.writeCommand", "Failed to schedule command" + e.toString());
        }
    }

    /**
     * Unlike queueCommand, this also runs while Connecting, because connect() sends its setup
     * commands before the state becomes Connected. In any other state it returns null without
     * sending.
     */
    private DmccResponse sendCommandBlocking(final String command, final byte[] binaryData, final int timeout, final boolean expectBinaryResponse) throws Exception {
        if (connectionState != ConnectionState.Connecting && connectionState != ConnectionState.Connected)
            return null;

        final CommandInfo commandInfo = new CommandInfo(this, nextCommandId(), command, binaryData, timeout, expectBinaryResponse, null);

        if(connector != null)
            connector.submitCommand(commandInfo, extraHeaderData, charset, responseAcknowledge, this);

        // Blocks for up to timeout ms. Responses are parsed on the looper of the constructing
        // thread, so calling this on that thread cannot receive the response before the wait runs
        // out.
        DmccResponse response = commandInfo.get(timeout);
        // A failed command is reported by throwing the exception stored on the response, not by
        // returning it.
        if (response.getError() != null) {
            throw response.getError();
        }

        return response;
    }

    /**
     * Commands go strictly one at a time: the next is sent only from the previous response's
     * callback. remove drops the first equal string, so duplicate commands are each sent once.
     */
    private void sendNextBatchCommand(final OnBatchCommandsCompletedListener batchCompletionListener) {
        // When the list is empty, including an empty batch to begin with, only the completion
        // listener is called. If a send is dropped because the system is not connected, the chain
        // stops and the completion listener is never called.
        if (!batchCommands.isEmpty()) {
            final String command = batchCommands.get(0);
            sendCommand(command, new OnResponseReceivedListener() {
                @Override
                public void onResponseReceived(DataManSystem dataManSystem, DmccResponse response) {
                    logMessage("sendBatchCommandInternal", "Batch command sent: " + command);

                    batchCommands.remove(command);
                    sendNextBatchCommand(batchCompletionListener);
                }
            });
        } else if (batchCompletionListener != null) {
            batchCompletionListener.onBatchCommandsCompleted(this);
        }
    }

    /**
     * Each response requests the next image while liveImageEnabled is true, forming a polling
     * loop. Disabling stops the loop after the request already in flight.
     */
    private void requestLiveImage(final ImageFormat liveImageDataFormat, final ImageSize liveImageDataSize, final ImageQuality liveImageDataQuality, final OnLiveImageArrivedListener liveImageListener) {
        String command = String.format("LIVEIMG.SEND %s %s %s", liveImageDataSize.getValue(), liveImageDataFormat.getValue(), liveImageDataQuality.getValue());

        sendCommand(command, null, timeout, true, new OnResponseReceivedListener() {
            @Override
            public void onResponseReceived(DataManSystem dataManSystem, DmccResponse response) {
                // The listener gets null when the status is not NO_ERROR.
                Bitmap image = null;
                if (response.getStatus() == DmccResponseStatus.NO_ERROR)
                    image = ResponseDecoder.toBitmap(response);
                if (liveImageListener != null)
                    liveImageListener.onLiveImageArrived(dataManSystem, image);

                if (liveImageEnabled)
                    requestLiveImage(liveImageDataFormat, liveImageDataSize, liveImageDataQuality, liveImageListener);
            }
        });
    }

    /**
     * The stored set changes only after the reader accepts the command. On failure the exception
     * propagates and the field keeps its old value.
     */
    private void applyResultTypes(EnumSet<ResultType> result) throws Exception {
        sendCommandBlocking("SET DATA.RESULT-TYPE " + encodeResultTypes(result), null, DEFAULT_DMCC_TIMEOUT, false);
        this.resultTypes = result;
    }

    /**
     * An EnumSet holds each type at most once, so every value is added exactly once. An empty set
     * encodes as 0.
     */
    private int encodeResultTypes(EnumSet<ResultType> resultTypes) {
        int encodedResultTypes = 0;

        for (ResultType resultType : resultTypes) {
            encodedResultTypes += resultType.getValue();
        }

        return encodedResultTypes;
    }

    /**
     * The counter is static, so ids are shared by every instance in the process. It is reset at
     * Integer.MAX_VALUE, so the sequence restarts at 1 instead of overflowing to a negative value.
     */
    private int nextCommandId() {
        commandIdCounter.compareAndSet(Integer.MAX_VALUE, 0);

        return commandIdCounter.incrementAndGet();
    }

    /**
     * Runs only while Connected. After each response, whether it succeeded or not, the poll is
     * posted again 60 s later. If it finds the system not connected, the chain ends.
     */
    private void pollBatteryCharge() {
        if ( isConnected() ){
            this.sendCommand("GET BATTERY.CHARGE", new OnResponseReceivedListener() {
                @Override
                public void onResponseReceived(DataManSystem dataManSystem, DmccResponse response) {
                    if(response.getError() == null){
                        String payLoad = response.getPayLoad();
                        if( payLoad != null ) {
                            try{
                                // A payload that is not an integer is ignored, and this round
                                // makes no battery update.
                                int chargePercentage = Integer.valueOf(payLoad);
                                if (connector instanceof MXConnectServiceConnector) {
                                    ((MXConnectServiceConnector) connector).sendBatteryPercentage(chargePercentage);
                                }
                            } catch (Exception ex){

                            }
                        }
                    }

                    batteryHandler.postDelayed(batteryRunnable, 60000);
                }
            });
        }
    }

    private void logMessage(String methodName, String message) {
        Logger logger = (connector != null) ? connector.getLogger() : null;

        if ((logger != null) && logger.isEnabled()) {
            logger.log(methodName, message);
        }
    }

    /**
     * Consumes one chunk from the connector. Parser state carries over between calls, so a message
     * or binary body split across several chunks resumes where the previous chunk stopped. An
     * empty chunk returns without touching the parser.
     */
    private void parseIncomingData(byte[] msgBuffer) {
        int idx = 0;

        while (true) {
            // While a binary body is pending, bytes are copied in bulk rather than fed one at a
            // time. Example: expected 10000, already stored 6000, chunk of 8192 at idx 0. That
            // leaves 4000 to consume, so 4000 bytes are stored, the message is completed, and
            // parsing of the next header resumes at index 4000.
            if (parser.getState() == DmccParser.ParserState.BINARY_DATA) {
                int bytesLeftToConsume = parser.getExpectedSize() - parser.getMessage().getBinaryData().size();
                int bytesAvailableInBuffer = msgBuffer.length - idx;
                logMessage("ParserTask.run", "Processing binary data chunk. Data left: " + bytesLeftToConsume);

                // The body is not complete yet. The whole rest of the chunk is stored, idx reaches
                // the end, and the check below returns to wait for the next chunk.
                if (bytesAvailableInBuffer < bytesLeftToConsume) {
                    logMessage("ParserTask.run", "We have less bytes than we need, storing " + bytesAvailableInBuffer + " bytes.");

                    parser.storeBinaryData(msgBuffer, idx, bytesAvailableInBuffer);
                    idx += bytesAvailableInBuffer;
                } else {
                    logMessage("ParserTask.run", "We have more bytes than we need, storing " + bytesLeftToConsume + " bytes.");

                    parser.storeBinaryData(msgBuffer, idx, bytesLeftToConsume);
                    idx += bytesLeftToConsume;

                    listenerDispatcher.dispatchBinaryDataTransferProgress(this, TransferDirection.Incoming, parser.getExpectedSize(), parser.getExpectedSize());

                    // The body is complete. The message is handled and the parser reset before any
                    // following byte is parsed, so that byte starts a new message.
                    handleParsedMessage(parser.getMessage());
                    parser.reset();
                }
            }

            // This check sits after the bulk copy because the copy may have used up the chunk.
            // Parsing at idx would then read past the array.
            if (idx >= msgBuffer.length) {
                return;
            }

            parser.parse(msgBuffer[idx]);

            // A byte that does not fit the framing is still handed to the parser first. It is then
            // also reported to the listener.
            if (parser.getState() == DmccParser.ParserState.ERROR) {
                listenerDispatcher.dispatchOffProtocolByteReceived(this, msgBuffer[idx]);
            }

            // The header line is complete. Here the code decides whether a binary body follows.
            // Its length in bytes is the header payload parsed as a decimal number. The size is
            // reset to 0 first, so a header-only message never keeps the previous message's size.
            if (parser.getState() == DmccParser.ParserState.FOOTER_LF) {
                parser.setExpectedSize(0);
                switch (parser.getMessage().getStatus()) {
                    case IMAGE:
                    case IMAGE_GRAPHICS:
                    case XML_RESULT:
                    case XML_STATISTICS:
                    case STATUS_EVENT:
                    case CODE_QUALITY_DATA:
                        // A payload that is not a number is logged and treated as having no binary
                        // body. The message then ends with its header.
                        try { parser.setExpectedSize(Integer.parseInt(parser.getMessage().getPayload())); } catch (NumberFormatException ex) { parser.setExpectedSize(0); logMessage("ParserTask.run", "Response not being able to be parsed as a number"); }
                        break;
                    // READ_STRING carries a binary body only when expectReadStringAsResponse is
                    // set. Otherwise the case has no break and falls through to default on
                    // purpose.
                    case READ_STRING:
                        if (expectReadStringAsResponse) {
                            try { parser.setExpectedSize(Integer.parseInt(parser.getMessage().getPayload())); } catch (NumberFormatException ex) { parser.setExpectedSize(0); logMessage("ParserTask.run", "Response not being able to be parsed as a number"); }
                            break;
                        }
                    // Any other status gets a body only if it is NO_ERROR and its command is still
                    // pending with a binary response requested. If the command already left
                    // pendingCommands, its response is read as header-only.
                    default:
                        if (parser.getMessage().getStatus() == DmccResponseStatus.NO_ERROR) {
                            CommandInfo pendingCommand = pendingCommands.get(parser.getMessage().getCommandId());
                            if (pendingCommand != null && pendingCommand.expectsBinaryResponse()) {
                                try { parser.setExpectedSize(Integer.parseInt(parser.getMessage().getPayload())); } catch (NumberFormatException ex) { parser.setExpectedSize(0); logMessage("ParserTask.run", "Response not being able to be parsed as a number"); }
                                break;
                            }
                        }
                }

                // Called even for size 0. The state check below tells whether the parser actually
                // entered binary mode.
                parser.startBinaryData(parser.getExpectedSize());

                if (parser.getState() == DmccParser.ParserState.BINARY_DATA) {
                    listenerDispatcher.dispatchBinaryDataTransferProgress(this, TransferDirection.Incoming, parser.getExpectedSize(), 0);
                }
            }

            // Progress reports are limited to chunk offsets that are multiples of WRITE_CHUNK_SIZE
            // (0, 4096, 8192, ...), so they are not sent for every byte.
            if ((parser.getState() == DmccParser.ParserState.BINARY_DATA)
                    && (idx % WRITE_CHUNK_SIZE == 0)) {
                listenerDispatcher.dispatchBinaryDataTransferProgress(this, TransferDirection.Incoming, parser.getExpectedSize(), parser.getMessage().getBinaryData().size());
            }

            // A message with no binary body ends here. The final progress report is sent only if a
            // body was expected.
            if (parser.getState() == DmccParser.ParserState.AT_MESSAGE_END) {
                if (parser.getExpectedSize() > 0) {
                    listenerDispatcher.dispatchBinaryDataTransferProgress(this, TransferDirection.Incoming, parser.getExpectedSize(), parser.getExpectedSize());
                }
                handleParsedMessage(parser.getMessage());
                parser.reset();
            }

            idx++;
        }
    }

    /**
     * Routing order matters. Id -1 marks an unsolicited auto-response and is tested first, so the
     * -1 used for "no disconnect command" can never match a real response.
     */
    private void handleParsedMessage(DmccMessage parsedMessage) {
        final DmccResponse response = new DmccResponse(parsedMessage.getCommandId(), parsedMessage.getResponseId(), parsedMessage.getStatus(), parsedMessage.getPayload(),
                (parsedMessage.getBinaryData() != null) ? parsedMessage.getBinaryData().toByteArray() : null);

        if (response.getCommandId() == -1) {
            handleAutoResponse(response);
        } else if (response.getCommandId() == disconnectCommandId) {
            // The marker is cleared before closing, so a second response with the same id cannot
            // close again.
            disconnectCommandId = -1;
            closeConnection();
        } else {
                completeCommand(response);
        }
    }

    private void handleAutoResponse(final DmccResponse response) {
        logMessage("processAutoResponse", String.format("Processing auto-response - CommandID = %d, Status = %d", response.getCommandId(), response.getStatus().getValue()));

        switch (response.getStatus()) {
            case IMAGE:
                dispatchImage(response);
                break;
            case IMAGE_GRAPHICS:
                dispatchImageGraphics(response);
                break;
            case READ_STRING:
                dispatchReadString(response);
                break;
            case XML_RESULT:
                dispatchXmlResult(response);
                break;
            case XML_STATISTICS:
                dispatchXmlStatistics(response);
                break;
            case TRAINIG_RESULT:
                dispatchTrainingResult(response);
                break;
            case STATUS_EVENT:
                dispatchStatusEvent(response);
                break;
            case CODE_QUALITY_DATA:
                dispatchCodeQualityData(response);
                break;
        }
    }

    /**
     * Removing the entry means each command is completed at most once. A response whose id is no
     * longer pending is logged and dropped.
     */
    private void completeCommand(DmccResponse response) {
        final CommandInfo commandInfo = pendingCommands.remove(response.getCommandId());

        if (commandInfo != null) {
            switch (response.getStatus()) {
                case NO_ERROR:
                    logMessage("processCommandResponse", String.format("Completing command [#%d]", response.getCommandId()));
                    commandInfo.setComplete(response);
                    break;
                case INVALID_COMMAND:
                    logMessage("processCommandResponse", String.format("Completing command [#%d] with error, status=%d.", response.getCommandId(), response.getStatus().getValue()));
                    commandInfo.setError(new InvalidCommandException(commandInfo.getCommand(), response.getStatus()));
                    break;
                case PARAMETER_REJECTED:
                    logMessage("processCommandResponse", String.format("Completing command [#%d] with error, status=%d.", response.getCommandId(), response.getStatus().getValue()));
                    commandInfo.setError(new ParameterRejectedException(commandInfo.getCommand(), response.getStatus()));
                    break;
                case INVALID_PARAM_OR_MISSING_FEATURE:
                    logMessage("processCommandResponse", String.format("Completing command [#%d] with error, status=%d.", response.getCommandId(), response.getStatus().getValue()));
                    commandInfo.setError(new InvalidParameterException(commandInfo.getCommand(), response.getStatus()));
                    break;
                case READER_OFFLINE:
                    logMessage("processCommandResponse", String.format("Completing command [#%d] with error, status=%d.", response.getCommandId(), response.getStatus().getValue()));
                    commandInfo.setError(new SystemOfflineException(commandInfo.getCommand(), response.getStatus()));
                    break;
                case INCORRECT_CHECKSUM:
                    logMessage("processCommandResponse", String.format("Completing command [#%d] with error, status=%d.", response.getCommandId(), response.getStatus().getValue()));
                    commandInfo.setError(new IncorrectChecksumException(commandInfo.getCommand(), response.getStatus()));
                    break;
                default:
                    logMessage("processCommandResponse", String.format("Completing command [#%d] with error, status=%d.", response.getCommandId(), response.getStatus().getValue()));
                    commandInfo.setError(new UnknownErrorException(commandInfo.getCommand(), response.getStatus()));
            }
        } else {
            logMessage("processCommandResponse", String.format("Response to command [#%d] arrived too late, ignoring response. Status: %s", response.getCommandId(), response.getStatus().toString()));
        }
    }

    /**
     * With expectReadStringAsResponse, the text is decoded from the binary body using charset.
     * Otherwise the header payload is passed as is. A decoding failure drops the string silently.
     */
    private void dispatchReadString(DmccResponse response) {
        if (expectReadStringAsResponse) {
            try {
                String text = ResponseDecoder.toText(response, charset);
                listenerDispatcher.dispatchReadStringArrived(this, response.getResponseId(), text);
            } catch (Exception stringConversionException) {
            }
        } else {
            listenerDispatcher.dispatchReadStringArrived(this, response.getResponseId(), response.getPayLoad());
        }
    }

    private void dispatchXmlResult(DmccResponse response) {
        try {
            String xml = ResponseDecoder.toText(response, charset);
            listenerDispatcher.dispatchXmlResultArrived(this, response.getResponseId(), xml);
        } catch (Exception stringConversionException) {
        }
    }

    private void dispatchXmlStatistics(DmccResponse response) {
        try {
            String statistics = ResponseDecoder.toText(response, charset);
            listenerDispatcher.dispatchXmlStatisticsArrived(this, statistics);
        } catch (Exception stringConversionException) {
        }
    }

    private void dispatchImage(DmccResponse response) {
        listenerDispatcher.dispatchImageArrived(this, response.getResponseId(), response);
    }

    private void dispatchImageGraphics(DmccResponse response) {
        try {
            String graphics = ResponseDecoder.toText(response, charset);
            listenerDispatcher.dispatchImageGraphicsArrived(this, response.getResponseId(), graphics);
        } catch (Exception stringConversionException) {
        }
    }

    private void dispatchTrainingResult(DmccResponse response) {
        listenerDispatcher.dispatchTrainingResultArrived(this, response.getPayLoad());
    }

    private void dispatchCodeQualityData(DmccResponse response) {
        try {
            String data = ResponseDecoder.toText(response, charset);
            listenerDispatcher.dispatchCodeQualityDataArrived(this, data);
        } catch (Exception stringConversionException) {
        }
    }

    /**
     * Documents with a DOCTYPE are rejected where the parser offers that feature; Android's own
     * parser offers only its two SAX features and reads the event without it. Any parse or
     * conversion failure drops the event without notifying anyone.
     */
    private void dispatchStatusEvent(DmccResponse response) {
        try {
            String statusEvent = ResponseDecoder.toText(response, charset);
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            try {
                factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (ParserConfigurationException unsupportedFeature) {
            }
            Document eventDoc = factory.newDocumentBuilder().parse(new InputSource(new StringReader(statusEvent)));
            Node statusNode = (Node)XPathFactory.newInstance().newXPath().evaluate("event/connection/status", eventDoc, XPathConstants.NODE);

            // Locale.US keeps the lowercase comparison independent of the device locale. A status
            // other than online or offline goes to the generic status-event listener.
            if ((statusNode != null) && "online".equals(statusNode.getTextContent().toLowerCase(Locale.US))) {
                listenerDispatcher.dispatchSystemWentOnline(this);
            } else if ((statusNode != null) && "offline".equals(statusNode.getTextContent().toLowerCase(Locale.US))) {
                listenerDispatcher.dispatchSystemWentOffline(this);
            } else {
                listenerDispatcher.dispatchStatusEventArrived(this, statusEvent);
            }
        }
        catch (Exception ex) {  }
    }

    /**
     * Every pending command fails with OperationCanceledException. Iterating a synchronizedMap
     * requires holding its monitor, hence the synchronized block.
     */
    private void cleanupConnection() {
        logMessage("cleanupConnection", "cleanup started");

        synchronized (pendingCommands) {
            for (CommandInfo command : pendingCommands.values()) {
                command.setError(new OperationCanceledException(command.getCommand(), DmccResponseStatus.NO_ERROR));
            }

            pendingCommands.clear();
        }

        // After shutdown, new heartbeat and command-timeout schedules are rejected until connect()
        // creates new executors.
        if (timerExecutor != null) {
            timerExecutor.shutdown();
        }

        if (writeExecutor != null) {
            writeExecutor.shutdown();
        }
    }

    public void setCameraPreviewContainer(ViewGroup container) {
        if(connector instanceof CameraConnector)
            ((CameraConnector)connector).setPreviewContainer(container);
        else
            throw new UnsupportedOperationException("Method is only supported for Phone Camera");
    }

    public void loadCameraConfig(){
        if( connector instanceof CameraConnector )
            ((CameraConnector)connector).restoreSettings();
        else
            throw new UnsupportedOperationException("Method is only supported for Phone Camera");
    }

    public void setCameraExposureCompensation(float exposureCompensation) {
        if(connector instanceof CameraConnector)
            ((CameraConnector)connector).scannerSettings.setExposureCompensation(exposureCompensation);
        else
            throw new UnsupportedOperationException("Method is only supported for Phone Camera");
    }

    public float[] getCameraExposureCompensationRange() {
        if(connector instanceof CameraConnector)
            return ((CameraConnector)connector).scannerSettings.getExposureCompensationRange();
        else
            throw new UnsupportedOperationException("Method is only supported for Phone Camera");
    }

    public void setFlushBufferEnabled(boolean value) {
        flushBufferEnabled = value;
    }

    public boolean isFlushBufferEnabled() {
        return flushBufferEnabled;
    }

    public boolean getExpectReadStringAsResponse() {
        return expectReadStringAsResponse;
    }

    public void setExpectReadStringAsResponse(boolean expectReadStringAsResponse) {
        this.expectReadStringAsResponse = expectReadStringAsResponse;
    }

    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int commandTimeout) {
        this.timeout = commandTimeout;
    }

    /**
     * Gets the extra header data added to all DMCC commands
     * @return Returns the extra info previously set (null if not set).
     */
    public String getExtraHeaderData() {
        return this.extraHeaderData;
    }

    /**
     * Sets extra header data to be added to all future DMCC commands
     * @param extraInfo extra header data to include in requests to the reader
     */
    public void setExtraHeaderData(String extraInfo) {
        this.extraHeaderData = extraInfo;
    }


    /**
     * Gets set of ResultType elements set for the current DataMan System.
     * @return set of ResultType elements
     */
    public EnumSet<ResultType> getResultTypes() {
        return resultTypes;
    }

    /**
     * Sets new ResultTypes to indicate which output commands the reader must report.
     * @param result set of ResultType to be set for this system
     */
    public void setResultTypes(EnumSet<ResultType> result) {
        if (connectionState == ConnectionState.Connected) {
            sendCommand("SET DATA.RESULT-TYPE " + encodeResultTypes(result), null);
        }

        this.resultTypes = result;
    }

    public Charset getCharset() {
        return charset;
    }

    public void setCharset(Charset charset) {
        this.charset = charset;
    }

    public boolean isLiveImageEnabled() {
        return liveImageEnabled;
    }

    public boolean isHeartbeatEnabled() {
        return heartbeatEnabled;
    }

    Logger getLogger() {
        return (connector != null) ? connector.getLogger() : null;
    }

    /**
     * Sets the SDK logger.
     * @param logger logger to use
     */
    public void setLogger(Logger logger) {
        connector.setLogger(logger);
    }

    public void setOnConnectedListener(OnConnectedListener newListener) {
        listenerDispatcher.setConnectedListener(newListener);
    }

    public void setOnConnectionErrorListener(OnConnectionErrorListener newListener) {
        listenerDispatcher.setConnectionErrorListener(newListener);
    }

    public void setOnDisconnectedListener(OnDisconnectedListener newListener) {
        listenerDispatcher.setDisconnectedListener(newListener);
    }

    public void setOnBinaryDataTransferProgressListener(OnBinaryDataTransferProgressListener newListener) {
        listenerDispatcher.setBinaryDataTransferProgressListener(newListener);
    }

    public void setOnOffProtocolByteReceivedListener(OnOffProtocolByteReceivedListener newListener) {
        listenerDispatcher.setOffProtocolByteReceivedListener(newListener);
    }

    public void setOnReadStringArrivedListener(OnReadStringArrivedListener newListener) {
        listenerDispatcher.setReadStringArrivedListener(newListener);
    }

    public void setOnXmlResultArrivedListener(OnXmlResultArrivedListener newListener) {
        listenerDispatcher.setXmlResultArrivedListener(newListener);
    }

    public void setOnXmlStatisticsArrivedListener(OnXmlStatisticsArrivedListener newListener){
        listenerDispatcher.setXmlStatisticsArrivedListener(newListener);
    }

    public void setOnImageArrivedListener(OnImageArrivedListener newListener) {
        listenerDispatcher.setImageArrivedListener(newListener);
    }

    /**
     * Sets data arrived listener for binary image data
     * @param newListener listener to set for this DataManSystem object
     */
    public void setOnImageDataArrivedListener(OnImageDataArrivedListener newListener) {
        listenerDispatcher.setImageDataArrivedListener(newListener);
    }

    public void setOnImageGraphicsArrivedListener(OnImageGraphicsArrivedListener newListener) {
        listenerDispatcher.setImageGraphicsArrivedListener(newListener);
    }

    public void setOnTrainingResultArrivedListener(OnTrainingResultArrivedListener newListener) {
        listenerDispatcher.setTrainingResultArrivedListener(newListener);
    }

    public void setOnCodeQualityDataArrivedListener(OnCodeQualityDataArrivedListener newListener) {
        listenerDispatcher.setCodeQualityDataArrivedListener(newListener);
    }

    public void setOnStatusEventArrivedListener(OnStatusEventArrivedListener newListener) {
        listenerDispatcher.setStatusEventArrivedListener(newListener);
    }

    public void setOnSystemWentOnlineListener(OnSystemWentOnlineListener newListener) {
        listenerDispatcher.setSystemWentOnlineListener(newListener);
    }

    public void setOnSystemWentOfflineListener(OnSystemWentOfflineListener newListener) {
        listenerDispatcher.setSystemWentOfflineListener(newListener);
    }

    public void setOnHeartbeatResponseMissedListener(OnHeartbeatResponseMissedListener newListener) {
        listenerDispatcher.setHeartbeatResponseMissedListener(newListener);
    }

    Handler getHandler() {
        return handler;
    }

    Map getPendingCommands() {
        return pendingCommands;
    }

    @Deprecated
    public ConnectionState getState() {
       return connectionState;
    }

    public interface OnConnectedListener {
        void onConnected(DataManSystem readingSystem);
    }

    public interface OnConnectionErrorListener {
        void onConnectionError(DataManSystem readingSystem, Exception error);
    }

    public interface OnDisconnectedListener {
        void onDisconnected(DataManSystem readingSystem);
    }

    public interface OnBinaryDataTransferProgressListener {
        void onBinaryDataTransferProgress(DataManSystem readingSystem, TransferDirection direction, int size, int progress);
    }

    public interface OnOffProtocolByteReceivedListener {
        void onOffProtocolByteReceived(DataManSystem readingSystem, byte data);
    }

    public interface OnReadStringArrivedListener {
        void onReadStringArrived(DataManSystem readingSystem, int responseId, String data);
    }

    public interface OnXmlResultArrivedListener {
        void onXmlResultArrived(DataManSystem readingSystem, int responseId, String data);
    }

    public interface OnXmlStatisticsArrivedListener {
        void onXmlStatisticsArrived(DataManSystem readingSystem, String statistics);
    }

    public interface OnImageArrivedListener {
        void onImageArrived(DataManSystem readingSystem, int responseId, Bitmap data);
    }

    public interface OnImageDataArrivedListener {
        void onImageDataArrived(DataManSystem readingSystem, int responseId, byte[] imageData);
    }

    public interface OnImageGraphicsArrivedListener {
        void onImageGraphicsArrived(DataManSystem readingSystem, int responseId, String data);
    }

    public interface OnTrainingResultArrivedListener {
        void onTrainingResultArrived(DataManSystem readingSystem, String data);
    }

    public interface OnCodeQualityDataArrivedListener {
        void onCodeQualityDataArrived(DataManSystem readingSystem, String data);
    }

    public interface OnStatusEventArrivedListener {
        void onStatusEventArrived(DataManSystem readingSystem, String data);
    }

    public interface OnSystemWentOnlineListener {
        void onSystemWentOnline(DataManSystem readingSystem);
    }

    public interface OnSystemWentOfflineListener {
        void onSystemWentOffline(DataManSystem readingSystem);
    }

    public interface OnHeartbeatResponseMissedListener {
        void onHeartbeatResponseMissed(DataManSystem readingSystem);
    }

    /** Callback function that is invoked when all batch commands are sent. */
    public interface OnBatchCommandsCompletedListener {
        void onBatchCommandsCompleted(DataManSystem readingSystem);
    }

    public interface OnResponseReceivedListener {
        void onResponseReceived(DataManSystem readingSystem, DmccResponse command);
    }
    /** Callback function that is invoked when live image data is received. */
    public interface OnLiveImageArrivedListener {
        void onLiveImageArrived(DataManSystem readingSystem, Bitmap image);
    }

    /**
     * Connects to Reader using default username and password.
     * @return true if the connection was started, false if the system was not disconnected.
     */
    public boolean connect() {
        return connect("admin", "");
    }

    /**
     * Connects to Reader using custom username and password for the connection.
     * @param userName username to use for this connection.
     * @param password password to use for this connection.
     * @return true if the connection was started, false if the system was not disconnected.
     */
    public boolean connect(final String userName, final String password) {

        // The check and the state change happen under one lock, so only one caller can move the
        // system out of Disconnected.
        synchronized (lock) {
            if (connectionState != ConnectionState.Disconnected) {
                return false;
            }

            connectionState = ConnectionState.Connecting;
        }
        pendingCommands.clear();

        ExecutorService executor = Executors.newSingleThreadExecutor();

        executor.execute(new Runnable() {
            @Override
            public void run() {
                // The parser and both executors are created fresh on each connection, because
                // cleanupConnection shut down the previous ones. The parser exists before the
                // connector's reader starts, since data may arrive right after login.
                parser = new DmccParser(connector.getLogger());
                // An already open connector is reused, not reopened.
                if (connector.getState() != SystemConnectorState.Open) {
                    try {
                        connector.open(userName, password, timeout);
                    }
                    catch (Exception ex) {
                        // A failure to open always reports a connection error, whatever
                        // handleConnectorDisconnect is set to.
                        connectionState = ConnectionState.Disconnected;

                        listenerDispatcher.dispatchConnectionError(DataManSystem.this, ex);
                        return;
                    }
                }
                writeExecutor = Executors.newScheduledThreadPool(0);
                timerExecutor = Executors.newSingleThreadScheduledExecutor();

                try {
                    // Response and header commands are required; a failure aborts the connection.
                    try {
                        sendCommandBlocking("SET COM.DMCC-RESPONSE 1", null, DEFAULT_DMCC_TIMEOUT, false);
                    } catch (Exception ex) {
                        logMessage("Connect", String.format("Command failed: SET COM.DMCC-RESPONSE 1 (%s)", ex.getMessage()));
                        throw ex;
                    }

                    try {
                        sendCommandBlocking("SET COM.DMCC-HEADER 1", null, DEFAULT_DMCC_TIMEOUT, false);
                    } catch (Exception ex) {
                        logMessage("Connect", String.format("Command failed: SET COM.DMCC-HEADER 1 (%s)", ex.getMessage()));
                        throw ex;
                    }

                    // Result types, events and buffer flush are optional. A failure is only logged
                    // and the connection continues.
                    try {
                        applyResultTypes(resultTypes);
                    } catch (Exception ex) {
                        logMessage("Connect", String.format("Command failed: SetResultTypes (%s)", ex.getMessage()));
                    }

                    try {
                        sendCommandBlocking("SET COM.DMCC-EVENT 255", null, DEFAULT_DMCC_TIMEOUT, false);
                    } catch (Exception ex) {
                        logMessage("Connect", String.format("Command failed: SET COM.DMCC-EVENT 255 (%s)", ex.getMessage()));
                    }

                    if (flushBufferEnabled) {
                        try {
                            sendCommandBlocking("COM.BUFFER-START-SEND", null, DEFAULT_DMCC_TIMEOUT, false);
                        } catch (Exception ex) {
                            logMessage("Connect", String.format("Action failed: COM.BUFFER-START-SEND (%s)", ex.getMessage()));
                        }
                    }

                    // disconnect() may run while setup is in progress. In that case the connection
                    // is not marked Connected and no connected event is sent.
                    if ((connectionState == ConnectionState.Disconnecting)
                            || (connectionState == ConnectionState.Disconnected)) {
                        return;
                    }

                    // batteryReportEnabled is set only for MX connectors. The report first runs 30
                    // s after connecting and then every 30 s.
                    if(batteryReportEnabled)
                        batteryReportFuture = timerExecutor.scheduleAtFixedRate(new BatteryReportTask(), 30, 30, TimeUnit.SECONDS);

                } catch (Exception ex) {
                    // If a required command fails, the connector is closed and an error reported
                    // only when this object manages the connection. Otherwise the state just
                    // returns to Disconnected with no event.
                    connectionState = ConnectionState.Disconnecting;

                    if (handleConnectorDisconnect) {
                        closeConnection();
                        listenerDispatcher.dispatchConnectionError(DataManSystem.this, ex);
                    } else {
                        connectionState = ConnectionState.Disconnected;
                    }

                    return;
                }

                // Connected is set only after setup, so queueCommand and sendCommandSync reject
                // commands until this point.
                connectionState = ConnectionState.Connected;
                listenerDispatcher.dispatchConnected(DataManSystem.this);

                if(connector instanceof MXConnectServiceConnector) {
                    pollBatteryCharge();
                }
            }
        });
        // The thread ends once the task has run.
        executor.shutdown();

        return true;
    }

    /**
     * Receives connector messages on the looper of the thread that constructed this DataManSystem.
     * All parsing and response matching runs there.
     */
    private class ConnectorMessageHandler implements Handler.Callback {
        private final Handler.Callback innerCallback;

        ConnectorMessageHandler(Handler.Callback innerCallback) {
            this.innerCallback = innerCallback;
        }

        @Override
        public boolean handleMessage(Message msg) {
            SystemConnectorMessageType type = SystemConnectorMessageType.messageTypeFromCode(msg.what);

            boolean msgHandled = false;
            if (type != null) {
                // Any incoming data restarts the heartbeat timer. A heartbeat therefore goes out
                // only after heartbeatInterval ms with nothing received.
                if (type == SystemConnectorMessageType.READ) {
                    cancelHeartbeat();

                    if (heartbeatEnabled) {
                        scheduleHeartbeat();
                    }

                    byte[] msgBuffer = (byte[]) msg.obj;
                    parseIncomingData(msgBuffer);
                    msgHandled = true;
                } else if (type == SystemConnectorMessageType.DISCONNECTED) {
                    // The guard stops a second cleanup and a second disconnected event when the
                    // state was already set to Disconnected, for example by disconnect().
                    if (connectionState != ConnectionState.Disconnected) {
                        cleanupConnection();

                        connectionState = ConnectionState.Disconnected;
                        listenerDispatcher.dispatchDisconnected(DataManSystem.this);
                    }
                }
            }

            // DISCONNECTED messages and unknown types are never marked handled, so they are also
            // forwarded to the caller's callback.
            if (!msgHandled && (innerCallback != null)) {
                return innerCallback.handleMessage(msg);
            }

            return msgHandled;
        }
    }

    private class BatteryReportTask implements Runnable {
        @Override
        public void run() {
            IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            // Registering a null receiver for the sticky battery intent only reads the current
            // battery state.
            Intent batteryStatus = appContext.registerReceiver(null, ifilter);
            // The level is scaled by EXTRA_SCALE and truncated to a percent. Example: level 45 and
            // scale 50 give 0.9, sent as 90. A fraction of 0.999 is sent as 99.
            float batteryPct = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) / (float)batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            int batteryPercent = (int)(batteryPct * 100);
            sendCommand("SET MOBILE-DEVICE.BATTERY-STATE " + batteryPercent);
            logMessage(getClass().getSimpleName(), "Reporting Battery Percent: " + batteryPercent);
        }
    }

    /**
     * Runs once per schedule. The next heartbeat is normally scheduled again by the READ handler
     * when the reply arrives.
     */
    private class HeartbeatTask implements Runnable {
        @Override
        public void run() {
            // Bluetooth sends no command. It only checks the connector state and re-arms the timer
            // while the link stays open.
            if (deviceClass == DataManDeviceClass.Bluetooth) {
                if (connector.getState() != SystemConnectorState.Open) {
                    checkDeviceAlive(DataManSystem.this);
                } else {
                    scheduleHeartbeat();
                }
            } else {
                // The heartbeat interval doubles as the timeout for this probe. Only a
                // non-NO_ERROR status counts as missed. A successful reply re-arms the timer
                // through the READ path.
                sendCommand("GET DEVICE.TYPE", null, heartbeatInterval, false, new OnResponseReceivedListener() {
                    @Override
                    public void onResponseReceived(DataManSystem readingSystem, DmccResponse command) {
                        if (command.getStatus() != DmccResponseStatus.NO_ERROR) {
                            checkDeviceAlive(readingSystem);
                        }
                    }
                });
            }
        }

        /**
         * Always reports the miss. It re-arms the timer only if heartbeats are still enabled and
         * the connector has been idle longer than the interval. Example: with interval 2000 and
         * the last operation 3500 ms ago, the timer is re-armed. If the last operation was 1500 ms
         * ago, no heartbeat is scheduled from here.
         */
        private void checkDeviceAlive(DataManSystem readingSystem) {
            listenerDispatcher.dispatchHeartbeatResponseMissed(readingSystem);

            long lastOperationTime = connector.getLastOperationTime().getTime();
            long timeSinceLastOperation = new Date().getTime() - lastOperationTime;

            if (heartbeatEnabled && (timeSinceLastOperation > heartbeatInterval)) {
                scheduleHeartbeat();
            }
        }
    }

    /**
     * Disconnects from the Reader.
     */
    public void disconnect() {
        logMessage("disconnect", "Disconnect called state: " + connectionState);

        // Under the lock, a second call made while Disconnecting or Disconnected does nothing.
        synchronized (lock) {
            if ((connectionState == ConnectionState.Disconnected)
                    || (connectionState == ConnectionState.Disconnecting)) {
                return;
            }

            connectionState = ConnectionState.Disconnecting;
        }

        logMessage("disconnect", "Disconnecting...");

        // Clearing the batch stops sendNextBatchCommand from sending further queued entries.
        batchCommands.clear();

        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Stops the MX battery polling chain, which would otherwise keep re-posting itself
                // every 60 s.
                if (DataManSystem.this.batteryHandler != null) {
                    DataManSystem.this.batteryHandler.removeCallbacks(batteryRunnable);
                }

                if(batteryReportEnabled && batteryReportFuture != null)
                    batteryReportFuture.cancel(false);

                if (handleConnectorDisconnect) {
                    closeConnection();
                } else {
                    // The connector stays open, but this connection's executors are done.
                    if (timerExecutor != null) {
                        timerExecutor.shutdown();
                    }
                    if (writeExecutor != null) {
                        writeExecutor.shutdown();
                    }
                    connectionState = ConnectionState.Disconnected;
                }

                listenerDispatcher.dispatchDisconnected(DataManSystem.this);
            }
        });
        executor.shutdown();
    }

    /**
     * Checks if the device is connected.
     * @return true if connected.
     */
    public boolean isConnected() {
        return connectionState == ConnectionState.Connected;
    }

    /**
     * Gets the device type.
     * @return The device type.
     */
    public DataManDeviceClass getDeviceClass() {
        return deviceClass;
    }

    /**
     * Gets the connection state.
     * @return The connection state.
     */
    public ConnectionState getConnectionState() {
        return connectionState;
    }

    /**
     * Sends a command to the reader.
     * @param command Command to send.
     */
    public void sendCommand(String command) {
        queueCommand(command, null, timeout, false, null);
    }

    /**
     * Sends a command to the reader.
     * @param command Command to send.
     * @param commandResponseListener Callback function that is invoked when command response is received.
     */
    public void sendCommand(String command, OnResponseReceivedListener commandResponseListener) {
        queueCommand(command, null, timeout, false, commandResponseListener);
    }

    /**
     * Sends a command to the reader.
     * @param command Command to send.
     * @param binaryDataToWrite Binary data to write.
     * @param timeout Timeout when waiting for command to execute
     * @param binaryDataAsResponse Set to true if expecting to receive binary data as the response to the command
     * @param commandResponseListener Callback function that is invoked when command response is received.
     */
    public void sendCommand(String command, byte[] binaryDataToWrite, int timeout, boolean binaryDataAsResponse, OnResponseReceivedListener commandResponseListener) {
        queueCommand(command, binaryDataToWrite, timeout, binaryDataAsResponse, commandResponseListener);
    }

    /**
     * Sends a command to the reader that waits for the response and returns result.
     * @param command Command to send.
     * @param timeout Timeout when waiting for command to execute
     * @param binaryDataToWrite Binary data to write.
     * @param binaryDataAsResponse Set to true if expecting to receive binary data as the response to the command
     * @return The command response, or null if not connected.
     */
    public DmccResponse sendCommandSync(String command, byte[] binaryDataToWrite, int timeout, boolean binaryDataAsResponse) {
        if (connectionState != ConnectionState.Connected)
            return null;

        try {
            return sendCommandBlocking(command, binaryDataToWrite, timeout, binaryDataAsResponse);
        } catch (DataManException exception) {
            throw rethrowUnchecked(exception);
        } catch (InterruptedException | TimeoutException | IOException exception) {
            throw rethrowUnchecked(exception);
        } catch (Exception exception) {
            return null;
        }
    }

    /**
     * Sends a collection of commands to the device.
     * @param commands List of commands to send.
     * @param batchCompletionListener Callback function that is invoked when all batch commands are sent.
     */
    @Deprecated
    public void sendBatchCommands(List<String> commands, final OnBatchCommandsCompletedListener batchCompletionListener) {
        batchCommands.addAll(commands);
        sendNextBatchCommand(batchCompletionListener);
    }

    /** Enables live image transmission to client application.
     * @param liveImageDataFormat the format of live image to receive.
     * @param liveImageDataSize size of the image to receive.
     * @param liveImageDataQuality quality of the image to receive.
     * @param liveImageListener listener to be called when image is arrived.
     */
    public void enableLiveImage(final ImageFormat liveImageDataFormat, final ImageSize liveImageDataSize, final ImageQuality liveImageDataQuality, final OnLiveImageArrivedListener liveImageListener) {
        // No image is requested until SET LIVEIMG.MODE 2 succeeds. Failure is reported as a single
        // null image, and no polling loop starts.
        liveImageEnabled = true;

        //SET LIVEIMG.MODE 2 = enable image "polling"
        sendCommand("SET LIVEIMG.MODE 2", new OnResponseReceivedListener() {
            @Override
            public void onResponseReceived(DataManSystem readingSystem, DmccResponse response) {
                if (response.getStatus() == DmccResponseStatus.NO_ERROR) {
                    requestLiveImage(liveImageDataFormat, liveImageDataSize, liveImageDataQuality, liveImageListener);
                } else if (liveImageListener != null) {
                    liveImageListener.onLiveImageArrived(readingSystem, null);
                }
            }
        });
    }

    /**
     * Disables live image transmission to client application.
     */
    public void disableLiveImage() {
        // The image already requested is still delivered to the listener; the loop then stops.
        liveImageEnabled = false;

        //SET LIVEIMG.MODE 0 = disable image polling
        sendCommand("SET LIVEIMG.MODE 0");
    }

    /**
     * Enables periodic heartbeats.
     * @param interval Time between heartbeat requests
     */
    public void enableHeartbeat(int interval) {
        heartbeatEnabled = true;
        heartbeatInterval = interval;

        if (connectionState == ConnectionState.Connected) {
            cancelHeartbeat();
            scheduleHeartbeat();
        }
    }

    /**
     * Disables heartbeat.
     */
    public void disableHeartbeat() {
        heartbeatEnabled = false;
        cancelHeartbeat();
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
