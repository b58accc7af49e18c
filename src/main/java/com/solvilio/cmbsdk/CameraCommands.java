/*
 * Holds the phone-camera reader's command table. Each CommandName constant carries its default
 * values, the decoder code mask with its subcode or flag, and four flags: settable, saved, reset
 * by the default command and reset by the device default. A handler group is chosen by comparing a
 * constant's ordinal with groupBounds, so enum order is part of the contract: inserting a constant
 * shifts every later boundary. getName gives the DMCC text, which is also the saved key. The flag
 * and direction tables turn DMCC option numbers into decoder values by index.
 */
package com.solvilio.cmbsdk;

/**
 * The DMCC settings the phone-camera reader answers, and the tables its dispatcher and setting
 * handlers share.
 */
class CameraCommands {
    /**
     * Largest number of frames decoded at the same time; bounds DECODER.THREADS-USED.
     */
    static final int maxThreads = 4;
    /**
     * Pending frames are capped at the same count as decode threads.
     */
    static final int maxPendingFrames = maxThreads;

    static String firmwareVersion = "2.7.9";

    /**
     * The device name is shared by the dispatcher, which sets it, and the DEVICE.NAME handler.
     */
    static String deviceName;

    /**
     * Decoder flags of the C11 check character options 0 and 1, and of the MSI options 0 to 5.
     */
    static final int[] c11CheckFlags = new int[]{1, 2};
    /**
     * The entry for option n is 1 shifted left by n, so MSI option 3 maps to flag 8.
     */
    static final int[] msiCheckFlags = new int[]{1, 2, 4, 8, 16, 32};

    /**
     * Decoder direction masks for DECODER.1D-SYMBOLORIENTATION 0 to 3: horizontal, vertical, both
     * and omnidirectional.
     */
    static final int[] directionValues = new int[]{1, 2, 3, 4};

    /**
     * First ordinal of the handler groups 1 to 8; group 0 starts at ordinal 0.
     */
    static final int[] groupBounds = new int[]{
            CommandName.UPC_EAN_EAN13.ordinal(),
            CommandName.C11_CHKCHAR_OPTION.ordinal(),
            CommandName.C11_CODESIZE_RANGE.ordinal(),
            CommandName.DECODER_EFFORT.ordinal(),
            CommandName.TRIGGER_TYPE.ordinal(),
            CommandName.DECODER_DISPLAY_TARGET.ordinal(),
            CommandName.I2O5_VERIFICATION.ordinal(),
            CommandName.VIBRATION_GOOD.ordinal()
    };

    enum CommandType {
        SET,
        GET,
        OTHER
    }

    /**
     * The settings, in handler groups (see groupBounds). codeIds holds the decoder code mask and
     * the subcode, flag or parameter of the setting. A default of {-501} marks a command the
     * camera does not support.
     */
    enum CommandName {
        // group 0: symbologies on and off; the postal codes (64) are switched by subcode
        SYMBOL_DATAMATRIX(new int[]{0}, new int[]{1}),
        SYMBOL_C39(new int[]{0}, new int[]{2}),
        SYMBOL_DATABAR(new int[]{0}, new int[]{256}),
        SYMBOL_C128(new int[]{0}, new int[]{8}),
        SYMBOL_UPC_EAN(new int[]{0}, new int[]{16}),
        SYMBOL_PDF417(new int[]{0}, new int[]{32}),
        /**
         * The postal codes all share mask 64, and the second value selects the subtype. PLANET,
         * for example, is 64 with subcode 2.
         */
        SYMBOL_POSTNET(new int[]{0}, new int[]{64, 1}),
        SYMBOL_PLANET(new int[]{0}, new int[]{64, 2}),
        SYMBOL_4STATE_IMB(new int[]{0}, new int[]{64, 4}),
        SYMBOL_4STATE_RMC(new int[]{0}, new int[]{64, 8}),
        SYMBOL_AZTECCODE(new int[]{0}, new int[]{128}),
        SYMBOL_QR(new int[]{0}, new int[]{4}),
        SYMBOL_I2O5(new int[]{0}, new int[]{512}),
        SYMBOL_C93(new int[]{0}, new int[]{1024}),
        SYMBOL_CODABAR(new int[]{0}, new int[]{2048}),
        SYMBOL_DOTCODE(new int[]{0}, new int[]{4096}),
        SYMBOL_C11(new int[]{0}, new int[]{8192}),
        SYMBOL_MSI(new int[]{0}, new int[]{16384}),
        SYMBOL_C25(new int[]{0}, new int[]{32768}),
        SYMBOL_MAXICODE(new int[]{0}, new int[]{65536}),

