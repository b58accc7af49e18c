/*
 * getValue gives the number each status carries on the wire. Codes 0 to 8 name kinds of reply or
 * result, 101 to 105 name errors, and -1 stands apart as INVALID_STATUS_CODE.
 */
package com.solvilio.cmbsdk;

/**
 * The status between "[" and "]" of a DMCC reply or result message. These numbers are the single
 * source for every side of the protocol.
 */
public enum DmccResponseStatus {
    INVALID_STATUS_CODE(-1),
    NO_ERROR(0),
    READ_STRING(1),
    XML_RESULT(2),
    XML_STATISTICS(3),
    IMAGE(4),
    IMAGE_GRAPHICS(5),
    TRAINIG_RESULT(6),
    CODE_QUALITY_DATA(7),
    STATUS_EVENT(8),
    INVALID_COMMAND(101),
    INVALID_PARAM_OR_MISSING_FEATURE(102),
    INCORRECT_CHECKSUM(103),
    PARAMETER_REJECTED(104),
    READER_OFFLINE(105);

    private final int value;

    DmccResponseStatus(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
