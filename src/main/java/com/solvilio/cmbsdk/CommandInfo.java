package com.solvilio.cmbsdk;

import com.solvilio.cmbsdk.interfaces.AsyncResult;
import com.solvilio.cmbsdk.interfaces.Logger;

import java.util.Date;
import java.util.concurrent.TimeoutException;

import lombok.SneakyThrows;

/**
 * A class implementing the {@link com.solvilio.cmbsdk.interfaces.AsyncResult} interface that represents the asynchronous
 * result of sending a DMCC command.
 * It stores information about the command which it represents. The request is completed or ended with an error
 * through {@link CommandInfo#setComplete(DmccResponse)} and {@link CommandInfo#setError(Exception)}, and its
 * result is waited for through {@link AsyncResult#get} and {@link AsyncResult#get(long)}.
 */
class CommandInfo implements AsyncResult, Runnable {

    /**
     * Implements both the waiting side through get() and the timeout side through run(). Exactly
     * one of setComplete, setError or run's timeout ever takes effect, and every later call is
     * ignored.
     */
    private DataManSystem system;
    private int commandId;
    private String command;
    private byte[] binaryData;
    private int timeout;
    private boolean expectBinaryResponse;
    private DmccResponse response;
    private DataManSystem.OnResponseReceivedListener listener;
    /**
     * Together with currentTime(), this is the base of the round-trip time. It is taken at
     * construction, so the round trip also counts any time spent before the command was actually
     * sent.
     */
    protected Date startTime;
    private Date endTime;
    /**
     * This is read without the lock in isCompleted() and in run()'s fast path. It is only written
     * under the lock, after response has been set, so a reader that sees true also sees the
     * response.
     */
    private volatile boolean completed;
    private Exception error;
    private final Object lock = new Object();

    /**
     * Constructs a new {@link CommandInfo} instance suitable for storing information about the asynchronous
     * result of executing a DMCC command.
     * @param system the {@link DataManSystem} that is executing the command.
     * @param id the unique ID of the command.
     * @param command the actual command text to be executed
     * @param binaryData a byte array to be sent along with the command, <b>null</b> if no binary data
     *                   is used with the command.
     * @param timeout the timeout set for receiving a response for the command.
     * @param expectBinaryResponse when <b>true</b> indicates that the response for the command is
     *                             expected to have binary data.
     * @param listener an {@link DataManSystem.OnResponseReceivedListener} instance to get notified
     *                 when a response for the command is received.
     */
    CommandInfo(DataManSystem system, int id, String command, byte[] binaryData, int timeout, boolean expectBinaryResponse, DataManSystem.OnResponseReceivedListener listener) {
        this.system = system;
        this.commandId = id;
        this.command = command;
        this.binaryData = binaryData;
        this.timeout = timeout;
        this.expectBinaryResponse = expectBinaryResponse;
        this.listener = listener;
        startTime = currentTime();
    }

    /**
     * Nothing is posted when there is no listener. The response is read when the posted task runs;
     * it no longer changes once completed is set.
     */
    private void notifyListener() {
        if (listener != null) {
            system.getHandler().post(new Runnable() {
                @Override
                public void run() {
                    DataManSystem.OnResponseReceivedListener callback = listener;
                    if (callback != null) {
                        callback.onResponseReceived(system, response);
                    }
                }
            });
        }
    }

    /**
     * Logs only when the system has a logger and that logger is enabled.
     */
    private void log(String function, String message){
        final Logger l = system.getLogger();
        if(l != null && l.isEnabled()) {
            l.log(function, message);
        }
    }

    int getCommandId() {
        return commandId;
    }

    /**
     * Gets the string containing the actual command sent to the device to be executed.
     * @return the actual text of the command sent to the device.
     */
    String getCommand() {
        return command;
    }

    byte[] getBinaryData() {
        return binaryData;
    }

    /**
     * Checks if the command has completed, either successfully or with an error.
     * @return <b>true</b> if the command has completed, otherwise <b>false</b>.
     */
    @Override
    public boolean isCompleted() {
        return completed;
    }

    /**
     * Gets the timeout for receiving a response to a command,
     * exceeding this timeout results in a {@link java.util.concurrent.TimeoutException}.
     * @return the timeout for receiving a response
     */
    int getTimeout() {
        return this.timeout;
    }

    /**
     * Gets a value indicating whether a response with binary data is expected after the command is executed.
     * @return <b>true</b> if a response with binary data is expected
     * after the command is executed, otherwise <b>false</b>.
     */
    boolean expectsBinaryResponse() {
        return this.expectBinaryResponse;
    }

    /**
     * Gets the error object generated previously during executing the command.
     * @return the Error generated previously when executing the command, null if no error occurred.
     */
    Exception getError() {
        return this.error;
    }

    /**
     * Both the start time and the end time come from here, so overriding this controls the
     * measured round-trip time.
     */
    protected Date currentTime() {
        return new Date();
    }

