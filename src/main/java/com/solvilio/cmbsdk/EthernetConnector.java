/*
 * Opens a TCP connection to one address and port and moves raw bytes over it for the base
 * connector. awaitConnectionReady creates the socket and its two streams, writeRawBytes and
 * readRawBytes use those streams, and closeStream releases them, so reads and writes need a
 * completed connect first.
 */
package com.solvilio.cmbsdk;

import com.solvilio.cmbsdk.enums.SystemConnectorState;

import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;

import lombok.SneakyThrows;

class EthernetConnector extends AbstractSystemConnector
{
    /**
     * Set by awaitConnectionReady and cleared by closeStream; readRawBytes changes its read
     * timeout around each read.
     */
    private Socket socket;
    private InputStream inputStream;
    private OutputStream outputStream;

    private InetAddress address;
    private int port;

    EthernetConnector(InetAddress address)
    {
        this(address, 23);
    }

    EthernetConnector(InetAddress address, int port)
    {
        this.address = address;
        this.port = port;
    }

    @SneakyThrows
    @Override
    protected int awaitConnectionReady(int timeout) {
        int elapsedMs = 0;
        long startTimeMs = System.currentTimeMillis();
        this.socket = new Socket();
        SocketAddress socketAddress = new InetSocketAddress(address, port);
        this.socket.connect(socketAddress, timeout);

        inputStream = socket.getInputStream();
        outputStream = socket.getOutputStream();

        elapsedMs = (int) (System.currentTimeMillis() - startTimeMs);
        logMessage("EthernetConnector.connectImpl", String.format("TCP connection opened to %s:%d", this.address.toString(), this.port));

        return elapsedMs;
    }

    @SneakyThrows
    @Override
    protected void closeStream()
    {
        if (inputStream != null)
        {
            inputStream.close();
            inputStream = null;
        }
        if (outputStream != null)
        {
            outputStream.close();
            outputStream = null;
        }
        if (socket != null)
        {
            socket.close();
            socket = null;
        }
    }

    /**
     * Writes straight to the socket stream. It needs a completed awaitConnectionReady first,
     * because outputStream is assigned only there.
     */
    @SneakyThrows
    @Override
    protected void writeRawBytes(byte[] data, int data_offset, int length)
    {
        outputStream.write(data, data_offset, length);
    }

    /**
     * Returns the number of bytes read, 0 on timeout, or -1 on error or when the connector is closed.
     */
    @Override
    protected int readRawBytes(byte[] data, int data_offset, int length, int timeout)
    {
        int bytesRead = 0;
        logMessage("EthernetConnector.readImpl", "Reading with timeout" + timeout + "...");

        try
        {
            // A timeout of 0 lets the read block until data or end of stream arrives. At end of
            // stream, read returns -1, and that value is passed back unchanged.
            socket.setSoTimeout(timeout);
            bytesRead = inputStream.read(data, data_offset, length);
        }
        catch (InterruptedIOException e)
        {
            // SocketTimeoutException is an InterruptedIOException, so an expired timeout lands
            // here. It counts as 0 bytes while the connector is open, but as -1 once the inherited
            // state is Closed.
            if (state != SystemConnectorState.Closed)
            {
                logMessage("EthernetConnector.readImpl", "Operation timed out.");
                bytesRead = 0;
            }
            else
                return -1;
        }
        catch (Exception e)
        {
            // Any other failure returns -1. The log line is left out when the state is Closed, so
            // a read that ends because of closing stays quiet.
            if (state != SystemConnectorState.Closed)
                logMessage("EthernetConnector.readImpl", "Exception occured: " + e.getMessage());
            return -1;
        }
        finally
        {
            try
            {
                // Restores the unlimited default so later socket use is not bound by this read's
                // timeout. It runs on every exit, including the early returns above.
                socket.setSoTimeout(0);
            }
            catch (Exception e)
            {
                // resetting the timeout is best effort
            }
        }

        return bytesRead;
    }
}