        // group 1: subcodes
        UPC_EAN_EAN13(new int[]{1}, new int[]{16, 1}),
        /**
         * Defaults to 1 and sits under the UPC/EAN mask 16. The group begins at UPC_EAN_EAN13, the
         * first entry of groupBounds.
         */
        UPC_EAN_EAN8(new int[]{1}, new int[]{16, 2}),
        UPC_EAN_UPCA(new int[]{1}, new int[]{16, 4}),
        UPC_EAN_UPCE(new int[]{1}, new int[]{16, 8}),

        // group 2: check options and flags
        C11_CHKCHAR_OPTION(new int[]{0}, new int[]{8192}),
        MSI_CHKCHAR_OPTION(new int[]{0}, new int[]{16384}),
        UPC_EAN_SUPPLEMENT(new int[]{0}, new int[]{16}),
        /**
         * The second value is a flag within the symbology's mask. C39_ASCII, for example, is flag
         * 2 under mask 2.
         */
        I2O5_CHKCHAR(new int[]{0}, new int[]{512, 1}),
        C39_CHKCHAR(new int[]{0}, new int[]{2, 1}),
        C39_ASCII(new int[]{0}, new int[]{2, 2}),
        C93_ASCII(new int[]{0}, new int[]{1024, 1}),

        // group 3: code size ranges, "flag min max"
        C11_CODESIZE_RANGE(new int[]{0, 2, 50}, new int[]{8192}),
        /**
         * The default has flag 0 and a length range of 2 to 50.
         */
        C25_CODESIZE_RANGE(new int[]{0, 2, 50}, new int[]{32768}),
        I2O5_CODESIZE_RANGE(new int[]{0, 2, 50}, new int[]{512}),
        C39_CODESIZE_RANGE(new int[]{0, 2, 50}, new int[]{2}),
        C93_CODESIZE_RANGE(new int[]{0, 2, 50}, new int[]{1024}),
        CODABAR_CODESIZE_RANGE(new int[]{0, 2, 50}, new int[]{2048}),
        MSI_CODESIZE_RANGE(new int[]{0, 2, 50}, new int[]{16384}),

        // group 4: decoder effort and direction, firmware version
        DECODER_EFFORT(new int[]{2}),
        /**
         * The default 2 indexes directionValues and gives 3, both directions.
         */
        DECODER_1D_SYMBOLORIENTATION(new int[]{2}),
        /**
         * All four flags are false: it cannot be set, is not saved and is untouched by either
         * reset.
         */
        DEVICE_FIRMWARE_VER(new int[]{0}, false, false, false, false),

