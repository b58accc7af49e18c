/*
 * Three 16:9 preview sizes. toPoint gives width by height as in landscape, and toRotatedPoint
 * swaps them, so FHD becomes 1080 by 1920 for a portrait preview. Each call builds a new Point, so
 * callers may change it freely.
 */
package com.solvilio.cmbsdk.enums;

import android.graphics.Point;

/** The camera preview sizes, in landscape (width above height). */
public enum CameraPreviewResolution {
    HD(1280, 720),
    FHD(1920, 1080),
    QHD(2560, 1440);

    private final int width;
    private final int height;

    CameraPreviewResolution(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public Point toPoint() {
        return new Point(width, height);
    }

    /** The size as a portrait preview sees it: width and height swapped. */
    public Point toRotatedPoint() {
        return new Point(height, width);
    }
}
