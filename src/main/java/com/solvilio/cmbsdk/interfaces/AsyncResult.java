/*
 * Poll with isCompleted, or block in get, either without limit or with a timeout in milliseconds.
 */
package com.solvilio.cmbsdk.interfaces;

import com.solvilio.cmbsdk.DmccResponse;

/** The pending response of a DMCC command. */
public interface AsyncResult {
    boolean isCompleted();

    DmccResponse get();

    DmccResponse get(long timeoutMilliseconds);
}
