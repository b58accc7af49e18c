/*
 * Each value is a distinct bit, so the sum of any set has no overlap: READ_STRING plus IMAGE gives
 * 1 + 8 = 9. NONE adds nothing.
 */
package com.solvilio.cmbsdk.enums;

/**
 * The result messages a session subscribes to. The values are bit flags summed into
 * "SET DATA.RESULT-TYPE n".
 */
public enum ResultType {
    NONE(0),
    READ_STRING(1),
    READ_XML(2),
    XML_STATISTICS(4),
    IMAGE(8),
    IMAGE_GRAPHICS(16),
    TRAINING_RESULTS(32),
    CODE_QUALITY_DATA(64),
    XML_CONTENT(128);

    private final int value;

    ResultType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
