/*
 * Example: QUARTER has value 2, so an image that is 1280 wide at full size arrives 1280 / 2^2 =
 * 320 wide.
 */
package com.solvilio.cmbsdk.enums;

/** The scale of an image asked for with LIVEIMG.SEND: 1/2^value of the full size. */
public enum ImageSize {
    FULL(0),
    HALF(1),
    QUARTER(2),
    EIGHTH(3);

    private final int value;

    ImageSize(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
