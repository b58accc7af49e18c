package com.solvilio.cmbsdk.readerdevice;

import com.solvilio.cmbsdk.enums.ReadStringEncoding;
import com.solvilio.cmbsdk.enums.Symbology;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

class ReadResultsParser {
    private static final Charset b = StandardCharsets.UTF_8;

    protected boolean a_4 = false;

    private String b(byte[] rawData) {
        String result = a(rawData);
        if (a_4) {
            return result;
        }
        return new String(rawData, StandardCharsets.US_ASCII);
    }

    private String a(Symbology symbology) {
        // Symbologies not listed here are assumed to use UTF-8.
        String retval = b.toString();

        if (symbology != null) {
            switch (symbology) {
                case AZTECCODE:
                    retval = StandardCharsets.ISO_8859_1.toString();
                    break;
                default:
                    break;
            }
        }
        return retval;
    }

    String a(byte[] rawData, ReadStringEncoding enc, String codepage, Symbology symbology) {
        if (rawData == null || rawData.length == 0) {
            return "";
        }

        String result = null;

        try {
            boolean escapeUnprintable = (enc != null && enc != ReadStringEncoding.AUTO);
            if (escapeUnprintable
                    && (enc == ReadStringEncoding.US_ASCII_SHOW_NON_PRINTABLE)) {
                result = b(rawData);
                codepage = null;
            } else {
                if (escapeUnprintable) {
                    codepage = enc.toString();
                } else if (codepage == null) {
                    codepage = a(rawData, symbology);
                }
            }

            if (result == null) {
                Charset cs = Charset.forName(codepage);
                result = new String(rawData, cs);
            }
        } catch (UnsupportedOperationException | IllegalArgumentException ex) {
            // Unknown or unsupported charset: fall back to ASCII with escaped bytes.
            result = b(rawData);
        } finally {
            a_4 = false;
        }

        return a(rawData, result);
    }

    protected String a(byte[] rawData, Symbology symbology) {
        return a(symbology);
    }

    protected String a(byte[] rawData, String decodedResult) {
        return decodedResult;
    }

    protected String a(byte[] rawData) {
        StringBuilder sb = new StringBuilder();
        for (byte b : rawData) {
            int byteVal = 0xFF & (int) b;
            if (byteVal < 32 || byteVal >= 127) {
                a_4 = true;
                sb.append(String.format("<0x%X>", byteVal));
            } else {
                sb.append(String.format("%c", byteVal));
            }
        }
        return sb.toString();
    }
}
