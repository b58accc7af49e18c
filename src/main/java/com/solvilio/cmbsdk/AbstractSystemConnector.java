/*
 * Logs in over a byte stream, then runs one reader thread and one single-threaded writer executor
 * for the connection. open() waits for the link through awaitConnectionReady and sends the login
 * lines. Only after a successful login does it create the writer executor and start the
 * ReaderTask, which forwards each received chunk to the message sender as READ. Byte writes,
 * commands and the closing DisconnectTask all go through the same executor, so they reach the
 * stream in submit order. Subclasses supply the raw read, write, ready-wait and close operations.
 */
package com.solvilio.cmbsdk;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.solvilio.cmbsdk.enums.SystemConnectorMessageType;
import com.solvilio.cmbsdk.enums.SystemConnectorState;
import com.solvilio.cmbsdk.exceptions.LoginFailedException;
import com.solvilio.cmbsdk.interfaces.Logger;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Abstract superclass for types that implement {@link com.solvilio.cmbsdk.SystemConnector}.
 */
public abstract class AbstractSystemConnector implements SystemConnector, Application.ActivityLifecycleCallbacks {

    /**
     * Taken by open, close, DisconnectTask, ByteWriteTask and the reader for each chunk;
     * CommandWriterTask writes without it.
     */
    protected final Object syncLock = new Object();
    /**
     * Volatile because getState, close and the tasks read it outside syncLock; it moves Closed,
     * Opening, Open, Closing, Closed, or from Opening back to Closed when open fails.
     */
    protected volatile SystemConnectorState state = SystemConnectorState.Closed;
    /**
     * Starts at the epoch (Date(0)) and is refreshed after a successful login and on every read
     * that returns bytes; writes do not touch it.
     */
    private Date lastOperationTime = new Date(0);
    private SystemConnectorMessageSender connectionHandler;
    protected Logger logger;
    /**
     * Tags traffic log entries; taken from the logger when one is set, otherwise counted up on
     * each open.
     */
    protected int sessionId = 0;

    private ReaderTask readerTask;
    protected ExecutorService writerExecutor;

    /**
     * Cleared at the start of each open; while set, queued byte writes are skipped and the reader
     * drops received data and stops.
     */
    protected volatile AtomicBoolean abortRequested = new AtomicBoolean(false);

    public SystemConnectorState getState() {
        return state;
    }

    public Date getLastOperationTime() {
        return lastOperationTime;
    }

    public Logger getLogger() {
        return logger;
    }

    public void setLogger(Logger logger) {
        this.logger = logger;
    }

    public void setConnectionHandler(SystemConnectorMessageSender connectionHandler) {
        this.connectionHandler = connectionHandler;
    }

    public void open(String userName, String password) {
        open(userName, password, 0);
    }

    /**
     * timeout is in milliseconds and 0 means no limit; it covers both awaitConnectionReady and
     * login. A call while Open or Opening returns at once without error. Any failure, including a
     * rejected login, leaves the connector Closed with the stream closed and rethrows the original
     * exception.
     */
    public void open(String userName, String password, int timeout) {
        // Reset so a flag left from the previous session does not make the new reader or writes
        // discard data.
        abortRequested.set(false);
        // Avoid creating multiple connections.
        synchronized (syncLock) {
            if (state == SystemConnectorState.Open
                    || state == SystemConnectorState.Opening) {
                // There is no point to call Connect multiple times.
                return;
            }

            this.state = SystemConnectorState.Opening;
            if (logger != null) {
                sessionId = logger.getNextUniqueSessionId();
            } else {
                sessionId++;
            }
            logMessage("Connector.connect", String.format("Connecting, timeout = %s...",
                    timeout > 0 ? timeout + "ms" : "infinite"));

            int elapsedTime;
            try {
                elapsedTime = awaitConnectionReady(timeout);

                // Login gets what remains of the budget: with timeout 10000 and 3000 ms spent
                // waiting for the link, it gets 7000; a timeout of 0 passes 0, meaning no limit.
                if (!login(userName, password, timeout == 0 ? 0 : timeout - elapsedTime)) {
                    throw new LoginFailedException();
                }

                lastOperationTime = new Date();

                // The executor and reader are created only after login, so login's own reads do
                // not compete with the reader thread, and bytes received up to then are consumed
                // by login rather than forwarded as READ.
                writerExecutor = Executors.newSingleThreadExecutor();
                readerTask = new ReaderTask();
                new Thread(readerTask).start();

                this.state = SystemConnectorState.Open;
                logMessage("Connection.connect", "Connection succeeded.");
            } catch (Exception e) {
                this.state = SystemConnectorState.Closed;
                // Runs while still holding syncLock, so a close() waiting on the lock then sees
                // Closed and treats the connector as already closed.
                closeStream();

                logMessage("Connector.connect", "Failed to connect.");
                // Rethrows the caught exception as is, checked ones included, even though open
                // declares none.
                throw sneakyThrow(e);
            }
        }
    }