        // group 5: device, trigger, image, output and multicode
        TRIGGER_TYPE(new int[]{2}),
        LIGHT_AIMER(new int[]{0}),
        LIGHT_AIMER_TIMEOUT(new int[]{0}),
        IMAGE_FORMAT(new int[]{1}),
        IMAGE_QUALITY(new int[]{50}),
        IMAGE_SIZE(new int[]{1}),
        /**
         * Settable, but neither saved nor restored by either reset command.
         */
        DATA_RESULT_TYPE(new int[]{1}, true, false, false, false),
        DEVICE_ID(new int[]{0}),
        COM_DMCC_RESPONSE(new int[]{0}, true, false, false, false),
        COM_DMCC_HEADER(new int[]{1}, true, false, false, false),
        MULTICODE_ALLOW_REREAD(new int[]{0}),
        FOCUS_FOCUSTIME(new int[]{3}),
        DECODER_MAX_SCAN_TIMEOUT(new int[]{60}),
        BEEP_GOOD(new int[]{1, 1}),
        /**
         * Restored by the device default but not by the plain default.
         */
        DEVICE_NAME(new int[]{0}, true, true, false, true),
        LIGHT_INTERNAL_ENABLE(new int[]{0}),
        DEVICE_SERIAL_NUMBER(new int[]{0}, false, false, false, false),
        DEVICE_TYPE(new int[]{0}, false, false, false, false),
        MULTICODE_ALLOW_PARTIAL(new int[]{0}),
        MULTICODE_NUMBER_OF_CODES(new int[]{1}),
        MULTICODE_MAX_NUMBER_OF_CODES(new int[]{0, 1}),
        /**
         * Symbology switches placed here are handled by group 5, because position decides the
         * group, not the name.
         */
        SYMBOL_MICROPDF417(new int[]{0}, new int[]{32, 2}),
        SYMBOL_TELEPEN(new int[]{0}, new int[]{131072}),
        /**
         * -501 as the only default marks both as unsupported, and all their flags are false.
         */
        BEEP(new int[]{-501}, false, false, false, false),
        TRIGGER(new int[]{-501}, false, false, false, false),

        // group 6: region of interest, zoom, threads and target
        DECODER_DISPLAY_TARGET(new int[]{0}),
        DECODER_USE_CENTERING(new int[]{1}),
        DECODER_TARGET_DECODING(new int[]{0}),
        DECODER_ROI_PERCENT(new int[]{2, 96, 2, 96}),
        CAMERA_ZOOM(new int[]{0}),
        CAMERA_ZOOM_PERCENT(new int[]{150, 300}),
        /**
         * Defaults to 2 and is bounded by maxThreads.
         */
        DECODER_THREADS_USED(new int[]{CameraConstants.DEFAULT_THREADS_USED}),
        DECODER_CENTERING_WINDOW(new int[]{50, 50, 10, 10}),
        DECODER_REREAD_TIME(new int[]{1000}),
        SYMBOL_C39_CONVERT_TO_C32(new int[]{0}, new int[]{2, 4}),
        DATABAR_GROUP(new int[]{0}, new int[]{256, 1}),
        SYMBOL_4STATE_AUS(new int[]{0}, new int[]{64, 16}),

        // group 7: verification (parameter 1) and quiet zone (parameter 2), QR subcodes
        I2O5_VERIFICATION(new int[]{0}, new int[]{512, 1}),
        /**
         * Parameter 1 under each symbology's mask, with verification off by default.
         */
        MSI_VERIFICATION(new int[]{0}, new int[]{16384, 1}),
        C93_VERIFICATION(new int[]{0}, new int[]{1024, 1}),
        C39_VERIFICATION(new int[]{0}, new int[]{2, 1}),
        C11_VERIFICATION(new int[]{0}, new int[]{8192, 1}),
        UPC_EAN_VERIFICATION(new int[]{0}, new int[]{16, 1}),
        C128_VERIFICATION(new int[]{0}, new int[]{8, 1}),
        CODABAR_VERIFICATION(new int[]{0}, new int[]{2048, 1}),
        C25_VERIFICATION(new int[]{0}, new int[]{32768, 1}),
        TELEPEN_VERIFICATION(new int[]{0}, new int[]{131072, 1}),
        DATABAR_VERIFICATION(new int[]{0}, new int[]{256, 1}),
        /**
         * QR_MICRO defaults to off and QR_MODEL2 to on. Both are subcodes of the QR mask 4.
         */
        QR_MICRO(new int[]{0}, new int[]{4, 2}),
        QR_MODEL2(new int[]{1}, new int[]{4, 1}),
        /**
         * Quiet-zone settings use parameter 2 and default to 10.
         */
        MSI_QZ_SIZE(new int[]{10}, new int[]{16384, 2}),
        CODABAR_QZ_SIZE(new int[]{10}, new int[]{2048, 2}),
        I2O5_QZ_SIZE(new int[]{10}, new int[]{512, 2}),
        C128_QZ_SIZE(new int[]{10}, new int[]{8, 2}),
        C11_QZ_SIZE(new int[]{10}, new int[]{8192, 2}),
        C25_QZ_SIZE(new int[]{10}, new int[]{32768, 2}),
        C39_QZ_SIZE(new int[]{10}, new int[]{2, 2}),
        TELEPEN_FORCE_NUMERIC(new int[]{0}, new int[]{131072, 1}),

