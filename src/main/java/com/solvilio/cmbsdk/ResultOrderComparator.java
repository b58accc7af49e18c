/*
 * Sorts decode results into reading order for the frame's rotation by comparing one corner of each
 * result's location. It uses p1.y for orientations 1 and 3 and p4.x otherwise, with the order
 * reversed for 2 and 3.
 */
package com.solvilio.cmbsdk;

import com.lormebex.BarcodeScanner;

import java.util.Comparator;

class ResultOrderComparator implements Comparator {

    private int orientation;

    public ResultOrderComparator(int frameOrientation) {
        this.orientation = frameOrientation;
    }

    /**
     * Orders two results by the position of their location points, along an axis chosen by the frame orientation.
     */
    public int compareResults(BarcodeScanner.MWResult one, BarcodeScanner.MWResult another) {

        // For example, with orientation 0, results whose p4.x values are 10 and 30 compare
        // negative, so the first sorts earlier; with orientation 2 the same pair sorts the other
        // way.
        switch (orientation) {
            case 1:
                return Float.compare(one.locationPoints.p1.y, another.locationPoints.p1.y);
            case 2:
                return Float.compare(another.locationPoints.p4.x, one.locationPoints.p4.x);
            case 3:
                return Float.compare(another.locationPoints.p1.y, one.locationPoints.p1.y);
            default:
                return Float.compare(one.locationPoints.p4.x, another.locationPoints.p4.x);

        }

    }

    @Override
    public int compare(Object o1, Object o2) {
        return compareResults((BarcodeScanner.MWResult)o1, (BarcodeScanner.MWResult)o2);
    }
}
