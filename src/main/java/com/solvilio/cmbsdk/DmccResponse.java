package com.solvilio.cmbsdk;

import java.util.Arrays;
import java.util.Objects;

/**
 * Represents a DMCC response.
 */
public class DmccResponse {

    private final int commandId;
    private final int responseId;
    private final DmccResponseStatus status;
    private final String payLoad;
    private final Exception error;
    private final byte[] binaryData;

    /** Command round-trip time. */
    private long commandRoundtripTime;

    /**
     * A parsed reply. error stays null.
     */
    DmccResponse(int commandId, int responseId, DmccResponseStatus status, String payLoad, byte[] binaryData) {
        this.commandId = commandId;
        this.responseId = responseId;
        this.status = status;
        this.payLoad = payLoad;
        this.binaryData = binaryData;
        this.error = null;
    }

    /**
     * A failure reply: ids are -1, the status is INVALID_STATUS_CODE and there is no payload or
     * binary data.
     */
    DmccResponse(Exception error) {
        this.error = error;
        this.commandId = -1;
        this.responseId = -1;
        this.status = DmccResponseStatus.INVALID_STATUS_CODE;
        this.payLoad = null;
        this.binaryData = null;
    }

    int getCommandId() {
        return commandId;
    }

    public int getResponseId() {
        return responseId;
    }

    DmccResponseStatus getStatus() {
        return status;
    }

    /**
     * Returns status code of the response.
     *
     * @return an integer value of the status code.
     */
    public int getStatusCode() {
        // A null status is reported as the NO_ERROR code.
        return status != null ? status.getValue() : DmccResponseStatus.NO_ERROR.getValue();
    }

    /**
     * @return a readable string.
     */
    public String getPayLoad() {
        return payLoad;
    }

    public byte[] getBinaryData() {
        return binaryData;
    }

    /**
     * @return exception instance if there is one or null.
     */
    public Exception getError() {
        return error;
    }

    void setCommandRoundtripTime(long commandRoundtripTime) {
        this.commandRoundtripTime = commandRoundtripTime;
    }

    /**
     * Checks if an object is equal to this one.
     *
     * @param obj the object which we wish is equal to this instance.
     * @return {@code true} if the object is equal to this instance and {@code false} otherwise.
     */
    @Override
    public boolean equals(Object obj) {
        // Round-trip time is part of equality, so otherwise identical responses timed differently
        // are not equal. Binary data is compared by content.
        if (this == obj)
            return true;
        if (obj == null || getClass() != obj.getClass())
            return false;
        DmccResponse that = (DmccResponse) obj;
        return commandId == that.commandId &&
                responseId == that.responseId &&
                commandRoundtripTime == that.commandRoundtripTime &&
                status == that.status &&
                Objects.equals(payLoad, that.payLoad) &&
                Arrays.equals(binaryData, that.binaryData) &&
                Objects.equals(error, that.error);
    }

    /**
     * Returns hash code of this instance.
     *
     * @return hash code of this instance.
     */
    @Override
    public int hashCode() {
        // The array is hashed by content separately, because Objects.hash would use its identity
        // and break agreement with equals.
        int result = Objects.hash(commandId, responseId, status, payLoad, error, commandRoundtripTime);
        result = 31 * result + Arrays.hashCode(binaryData);
        return result;
    }
}
