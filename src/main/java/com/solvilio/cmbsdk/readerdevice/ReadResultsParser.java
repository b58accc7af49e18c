/*
 * Decodes a complex result's items and XML into read results. parse sorts the result items by type
 * and reads the XML into one field map per result element with readElements. It then fills one
 * ReadResult per map, the first being the main result built from the items. Read strings go
 * through decodeReadString, which picks a charset from the requested encoding, the XML's codepage
 * or a per-symbology default, and can escape bytes outside printable ASCII. guessCodepage,
 * escapeNonPrintable and adjustDecodedString are protected, so a subclass can change those steps.
 */
package com.solvilio.cmbsdk.readerdevice;

import android.util.Base64;

import com.lormebex.MWParser;
import com.solvilio.cmbsdk.enums.DataManDeviceClass;
import com.solvilio.cmbsdk.enums.ReadStringEncoding;
import com.solvilio.cmbsdk.enums.Symbology;
import reader.codec.ReaderCodes;
import result.ComplexResult;
import result.ResultItem;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import java.io.StringReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Turns a complex result into ReadResults: the main result first, then one per nested result
 * element of the XML, in document order.
 */
class ReadResultsParser {
    static final ReadStringEncoding DEFAULT_ENCODING = ReadStringEncoding.AUTO;

    /** The general fields read from each result element. */
    private static final List<String> FIELDS = Arrays.asList(
            "status", "readStringEncoding", "full_string", "isGS1", "symbology");

    private static final Charset DEFAULT_CHARSET = StandardCharsets.UTF_8;

    /**
     * Set by escapeNonPrintable, read by decodeAsciiShowNonPrintable and cleared in
     * decodeReadString's finally, so it only means something within one decode. Two decodes
     * running at once on one instance would share it.
     */
    protected boolean hasNonPrintable = false;

    /**
     * Example: the hex bytes 41 1D 42 come back as "A<0x1D>B". Bytes that all lie in 32..126 come
     * back as plain ASCII text.
     */
    private String decodeAsciiShowNonPrintable(byte[] rawData) {
        String result = escapeNonPrintable(rawData);
        if (hasNonPrintable) {
            return result;
        }
        return new String(rawData, StandardCharsets.US_ASCII);
    }

