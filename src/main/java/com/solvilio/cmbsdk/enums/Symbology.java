/*
 * Each constant holds the name of its reader setting, which getDMCC returns for building GET and
 * SET commands. The Java names differ both from these settings and from the names in result XML,
 * such as "Code 128" for C128, which the results parser matches on its own.
 */
package com.solvilio.cmbsdk.enums;

/** The symbologies a reader decodes, each with the DMCC setting that turns it on and off. */
public enum Symbology {
    DATAMATRIX("SYMBOL.DATAMATRIX"),
    C39("SYMBOL.C39"),
    C39_CONVERT_TO_C32("SYMBOL.C39-CONVERT-TO-C32"),
    DATABAR("SYMBOL.DATABAR"),
    UPC_EAN("SYMBOL.UPC-EAN"),
    C128("SYMBOL.C128"),
    PDF417("SYMBOL.PDF417"),
    QR("SYMBOL.QR"),
    AZTECCODE("SYMBOL.AZTECCODE"),
    I2O5("SYMBOL.I2O5"),
    C25("SYMBOL.C25"),
    C93("SYMBOL.C93"),
    CODABAR("SYMBOL.CODABAR"),
    DOTCODE("SYMBOL.DOTCODE"),
    C11("SYMBOL.C11"),
    MSI("SYMBOL.MSI"),
    MAXICODE("SYMBOL.MAXICODE"),
    POSTNET("SYMBOL.POSTNET"),
    PLANET("SYMBOL.PLANET"),
    FOUR_STATE_IMB("SYMBOL.4STATE-IMB"),
    FOUR_STATE_RMC("SYMBOL.4STATE-RMC"),
    MICROPDF417("SYMBOL.MICROPDF417"),
    FOUR_STATE_AUS("SYMBOL.4STATE-AUS"),
    TELEPEN("SYMBOL.TELEPEN");

    /**
     * Fixed per constant, so every command for one symbology uses the same setting name.
     */
    private final String dmcc;

    Symbology(String dmcc) {
        this.dmcc = dmcc;
    }

    /** @return the name of the DMCC setting, sent after GET or SET */
    public String getDMCC() {
        return dmcc;
    }
}
