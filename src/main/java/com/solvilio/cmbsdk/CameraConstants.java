/*
 * Fixed values of the reader: the default decode thread count and the symbology categories that
 * share a multicode result limit. The private constructor keeps it uninstantiable.
 */
package com.solvilio.cmbsdk;

/**
 * Constants of the phone-camera reader.
 */
final class CameraConstants {
    /**
     * Default number of frames decoded at the same time (CameraConnector.threadsUsed).
     */
    static final int DEFAULT_THREADS_USED = 2;

    /**
     * Groups of decoder result types that share a per-type result limit in multicode reading.
     */
    enum SymbologyCategory {
        DATA_MATRIX,
        DOT_CODE,
        QR_MAXI_AZTEC_CODE,
        ONED_STACKED_POSTAL
    }

    private CameraConstants() {
    }
}