    /**
     * A null symbology or any symbology but AztecCode gives UTF-8; AztecCode gives ISO-8859-1.
     */
    private String defaultCodepage(Symbology symbology) {
        // Symbologies not listed here are assumed to use UTF-8.
        String retval = DEFAULT_CHARSET.toString();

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

    String decodeReadString(byte[] rawData, ReadStringEncoding enc, String codepage, Symbology symbology) {
        // Empty input returns "" at once, without going through adjustDecodedString.
        if (rawData == null || rawData.length == 0) {
            return "";
        }

        String result = null;

        try {
            // True for every explicit encoding other than AUTO; such an encoding overrides the
            // XML's codepage.
            boolean escapeUnprintable = (enc != null && enc != ReadStringEncoding.AUTO);
            if (escapeUnprintable
                    && (enc == ReadStringEncoding.US_ASCII_SHOW_NON_PRINTABLE)) {
                // Escaped text is final, so codepage is cleared and the charset step below is
                // skipped.
                result = decodeAsciiShowNonPrintable(rawData);
                codepage = null;
            } else {
                if (escapeUnprintable) {
                    codepage = enc.toString();
                } else if (codepage == null) {
                    codepage = guessCodepage(rawData, symbology);
                }
            }

            if (result == null) {
                // An unknown name or a null codepage makes forName throw an
                // IllegalArgumentException subclass, which the catch below turns into the
                // escaped-ASCII form.
                Charset cs = Charset.forName(codepage);
                result = new String(rawData, cs);
            }
        } catch (UnsupportedOperationException | IllegalArgumentException ex) {
            // Unknown or unsupported charset: fall back to ASCII with escaped bytes.
            result = decodeAsciiShowNonPrintable(rawData);
        } finally {
            // Cleared on every path, so one decode's escaped bytes never mark the next one.
            hasNonPrintable = false;
        }

        // Every non-empty result passes through adjustDecodedString, the escaped fallback
        // included.
        return adjustDecodedString(rawData, result);
    }

    /**
     * Overridable hook; here it ignores the bytes and uses only the per-symbology default.
     */
    protected String guessCodepage(byte[] rawData, Symbology symbology) {
        return defaultCodepage(symbology);
    }

    /**
     * Overridable hook; here the text comes back unchanged.
     */
    protected String adjustDecodedString(byte[] rawData, String decodedResult) {
        return decodedResult;
    }

    protected String escapeNonPrintable(byte[] rawData) {
        StringBuilder sb = new StringBuilder();
        for (byte b : rawData) {
            // Masking turns a negative byte into 0..255: byte -23 becomes 233 and is escaped as
            // "<0xE9>".
            int byteVal = 0xFF & b;
            // Control bytes below 32, DEL and everything above it are escaped. %X gives uppercase
            // hex without padding, so a tab becomes "<0x9>".
            if (byteVal < 32 || byteVal >= 127) {
                hasNonPrintable = true;
                sb.append(String.format("<0x%X>", byteVal));
            } else {
                sb.append(String.format("%c", byteVal));
            }
        }
        return sb.toString();
    }

    /**
     * The read string is decoded from the XML's full_string under the given encoding; the
     * READ_STRING text stands only when there is none. deviceClass does not change the reading.
     */
    ReadResults parse(ComplexResult complexResult, ReaderDevice.ResultParser parser,
                           ReadStringEncoding encoding, DataManDeviceClass deviceClass) {
        // Stays null when no READ_XML item arrives, and then no element maps are read.
        String xml = null;
        ReadResult main = new ReadResult();
        // Keyed by image id, in arrival order, so the main result can fall back to the first one.
        LinkedHashMap<Integer, byte[]> images = new LinkedHashMap<>();
        LinkedHashMap<Integer, String> graphics = new LinkedHashMap<>();
        // Both READ_XML and READ_STRING set the main id, so with both, the later item's id stands
        // until the XML's id attribute overrides it.
        for (ResultItem item : complexResult.getResults()) {
            int id = item.getKey().getId();
            switch (item.getKey().getType()) {
                case READ_XML:
                    xml = item.getData();
                    main.setID(id);
                    break;
                case READ_STRING:
                    String readString = item.getData();
                    main.setID(id);
                    main.setReadString(readString);
                    // A first guess from the read string alone; a status field in the XML replaces
                    // it.
                    main.setGoodRead(readString != null && !readString.isEmpty());
                    break;
                case IMAGE:
                    // A second image with the same id replaces the data but keeps the first one's
                    // place in the order.
                    images.put(id, item.<byte[]>getData());
                    break;
                case IMAGE_GRAPHICS:
                    graphics.put(id, item.<String>getData());
                    break;
                default:
                    break;
            }
        }

        // Malformed XML throws IllegalArgumentException out of parse.
        List<HashMap<String, String>> elements = xml != null ? readElements(xml) : new ArrayList<>();
        if (elements.isEmpty()) {
            // One empty map stands in, so the main result built from the items is still returned
            // when the XML has no result elements.
            elements.add(new HashMap<>());
        }

        ArrayList<ReadResult> results = new ArrayList<>();
        for (HashMap<String, String> fields : elements) {
            // The first element fills the main result, and each later one gets a fresh ReadResult.
            ReadResult rr = results.isEmpty() ? main : new ReadResult();
            Integer id = toInt(fields.get("id"));
            if (id != null) {
                rr.setID(id);
            }
            // Every result carries the XML of the whole read.
            rr.setXml(xml);
            // Without a status field, the good-read flag from the read string stays.
            if (fields.containsKey("status")) {
                rr.setGoodRead("GOOD READ".equals(fields.get("status")));
            }
            // Anything but "1", a missing field included, counts as not GS1.
            rr.setIsGS1("1".equals(fields.get("isGS1")));
            Symbology symbology = toSymbology(fields.get("symbology"));
            rr.setSymbology(symbology);

            String fullString = fields.get("full_string");
            if (fullString != null) {
                // Base64 content is decoded to raw bytes; otherwise the XML text is taken as UTF-8
                // bytes, and the chosen charset then reads those bytes.
                byte[] bytes = "base64".equals(fields.get("encoding"))
                        ? Base64.decode(fullString, Base64.DEFAULT)
                        : fullString.getBytes(StandardCharsets.UTF_8);
                String codepage = fields.get("readStringEncoding");
                // An empty readStringEncoding counts as absent, so decodeReadString guesses one
                // from the symbology.
                if (codepage != null && codepage.isEmpty()) {
                    codepage = null;
                }
                rr.setReadString(decodeReadString(bytes, encoding, codepage, symbology));
                // The parser gets the raw bytes, not the decoded text, and runs only for a chosen
                // parser and non-empty data.
                if (parser != null && parser != ReaderDevice.ResultParser.NONE && bytes.length > 0) {
                    int parserCode = ReaderCodes.resultParserCode(parser);
                    rr.setParsedText(MWParser.MWPgetFormattedText(parserCode, bytes));
                    rr.setParsedJSON(MWParser.MWPgetJSON(parserCode, bytes));
                }
            }

            // image_id is -1 on the main result of several codes; then the result id is used.
            Integer imageId = toInt(fields.get("image_id"));
            // Example: image_id -1 on a result with id 3 looks up image 3; a missing or
            // non-numeric image_id does the same.
            if (imageId == null || imageId <= 0) {
                imageId = rr.getID();
            }
            rr.setImageData(images.get(imageId));
            rr.setImageGraphics(graphics.get(imageId));
            // Only the main result falls back to the first image or graphics received; nested
            // results without a match keep null.
            if (rr == main && rr.getImageData() == null && !images.isEmpty()) {
                rr.setImageData(images.values().iterator().next());
            }
            if (rr == main && rr.getImageGraphics() == null && !graphics.isEmpty()) {
                rr.setImageGraphics(graphics.values().iterator().next());
            }
            results.add(rr);
        }
        return new ReadResults(results, xml);
    }

    /**
     * One map per result element, in document order: its id and image_id attributes, the general
     * fields inside it but outside its nested results, and the encoding attribute of its
     * full_string.
     */
    private List<HashMap<String, String>> readElements(String xml) {
        List<HashMap<String, String>> elements = new ArrayList<>();
        // A stack of the result elements still open. Fields go to the innermost one, so a nested
        // result's fields never reach its parent.
        ArrayDeque<HashMap<String, String>> open = new ArrayDeque<>();
        try {
            XmlPullParser xpp = XmlPullParserFactory.newInstance().newPullParser();
            xpp.setInput(new StringReader(xml));
            for (int event = xpp.getEventType(); event != XmlPullParser.END_DOCUMENT; event = xpp.next()) {
                if (event == XmlPullParser.START_TAG) {
                    String name = xpp.getName();
                    if ("result".equals(name)) {
                        HashMap<String, String> fields = new HashMap<>();
                        // A missing attribute is stored as null, which toInt later returns as
                        // null.
                        fields.put("id", xpp.getAttributeValue(null, "id"));
                        fields.put("image_id", xpp.getAttributeValue(null, "image_id"));
                        elements.add(fields);
                        open.push(fields);
                    } else if (!open.isEmpty() && FIELDS.contains(name)) {
                        if ("full_string".equals(name)) {
                            // Stored as null when full_string has no encoding attribute.
                            open.peek().put("encoding", xpp.getAttributeValue(null, "encoding"));
                        }
                        // nextText reads the element's text and moves to its end tag, and trim
                        // drops surrounding whitespace. Example: <result id="1"><symbology> QR
                        // </symbology></result> gives id "1" and symbology "QR".
                        open.peek().put(name, xpp.nextText().trim());
                    }
                } else if (event == XmlPullParser.END_TAG && "result".equals(xpp.getName())) {
                    // Closing a result returns to its parent, which takes any fields that follow.
                    open.pop();
                }
            }
        } catch (Exception ex) {
            // Any parser or reader failure, a malformed document included, becomes this one
            // unchecked exception.
            throw new IllegalArgumentException("Result XML cannot be read", ex);
        }
        return elements;
    }

    /**
     * Null, empty or non-numeric text gives null instead of an exception, since
     * Integer.valueOf(null) also throws NumberFormatException.
     */
    private static Integer toInt(String value) {
        try {
            return Integer.valueOf(value);
        } catch (NumberFormatException ex) {
            return null;
        }
    }

    /** Maps the symbology names of the result XML; "None", "Unknown" and others give null. */
    private static Symbology toSymbology(String name) {
        // Names must match exactly, including case.
        if (name == null) {
            return null;
        }
        switch (name) {
            case "Data Matrix": return Symbology.DATAMATRIX;
            case "Code 39": return Symbology.C39;
            case "C39 to C32": return Symbology.C39_CONVERT_TO_C32;
            case "Databar": return Symbology.DATABAR;
            case "UPC/EAN": return Symbology.UPC_EAN;
            case "Code 128": return Symbology.C128;
            case "PDF417": return Symbology.PDF417;
            case "QR": return Symbology.QR;
            case "AztecCode": return Symbology.AZTECCODE;
            case "Interleaved 2 of 5": return Symbology.I2O5;
            case "Code 25": return Symbology.C25;
            case "Code 93": return Symbology.C93;
            case "Codabar": return Symbology.CODABAR;
            case "DotCode": return Symbology.DOTCODE;
            case "Code 11": return Symbology.C11;
            case "MSI": return Symbology.MSI;
            case "MaxiCode": return Symbology.MAXICODE;
            case "POSTNET": return Symbology.POSTNET;
            case "PLANET": return Symbology.PLANET;
            case "IMB": return Symbology.FOUR_STATE_IMB;
            case "British Post": return Symbology.FOUR_STATE_RMC;
            case "Micro PDF417": return Symbology.MICROPDF417;
            case "Australia Post": return Symbology.FOUR_STATE_AUS;
            case "Telepen": return Symbology.TELEPEN;
            default: return null;
        }
    }
}