    /**
     * This function is used in the {@link CommandInfo#get()} and {@link CommandInfo#get(long)} methods and
     * should be called after the response for the command that this object represents is received
     * to release the waiting.
     *
     * @param commandResponse the response received from the device corresponding to this command.
     */
    void setComplete(DmccResponse commandResponse) {
        // The first completion wins. A response arriving after a timeout or an error is silently
        // dropped. commandResponse must not be null, because its round-trip time is set.
        synchronized (lock) {
            // Notify threads only if they are waiting not if they are already released (e.g. timed out)
            if (completed) {
                return;
            }

            log("CommandInfo.setComplete", String.format("Command \"%s\" [#%d] completed successfully.", command, commandId));

            endTime = currentTime();
            response = commandResponse;
            // The round trip is in milliseconds. For example, a start of 1000 and an end of 1250
            // give 250.
            response.setCommandRoundtripTime(endTime.getTime() - startTime.getTime());
            completed = true;

            // The waiting threads will be woken up after returning from this method
            // and releasing the synchronized block.
            lock.notifyAll();
            // Only posts to the system's handler, so the listener runs on that handler's thread
            // and not while this lock is held.
            notifyListener();
        }
    }

    /**
     * This function is used in the {@link CommandInfo#get()} and {@link CommandInfo#get(long)} methods and
     * should be called when an error occurs during executing the command that this object represents
     * to release the waiting.
     * @param error the Error to be stored in the response.
     */
    void setError(Exception error) {
        // Stores the error and wraps it in a DmccResponse, so get() returns that response instead
        // of throwing. It is ignored if the command has already completed.
        synchronized (lock) {
            // Notify threads only if they are waiting not if they are already released
            if (completed) {
                return;
            }

            log("CommandInfo.setError", String.format("Command \"%s\" [#%d] completed with error.", command, commandId));

            endTime = currentTime();
            this.error = error;

            response = new DmccResponse(error);
            response.setCommandRoundtripTime(endTime.getTime() - startTime.getTime());
            completed = true;

            // The waiting threads will be woken up after returning from this method
            // and releasing the synchronized block.
            lock.notifyAll();
            notifyListener();
        }
    }

    /**
     * A blocking method which waits until a response is received from the device corresponding to
     * the sent command and returns with the {@link DmccResponse} object when the execution of the
     * command completes.
     * Used in {@link CommandInfo} to implement {@link AsyncResult}.
     * @return the {@link DmccResponse} received as a response for the command
     */
    @Override
    @SneakyThrows
    public DmccResponse get() {
        synchronized (lock) {
            // If the command has already completed, this returns at once without waiting.
            if (!completed) {
                log("CommandInfo.get", String.format("Waiting for command \"%s\" [#%d] to complete.", command, commandId));

                lock.wait();
            }
        }
        return response;
    }

    /**
     * A blocking method which waits until a response is received from the device corresponding
     * the sent command and returns with the {@link DmccResponse} object when the execution of the
     * command completes or with an error if the waiting timed out.
     * Used in {@link CommandInfo} to implement {@link AsyncResult}.
     * @param timeoutMilliseconds the timeout value in milliseconds for receiving a response.
     *                            If the timeout elapsed a {@link TimeoutException} is thrown.
     * @return the {@link DmccResponse} received as a response for the command
     */
    @Override
    @SneakyThrows
    public DmccResponse get(long timeoutMilliseconds) {
        synchronized (lock) {
            if (!completed) {
                log("CommandInfo.get", String.format("Waiting for command \"%s\" [#%d] to complete with timeout = %d.", command, commandId, timeoutMilliseconds));

                // As with Object.wait, a timeout of 0 waits until notified and a negative timeout
                // throws IllegalArgumentException.
                lock.wait(timeoutMilliseconds);
                if (!completed) {
                    // Timeout reached, command didn't complete, report that it timed out
                    log("CommandInfo.get", String.format("Waiting timed out for command \"%s\" [#%d]", command, commandId));
                    // Thrown unchecked through SneakyThrows. Only the waiting ends; the command
                    // itself stays pending until run() or a response completes it.
                    throw new TimeoutException();
                }
            }
        }
        return response;
    }

    /**
     * This is the timeout action for the command. It reports a TimeoutException only if this call
     * is the one that takes the command out of the system's pending commands.
     */
    @Override
    public void run() {
        // the response already arrived
        if (completed) {
            return;
        }

        // A null result means the command was already taken out of the pending commands, so the
        // timeout is dropped here.
        synchronized (lock) {
            // the command is no longer pending
            if (system.getPendingCommands().remove(commandId) == null) {
                return;
            }
        }

        log("CommandInfo.run", String.format("Command \"%s\" [#%d] timed out, removing from queue.", command, commandId));

        // timeout the request
        setError(new TimeoutException());
    }
}