        // group 8: single values
        VIBRATION_GOOD(new int[]{1}),
        /**
         * Shares its code id with C11_CHKCHAR_OPTION but falls in group 8, the single-value
         * handlers.
         */
        C11_CHKCHAR(new int[]{0}, new int[]{8192}),
        MSI_CHKCHAR(new int[]{0}, new int[]{16384}),
        /**
         * The C25 family uses flags 1, 2, 4, 8 and 16 under mask 32768.
         */
        C25_CHKCHAR(new int[]{0}, new int[]{32768, 1}),
        COOP_CHKCHAR(new int[]{0}, new int[]{32768, 2}),
        IATA_CHKCHAR(new int[]{0}, new int[]{32768, 4}),
        MATRIX_CHKCHAR(new int[]{0}, new int[]{32768, 8}),
        INVERTED_CHKCHAR(new int[]{0}, new int[]{32768, 16}),
        /**
         * Read-only, and reports maxThreads.
         */
        DECODER_MAX_THREADS(new int[]{maxThreads}, false, false, false, false);

        /**
         * Handed out only as clones, so the table's defaults stay fixed.
         */
        private final int[] defaultValues;
        /**
         * codeIds() returns this array itself, so every caller shares it and must treat it as
         * read-only.
         */
        private final int[] codeIds;
        private final boolean settable;
        private final boolean persistent;
        private final boolean resetByDefault;
        private final boolean resetByDeviceDefault;

        /**
         * No code ids, with all four flags true.
         */
        CommandName(int[] defaultValues) {
            this(defaultValues, new int[0], true, true, true, true);
        }

        CommandName(int[] defaultValues, int[] codeIds) {
            this(defaultValues, codeIds, true, true, true, true);
        }

        /**
         * The booleans are, in order: settable, persistent, reset by default and reset by device
         * default.
         */
        CommandName(int[] defaultValues, boolean settable, boolean persistent, boolean resetByDefault,
                    boolean resetByDeviceDefault) {
            this(defaultValues, new int[0], settable, persistent, resetByDefault, resetByDeviceDefault);
        }

        CommandName(int[] defaultValues, int[] codeIds, boolean settable, boolean persistent,
                    boolean resetByDefault, boolean resetByDeviceDefault) {
            this.defaultValues = defaultValues;
            this.codeIds = codeIds;
            this.settable = settable;
            this.persistent = persistent;
            this.resetByDefault = resetByDefault;
            this.resetByDeviceDefault = resetByDeviceDefault;
        }

        /**
         * The DMCC name: the first "_" of the constant becomes ".", the others "-";
         * DATA_RESULT_TYPE is "DATA.RESULT-TYPE".
         */
        String getName() {
            // SYMBOL_4STATE_IMB becomes SYMBOL.4STATE-IMB, and DECODER_1D_SYMBOLORIENTATION
            // becomes DECODER.1D-SYMBOLORIENTATION.
            return name().replaceFirst("_", ".").replace('_', '-');
        }

        /**
         * The SharedPreferences key the value is saved under.
         */
        String key() {
            // Renaming a constant changes its key, so a value saved under the old name is no
            // longer found.
            return getName();
        }

        /**
         * A copy, so that a handler keeping it as its current values cannot change the default.
         */
        int[] defaultValues() {
            return defaultValues.clone();
        }

        int[] getDefaultValues() {
            // Also returns a clone.
            return defaultValues();
        }

        int[] codeIds() {
            return codeIds;
        }

        boolean isSettable() {
            return settable;
        }

        boolean isPersistent() {
            return persistent;
        }

        boolean isResetByDefault() {
            return resetByDefault;
        }

        boolean isResetByDeviceDefault() {
            return resetByDeviceDefault;
        }
    }
}
