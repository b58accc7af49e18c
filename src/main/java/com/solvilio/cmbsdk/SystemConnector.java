package com.solvilio.cmbsdk;

import com.solvilio.cmbsdk.enums.SystemConnectorMessageType;
import com.solvilio.cmbsdk.enums.SystemConnectorState;
import com.solvilio.cmbsdk.interfaces.Logger;

import java.io.Closeable;
import java.util.Date;

/**
 * Interface designed to implement connector to the scanning device (USB, COM, Bluetooth, etc)
 */
public interface SystemConnector extends Closeable {
    /**
     * Gets current state of connector
     *
     * @return current state
     */
    SystemConnectorState getState();

    /**
     * Returns time of last operation performed by connector.
     *
     * @return operation time
     */
    Date getLastOperationTime();

    /**
     * Instance of current logger in use by the connector
     */
    Logger getLogger();

    /**
     * Attaching logger
     */
    void setLogger(Logger logger);

    /**
     * Sets the handler that receives messages from this connector
     *
     * @param handler connection handler
     */
    void setConnectionHandler(SystemConnectorMessageSender handler);

    /**
     * Open connector using string pattern
     *
     * @param portName   pattern that contains connection information (like port name or vid/pid)
     * @param parameters extra data needed for connection (like baud rate for com port or IP address for WiFi connector)
     */
    void open(String portName, String parameters);

    /**
     * Open connector using string pattern with additional read timeout parameter
     *
     * @param portName    pattern that contains connection information (like port name or vid/pid)
     * @param parameters  extra data needed for connection (like baud rate for com port or IP address for WiFi connector)
     * @param readTimeout read operation timeout parameter
     */
    void open(String portName, String parameters, int readTimeout);

    /**
     * Read data from connected device
     *
     * @param output output buffer
     * @param offset offset
     * @param count  number of bytes to read; this is an upper limit on the number of bytes to be read.
     * @return total number of bytes read into the buffer.
     */
    int read(byte[] output, int offset, int count);


    /**
     * Read data from connected device
     *
     * @param output  output buffer
     * @param offset  offset of data to read
     * @param size    number of bytes to read; this is an upper limit on the number of bytes to be read
     * @param timeout timeout to read data
     * @return total number of bytes read into the buffer.
     */
    int read(byte[] output, int offset, int size, int timeout);


    /**
     * Writes data on executor
     *
     * @param data data to send
     */
    void writeBytesOnExecutor(byte[] data);

    /**
     * Sends message to registered handler/listener
     *
     * @param message message type
     */
    void sendMessageToHandler(SystemConnectorMessageType message);

    /**
     * Sends message to registered handler/listener
     *
     * @param message    message type
     * @param parameters additional parameters
     */
    void sendMessageToHandler(SystemConnectorMessageType message, Object parameters);
}
