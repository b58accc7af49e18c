/*
 * Holds the fields of one decoded DMCC message, which DmccParser fills in as header, status,
 * payload and binary bytes arrive. The defaults stand for parts the stream did not contain: ids of
 * -1, Unknown message and status-request types, NO_ERROR status, an empty payload and an empty
 * binary stream.
 */
package com.solvilio.cmbsdk;

import java.io.ByteArrayOutputStream;

/**
 * Implementation of a Dmcc message.
 */
class DmccMessage {

    private int commandId = -1;
    private MessageType messageType = MessageType.Unknown;
    private StatusCodeRequestType statusCodeRequestType = StatusCodeRequestType.Unknown;
    private int responseId = -1;
    private DmccResponseStatus status = DmccResponseStatus.NO_ERROR;
    private String payload = "";
    /**
     * DmccParser.startBinaryData replaces this with a stream presized to the announced length, and
     * later bytes are written to whichever stream is current.
     */
    private ByteArrayOutputStream binaryData = new ByteArrayOutputStream();

    DmccMessage() {
    }

    int getCommandId() {
        return commandId;
    }

    void setCommandId(int commandId) {
        this.commandId = commandId;
    }

    void setMessageType(MessageType messageType) {
        this.messageType = messageType;
    }

    void setStatusCodeRequestType(StatusCodeRequestType statusCodeRequestType) {
        this.statusCodeRequestType = statusCodeRequestType;
    }

    int getResponseId() {
        return responseId;
    }

    void setResponseId(int responseId) {
        this.responseId = responseId;
    }

    DmccResponseStatus getStatus() {
        return status;
    }

    /**
     * Finds the numeric code by a linear scan of the DmccResponseStatus values; a code that
     * matches none of them is stored as INVALID_STATUS_CODE rather than rejected.
     */
    void setStatusCode(int responseStatus) {
        DmccResponseStatus responseStatusCode = DmccResponseStatus.INVALID_STATUS_CODE;

        for (DmccResponseStatus status : DmccResponseStatus.values()) {
            if (status.getValue() == responseStatus) {
                responseStatusCode = status;
                break;
            }
        }
        this.status = responseStatusCode;
    }

    String getPayload() {
        return payload;
    }

    void setPayload(String payLoad) {
        this.payload = payLoad;
    }

    ByteArrayOutputStream getBinaryData() {
        return binaryData;
    }

    void setBinaryData(ByteArrayOutputStream binaryData) {
        this.binaryData = binaryData;
    }
}
