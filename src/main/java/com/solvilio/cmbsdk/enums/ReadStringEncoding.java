/*
 * Two constants share "US-ASCII", so toString cannot tell them apart. Code must compare the
 * constant itself, as the read-string decoder does to find US_ASCII_SHOW_NON_PRINTABLE.
 */
package com.solvilio.cmbsdk.enums;

/**
 * How the bytes of a read string become text. AUTO follows the code's own encoding; the others
 * name a Java charset through toString.
 */
public enum ReadStringEncoding {
    AUTO("AUTO"),
    US_ASCII_SHOW_NON_PRINTABLE("US-ASCII"),
    US_ASCII("US-ASCII"),
    ISO_8859_1("ISO-8859-1"),
    UTF_8("UTF-8"),
    UTF_16("UTF-16"),
    SHIFT_JIS("Shift_JIS"),
    WINDOWS_1252("windows-1252");

    private final String charsetName;

    ReadStringEncoding(String charsetName) {
        this.charsetName = charsetName;
    }

    @Override
    public String toString() {
        return charsetName;
    }
}
