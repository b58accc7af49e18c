/*
 * Holds one decode result together with an id and a decode time in milliseconds, all fixed at
 * construction. The symbology group is the only field that can change, and it is attached later
 * through its setter.
 */
package com.solvilio.cmbsdk;

import com.lormebex.BarcodeScanner;

class DecodedBarcode {
    private final int id;
    private final BarcodeScanner.MWResult result;
    /**
     * The constructor does not set this, so it stays null until setSymbologyGroup is called.
     */
    private CameraConstants.SymbologyCategory symbologyGroup;
    private final int decodeTimeMillis;

    DecodedBarcode(int id, BarcodeScanner.MWResult result, int decodeTimeMillis) {
        this.id = id;
        this.result = result;
        this.decodeTimeMillis = decodeTimeMillis;
    }

    public int getId() {
        return this.id;
    }

    public BarcodeScanner.MWResult getResult() {
        return this.result;
    }

    public void setSymbologyGroup(CameraConstants.SymbologyCategory symbologyGroup) {
        this.symbologyGroup = symbologyGroup;
    }

    public CameraConstants.SymbologyCategory getSymbologyGroup() {
        return this.symbologyGroup;
    }

    public int getDecodeTimeMillis() {
        return this.decodeTimeMillis;
    }
}
