/*
 * Four preset qualities; getValue gives the number sent, and a higher number gives a larger, finer
 * JPEG.
 */
package com.solvilio.cmbsdk.enums;

/** The JPEG quality of an image asked for with LIVEIMG.SEND, 0 to 100. */
public enum ImageQuality {
    LOW(30),
    MEDIUM(50),
    DEFAULT(70),
    HIGH(90);

    private final int value;

    ImageQuality(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
