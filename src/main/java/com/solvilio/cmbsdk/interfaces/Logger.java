/*
 * logTraffic passes a slice of length bytes from offset, marked incoming or outgoing, under a
 * session id taken from getNextUniqueSessionId.
 */
package com.solvilio.cmbsdk.interfaces;

/** Receives the SDK's log messages and the raw traffic of each session. */
public interface Logger {
    boolean isEnabled();

    void log(String source, String message);

    void log(String source, String message, Exception exception);

    void logTraffic(int sessionId, boolean incoming, byte[] buffer, int offset, int length);

    int getNextUniqueSessionId();
}