    /**
     * Returns the milliseconds spent waiting, which open subtracts from the login budget.
     */
    protected abstract int awaitConnectionReady(int timeout);

    /**
     * Marks the connector Closing under syncLock. If it was Open or Opening, it queues
     * DisconnectTask behind any pending writes and waits for the executor to drain; otherwise it
     * goes straight to Closed. The wait is capped at 4900 ms, so the state may still be Closing
     * when this returns.
     */
    public void close() {
        // Read before taking the lock, so the state as it was before this call's own Closing
        // update decides the path below.
        SystemConnectorState preDisconnectState = state;
        synchronized (syncLock) {
            // An open that failed while this waited for the lock has already closed the stream.
            if (preDisconnectState == SystemConnectorState.Opening && state == SystemConnectorState.Closed) {
                preDisconnectState = state;
            }
            state = SystemConnectorState.Closing;
            logMessage("Connector.disconnect", "Disconnecting...");
        }

        if (preDisconnectState == SystemConnectorState.Open ||
                preDisconnectState == SystemConnectorState.Opening) {

            if (writerExecutor != null && !writerExecutor.isShutdown()) {
                try {
                    // Disconnect needs to wait so all enqueued data is flushed.
                    writerExecutor.execute(new DisconnectTask());
                } catch (RejectedExecutionException ignore) {
                    // if the disconnect task was not successfully queued this is considered not an error
                }

                // Block until task queue finishes
                writerExecutor.shutdown();
                try {
                    // The result of the wait is not checked, so close returns after 4900 ms even
                    // if DisconnectTask has not run yet.
                    writerExecutor.awaitTermination(4900L, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                    // if the disconnect task has been interrupted finishing the disconnect is not an issue
                }
            }

        } else {
            // Closed, Closing or any other state: there is nothing to flush, so the state just
            // becomes Closed without closing the stream or sending DISCONNECTED.
            state = SystemConnectorState.Closed;
        }

        logMessage("Connector.disconnect", "Disconnection succeeded.");
    }

    public int read(byte[] buffer, int offset, int count) {
        return read(buffer, offset, count, 0);
    }

    /**
     * Delegates to readRawBytes; only a positive count refreshes lastOperationTime and is logged
     * as incoming, so 0 and -1 pass through untouched.
     */
    public int read(byte[] buffer, int offset, int count, int timeout) {
        int bytesRead = readRawBytes(buffer, offset, count, timeout);

        if (bytesRead > 0) {
            lastOperationTime = new Date();
            logTraffic(true, buffer, offset, bytesRead);
        }

        return bytesRead;
    }

    /**
     * Queues a write of the whole array, held by reference rather than copied, so the caller must
     * not change it until the task runs. It does nothing when the executor is missing or shut
     * down; a rejected submission is reported as WRITE_ERROR.
     */
    public void writeBytesOnExecutor(final byte[] bytes) {
        if (writerExecutor != null && !writerExecutor.isShutdown()) {
            try {
                writerExecutor.execute(new ByteWriteTask(bytes, 0, bytes.length));
            } catch (Exception e) {
                sendMessageToHandler(SystemConnectorMessageType.WRITE_ERROR, e);
            }
        }
    }

    /**
     * Same guard as writeBytesOnExecutor, but the submission failure is also logged.
     */
    protected void runOnWriterExecutor(Runnable task) {
        if (writerExecutor != null && !writerExecutor.isShutdown()) {
            try {
                writerExecutor.execute(task);
            } catch (Exception e) {
                logMessage("Connector.runOnWriterExecutor", "runOnWriterExecutor " + e.toString());
                sendMessageToHandler(SystemConnectorMessageType.WRITE_ERROR, e);
            }
        }
    }

    /**
     * The command is written on the writer executor after any writes queued earlier; the listener
     * is told about it there, before the bytes go out.
     */
    void submitCommand(CommandInfo commandInfo, String extraHeaderData, Charset charset, boolean writeBinaryDataInChunks, CommandListener listener) {
        runOnWriterExecutor(new CommandWriterTask(commandInfo, extraHeaderData, charset,
                writeBinaryDataInChunks, listener));
    }

    interface CommandListener {
        void onCommandInfoHandled(CommandInfo commandInfo);
    }

    protected void writeText(String text) {
        // String.getBytes replaces characters outside US-ASCII with '?', so such characters are
        // not sent as typed.
        byte[] bytes = text.getBytes(StandardCharsets.US_ASCII);
        writeBytes(bytes, 0, bytes.length);
    }

    protected void writeBytes(byte[] bytes, int offset, int count) {
        try {
            // Traffic is logged before the write, so a write that then fails still appears in the
            // traffic log; the exception is logged and rethrown to the caller.
            logTraffic(false, bytes, offset, count);
            writeRawBytes(bytes, offset, count);
        } catch (Exception e) {
            logMessage("Connector.write", "Exception occured: " + e.getMessage());
            throw e;
        }
    }

    public void sendMessageToHandler(SystemConnectorMessageType what) {
        sendMessageToHandler(what, null);
    }

    /**
     * With no connection handler set, the message is dropped. A null parameter selects the
     * one-argument form of the sender.
     */
    public void sendMessageToHandler(SystemConnectorMessageType what, Object parameter) {
        if (connectionHandler != null) {
            if (parameter != null) {
                connectionHandler.sendMessageToHandler(what, parameter);
            } else {
                connectionHandler.sendMessageToHandler(what);
            }
        }
    }

    protected void logMessage(String source, String message) {
        if (logger != null && logger.isEnabled()) {
            logger.log(source, message);
        }
    }

    protected void logTraffic(boolean incoming, byte[] buffer, int index, int length) {
        if (logger != null && logger.isEnabled()) {
            logger.logTraffic(sessionId, incoming, buffer, index, length);
        }
    }

    /**
     * Sends the user name, password and a result-type setting as CRLF lines, then reads replies
     * until the first complete line. A line containing "Login failed" returns false, and any other
     * first line returns true. End of stream or passing the deadline returns false. Only a failure
     * to write the user name throws; failures on the other two lines are ignored. Bytes after that
     * first line in the same read are not kept.
     */
    protected boolean login(String userName, String password, int timeout) {

        byte[] buffer = new byte[1024];
        StringBuilder readStr = new StringBuilder();

        try {
            writeText(userName + "\r\n");
        } catch (Exception e) {
            throw sneakyThrow(new IOException("Failed to write to stream", e));
        }

        try {
            writeText(password + "\r\n");
            writeText("||;1>SET DATA.RESULT-TYPE 0\r\n");
        } catch (Exception ignore) {
        }


        // With timeout 0 the loop condition ignores the deadline. Otherwise, for example with
        // timeout 7000, reading stops once 7000 ms have passed, though a read already in progress
        // can overrun by up to its own 5000 ms.
        Date loginDeadline = new Date(new Date().getTime() + timeout);
        while (timeout == 0 || loginDeadline.getTime() - new Date().getTime() > 0) {
            // Each read waits at most 5000 ms, so the deadline is checked at least that often; a
            // 0-byte result just loops.
            int bytesRead = read(buffer, 0, buffer.length, 5000);
            if (bytesRead == 0) continue;
            if (bytesRead == -1) break;
            // Cycle chars till we find a '\n' or read the whole buffer
            charLoop:
            for (int i = 0; i < bytesRead; i++) {
                // Bytes are appended to readStr one at a time as chars, so a reply line can be
                // assembled across several reads before its '\n' arrives.
                readStr.append((char) buffer[i]);
                if (buffer[i] == '\n') {
                    if (readStr.toString().contains("Login failed")) {
                        return false;
                    } else if (readStr.toString().contains("Login succeeded")) {
                        // Check rest of buffer for data, if no data left, read from buffer
                        boolean readNextBuffer = true;
                        for (int j = i; j < bytesRead; j++) {
                            if (buffer[j] == '\n') {
                                readNextBuffer = false;
                                break;
                            }
                        }
                        while (readNextBuffer) {
                            if (timeout != 0 && loginDeadline.getTime() - new Date().getTime() <= 0) {
                                // The stream was still not at EOL and time is up
                                continue charLoop;
                            }
                            bytesRead = read(buffer, 0, buffer.length, 5000);
                            if (bytesRead == 0) continue;
                            if (bytesRead == 1) {
                                // There is data after the "Succeeded"
                                // check if it it lands on a EOL so when the reader picks it up right away it will get a EOL
                                for (int j = 0; j < bytesRead; j++) {
                                    if (buffer[j] == '\n') {
                                        return true;
                                    }
                                }
                                // Continue trying to find an EOL but not waste time reading everyting up to it
                                continue;
                            }
                            return false;
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Callers treat -1 as end of stream and 0 as nothing read within the timeout; a timeout of 0
     * is what the no-timeout read overload passes.
     */
    protected abstract int readRawBytes(byte[] buffer, int offset, int count, int timeout);

    protected abstract void writeRawBytes(byte[] buffer, int offset, int count);

    /**
     * Called by a failed open and by DisconnectTask, both times under syncLock.
     */
    protected abstract void closeStream();

    /**
     * Every lifecycle callback here is empty; subclasses can override the ones they need.
     */
    public void onActivityCreated(Activity activity, Bundle bundle) {
    }

    public void onActivityStarted(Activity activity) {
    }

    public void onActivityResumed(Activity activity) {
    }

    public void onActivityPaused(Activity activity) {
    }

    public void onActivityStopped(Activity activity) {
    }

    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
    }

    public void onActivityDestroyed(Activity activity) {
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at each call site, so the compiler asks for no throws
        // clause. The method never returns; callers write throw sneakyThrow(e) only to end the
        // code path.
        throw (T) thrown;
    }

    /**
     * Started on its own thread by open. It reads with no timeout into one reused buffer and
     * forwards each chunk as READ until it is stopped, interrupted or aborted, or the stream ends.
     */
    private class ReaderTask implements Runnable {

        /**
         * Volatile because DisconnectTask clears it from the writer thread while this loop polls
         * it.
         */
        private volatile boolean running = false;

        public boolean isRunning() {
            return running;
        }

        @Override
        public void run() {
            running = true;
            logMessage("ReaderThread.run", "Starting main loop...");

            byte[] buffer = new byte[16384];
            int bytesRead;

            while (running && !Thread.interrupted()) {
                // Uses the no-timeout overload; a 0 result is only logged and the loop reads
                // again.
                bytesRead = read(buffer, 0, buffer.length);
                if (bytesRead != -1) {
                    if (bytesRead != 0) {
                        synchronized (syncLock) {
                            if (!abortRequested.get()) {
                                // Arrays.copyOf gives the handler its own array, since buffer is
                                // overwritten by the next read.
                                sendMessageToHandler(SystemConnectorMessageType.READ,
                                        Arrays.copyOf(buffer, bytesRead));
                            } else {
                                // Aborted: the chunk is dropped and the loop ends without closing
                                // the connector.
                                running = false;
                            }
                        }
                    } else {
                        logMessage("ReaderThread.run", "0 bytes read");
                    }
                } else {
                    logMessage("ReaderThread.run", "Stream closed");
                    // A reader that DisconnectTask has stopped leaves the connector alone, as it
                    // may already be open again. DisconnectTask stops it under syncLock.
                    synchronized (syncLock) {
                        if (!running) {
                            break;
                        }
                        running = false;
                    }
                    // Called after leaving syncLock. close queues DisconnectTask and waits on the
                    // executor, and DisconnectTask needs syncLock, so holding the lock here would
                    // stall the disconnect until the 4900 ms wait ran out.
                    close();
                    break;
                }
            }
        }

        /**
         * Only clears the flag; a read already blocked carries on until it returns.
         */
        void stop() {
            running = false;
        }
    }

    /**
     * Queued as the last task on the writer executor, so writes queued earlier reach the stream
     * before it is closed.
     */
    protected class DisconnectTask implements Runnable {

        @Override
        public void run() {
            synchronized (syncLock) {
                if (state != SystemConnectorState.Closing) {
                    // E.g. exception already closed the connection
                    return;
                }
                logMessage("Connection.disconnect", "Disconnecting...");
                try {
                    // A closeStream failure is only logged; the state still ends Closed and
                    // DISCONNECTED is still sent.
                    closeStream();
                } catch (Exception ex) {
                    logMessage("Connection.disconnect",
                            "Exception occurred: " + ex.getMessage());
                }

                // Stop reader task if it still runs
                if (readerTask != null && readerTask.isRunning()) {
                    // Stopped and cleared under syncLock, which the reader's end-of-stream check
                    // also takes, so a reader that sees -1 afterwards exits without calling close
                    // again.
                    readerTask.stop();
                    readerTask = null;
                }

                state = SystemConnectorState.Closed;
                sendMessageToHandler(SystemConnectorMessageType.DISCONNECTED);
            }
            logMessage("Connection.disconnect", "Disconnection succeeded.");
        }
    }

    /**
     * Holds the caller's array by reference and runs under syncLock. It skips the write while
     * abortRequested is set and reports write failures as WRITE_ERROR instead of throwing.
     */
    private class ByteWriteTask implements Runnable {

        private final byte[] data;
        private final int offset;
        private final int length;

        ByteWriteTask(byte[] data, int offset, int length) {
            this.data = data;
            this.offset = offset;
            this.length = length;
        }

        @Override
        public void run() {
            synchronized (syncLock) {
                if (!abortRequested.get()) {
                    try {
                        writeBytes(data, offset, length);
                    } catch (Exception e) {
                        sendMessageToHandler(SystemConnectorMessageType.WRITE_ERROR, e);
                    }
                }
            }
        }

    }

    /**
     * The listener is held weakly, so a queued command does not keep it alive. If the listener is
     * collected, the result goes unreported. Otherwise it is called before the write; a failed
     * write then completes the command with the error.
     */
    private class CommandWriterTask implements Runnable {

        private final CommandInfo commandInfo;
        private final String extraHeaderData;
        private final Charset charset;
        private final boolean writeBinaryDataInChunks;
        private final WeakReference<CommandListener> listenerRef;

        private CommandWriterTask(CommandInfo commandInfo, String extraHeaderData, Charset charset,
                                  boolean writeBinaryDataInChunks, CommandListener listener) {
            this.commandInfo = commandInfo;
            this.extraHeaderData = extraHeaderData;
            this.charset = charset;
            this.writeBinaryDataInChunks = writeBinaryDataInChunks;
            this.listenerRef = new WeakReference<>(listener);
        }

        @Override
        public void run() {
            // The command is handed over before it is written, so a reply parsed at once finds it
            // registered.
            CommandListener commandListener = listenerRef.get();
            if (commandListener != null) {
                commandListener.onCommandInfoHandled(commandInfo);
            }

            try {
                writeCommand();
            } catch (Exception ex) {
                logMessage("WriterTask.run", String.format(Locale.getDefault(), "Command \"%s\" [#%d] could not be sent.",
                        commandInfo.getCommand(), commandInfo.getCommandId()));
                // The failure is stored on the command rather than thrown, so the executor thread
                // stays alive for later tasks; the listener has already been given the command.
                commandInfo.setError(ex);
            }
        }

        /**
         * The header line is '||0:<id>;1<extra>>command' plus CRLF. For example, id 7, extra "X"
         * and command "GET A" give "||0:7;1;X>GET A\r\n", and a null or empty extra gives
         * "||0:7;1>GET A\r\n". Any binary data follows directly after it.
         */
        private void writeCommand() throws IOException {
            String extraData = extraHeaderData != null && !extraHeaderData.isEmpty() ?
                    ";" + extraHeaderData : "";
            String commandStr = String.format("||0:%s;1%s>%s\r\n",
                    commandInfo.getCommandId(), extraData, commandInfo.getCommand());

            logMessage("WriterTask.writeCommand", "Sending command [#" +
                    String.format(Locale.getDefault(), "%d", commandInfo.getCommandId()) + "] to wire: "
                    + commandStr.replace("\r\n", ""));
            writeCommandString(commandStr);
            writeBinaryData(commandInfo.getBinaryData());
        }

        private void writeCommandString(String command) throws IOException {
            // The header uses the caller's charset, unlike writeText, which always sends US-ASCII.
            byte[] bytes = command.getBytes(charset);
            try {
                writeBytes(bytes, 0, bytes.length);
            } catch (Exception e) {
                throw new IOException("Command write has failed");
            }
        }

        private void writeBinaryData(byte[] binaryData) throws IOException {
            if (binaryData != null) {
                // Chunked mode issues one write per WRITE_CHUNK_SIZE block, so data two and a half
                // chunks long goes out as two full writes and one half-size write.
                if (writeBinaryDataInChunks) {
                    // Write the data to the stream in chunks.
                    try (ByteArrayInputStream inputStream = new ByteArrayInputStream(binaryData)) {
                        byte[] buffer = new byte[DataManSystem.WRITE_CHUNK_SIZE];
                        int bytesReadCount;
                        // ByteArrayInputStream.read returns -1 once all data is consumed, which
                        // ends the loop.
                        while ((bytesReadCount = inputStream.read(buffer)) > 0) {
                            writeBytes(buffer, 0, bytesReadCount);
                        }
                    } catch (Exception e) {
                        throw new IOException("Command binary data write has failed", e);
                    }
                } else {
                    try {
                        writeBytes(binaryData, 0, binaryData.length);
                    } catch (Exception e) {
                        throw new IOException("Command binary data write has failed", e);
                    }
                }
            }
        }
    }
}
