/*
 * getValue gives the number sent for a format: 0 for bitmap, 1 for JPEG.
 */
package com.solvilio.cmbsdk.enums;

/** The image format asked for with LIVEIMG.SEND. */
public enum ImageFormat {
    BITMAP(0),
    JPEG(1);

    private final int value;

    ImageFormat(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
