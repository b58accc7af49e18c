/*
 * Feeds result XML, read strings, images and SVG graphics into a ResultCollector in the way the
 * phone camera sends them. The listener captures each ComplexResult the collector delivers, and
 * the tests check what ReadResults.parse makes of it for the PhoneCamera device class. collect
 * builds a fresh collector over a loopback DataManSystem. general, result and singleCode build the
 * XML, and readOne combines them for a single-code read. The tests cover one code with an image
 * and graphics, several codes with sub-results, bad and broken reads, read-string encodings, the
 * GS1 parser and a Parcel round trip.
 */
package com.solvilio.cmbsdk.readerdevice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;
import android.util.Base64;

import com.solvilio.cmbsdk.DataManSystem;
import com.solvilio.cmbsdk.enums.DataManDeviceClass;
import com.solvilio.cmbsdk.enums.ReadStringEncoding;
import com.solvilio.cmbsdk.enums.ResultType;
import com.solvilio.cmbsdk.enums.Symbology;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;

import result.ComplexResult;
import result.ResultCollector;
import result.ResultItem;

/** Results as the phone camera sends them, grouped by ResultCollector, then read by ReadResults.parse. */
@RunWith(RobolectricTestRunner.class)
public class ReadResultsParserTest {
    /**
     * The listener fills this list. collect does not empty it, so tests that read twice clear it
     * themselves before the second read.
     */
    private final List<ComplexResult> delivered = new ArrayList<>();
    private final ResultCollector.ResultListener listener = new ResultCollector.ResultListener() {
        @Override
        public void onComplexResultArrived(ComplexResult complexResult) {
            delivered.add(complexResult);
        }

        // Dropped parts are not recorded; the tests notice them only through what is delivered.
        @Override
        public void onSimpleResultDropped(ResultItem droppedResult) {
        }
    };
    private ResultCollector collector;

    @After
    public void tearDown() {
        // Every test calls collect, directly or through readOne, so collector is set by the time
        // this runs.
        collector.clear();
    }

    private ResultCollector collect(ResultType... types) {
        // The previous collector is cleared before it is replaced, so each read starts from a new
        // collector.
        if (collector != null)
            collector.clear();
        DataManSystem dms = DataManSystem.createDataManSystemOverEthernet(InetAddress.getLoopbackAddress());
        // Runnable::run as the executor runs the listener on the calling thread, so delivered can
        // be checked right after the last part arrives. The set of result types decides which
        // parts make up a complete read.
        collector = new ResultCollector(dms, EnumSet.copyOf(Arrays.asList(types)), Runnable::run);
        collector.setListener(listener);
        return collector;
    }

    /** The general block the camera writes for one code. */
    private static String general(String status, String encoding, byte[] bytes, boolean gs1, String symbology) {
        String xml = "<general>\r\n<status>" + status + "</status>\n";
        if (encoding != null)
            xml += "<readStringEncoding>" + encoding + "</readStringEncoding>\n";
        xml += "<full_string encoding=\"base64\">" + Base64.encodeToString(bytes, Base64.DEFAULT) + "</full_string>\n";
        // A null symbology also leaves out isGS1, symbology and decode_time. The main block of
        // severalCodes uses this, and its main result then has a null symbology.
        if (symbology != null)
            xml += "<isGS1>" + (gs1 ? "1" : "0") + "</isGS1>\n<symbology>" + symbology + "</symbology>\n<decode_time>7</decode_time>\n";
        return xml + "</general>\n";
    }

    private static String result(int id, int imageId, String body) {
        // Wraps a body in the XML prolog and a result element with the given id and image_id,
        // followed by fixed statistics of one good read.
        return "<?xml version=\"1.0\"?>\r\n<result id=\"" + id + "\" image_id=\"" + imageId + "\" version=\"1\">\r\n" + body
                + "<statistics>\r\n<read_stats>\r\n<good_reads>1</good_reads>\n<bad_reads>0</bad_reads>\n</read_stats>\n</statistics>\n</result>\n";
    }

    private static String singleCode(int id, String encoding, byte[] bytes, boolean gs1, String symbology) {
        // The image id equals the result id for a single code.
        return result(id, id, general("GOOD READ", encoding, bytes, gs1, symbology));
    }

    private ComplexResult readOne(String xml, int id, String readString) {
        // Only READ_XML and XML_CONTENT are requested here, so the XML and the read string for the
        // same id make a complete read; exactly one delivery is expected.
        collect(ResultType.READ_XML, ResultType.XML_CONTENT).onXmlResultArrived(null, id, xml);
        collector.onReadStringArrived(null, id, readString);
        assertEquals(1, delivered.size());
        return delivered.get(0);
    }

    private static ReadResults parse(ComplexResult cr, ReaderDevice.ResultParser parser, ReadStringEncoding encoding) {
        return ReadResults.parse(cr, parser, encoding, DataManDeviceClass.PhoneCamera);
    }

    @Test
    public void singleCodeWithImageAndGraphics() {
        String xml = singleCode(12, "UTF-8", "Hello".getBytes(StandardCharsets.US_ASCII), false, "QR");
        byte[] image = {1, 2, 3};
        String svg = "<svg id=\"12\"><g id=\"12\"/></svg>";
        // IMAGE and IMAGE_GRAPHICS are added, so all four parts for id 12 belong to the read. They
        // arrive in an order different from the order of the types, and the test still expects
        // exactly one ComplexResult.
        collect(ResultType.READ_XML, ResultType.XML_CONTENT, ResultType.IMAGE, ResultType.IMAGE_GRAPHICS);
        collector.onImageDataArrived(null, 12, image);
        collector.onXmlResultArrived(null, 12, xml);
        collector.onReadStringArrived(null, 12, "Hello");
        collector.onImageGraphicsArrived(null, 12, svg);
        assertEquals(1, delivered.size());

        // ResultParser.NONE leaves parsedText and parsedJSON null, as the last two assertions
        // check.
        ReadResults results = parse(delivered.get(0), ReaderDevice.ResultParser.NONE, ReadResultsParser.DEFAULT_ENCODING);
        assertEquals(1, results.getCount());
        // A single code gives null sub-results, not an empty list.
        assertNull(results.getSubResults());
        assertEquals(xml, results.getXml());
        ReadResult r = results.getResultAt(0);
        assertEquals(12, r.getID());
        assertTrue(r.isGoodRead());
        assertEquals("Hello", r.getReadString());
        assertEquals(Symbology.QR, r.getSymbology());
        assertFalse(r.getIsGS1());
        assertEquals(xml, r.getXml());
        assertArrayEquals(image, r.getImageData());
        assertEquals(svg, r.getImageGraphics());
        assertNull(r.getParsedText());
        assertNull(r.getParsedJSON());
    }

    /** Several codes in one read: the main result first, then each nested result with its own image. */
    private ReadResults severalCodes() {
        // Main result 15 has image_id -1. Nested results 14 and 13 both point to image 13. The
        // main general block has neither an encoding nor a symbology, and its bytes join the two
        // codes with CRLF.
        String xml = result(15, -1,
                "<result id=\"14\" image_id=\"13\">\r\n" + general("GOOD READ", "UTF-8", "A1".getBytes(StandardCharsets.US_ASCII), false, "Code 128") + "</result>\n"
                + "<result id=\"13\" image_id=\"13\">\r\n" + general("GOOD READ", "UTF-8", "B2".getBytes(StandardCharsets.US_ASCII), false, "Data Matrix") + "</result>\n"
                + general("GOOD READ", null, "A1\r\nB2".getBytes(StandardCharsets.US_ASCII), false, null));
        collect(ResultType.READ_XML, ResultType.XML_CONTENT, ResultType.IMAGE);
        collector.onXmlResultArrived(null, 15, xml);
        collector.onReadStringArrived(null, 15, "A1\r\nB2");
        // The image arrives under id 13, the image_id of the nested results, not under 15. It
        // still completes read 15, and it ends up on both the main result and sub-result 13.
        collector.onImageDataArrived(null, 13, new byte[]{9});
        assertEquals(1, delivered.size());
        return parse(delivered.get(0), ReaderDevice.ResultParser.NONE, ReadStringEncoding.AUTO);
    }

    @Test
    public void severalCodesGiveMainResultThenSubResults() {
        ReadResults results = severalCodes();
        // A count of 3 is the main result plus two sub-results. getResultAt(0) is the main result,
        // and the sub-results keep the XML order: 14, then 13.
        assertEquals(3, results.getCount());
        ReadResult main = results.getResultAt(0);
        assertEquals(15, main.getID());
        assertTrue(main.isGoodRead());
        assertEquals("A1\r\nB2", main.getReadString());
        assertNull(main.getSymbology());
        assertArrayEquals(new byte[]{9}, main.getImageData());
        List<ReadResult> subs = results.getSubResults();
        assertEquals(14, subs.get(0).getID());
        assertEquals("A1", subs.get(0).getReadString());
        assertEquals(Symbology.C128, subs.get(0).getSymbology());
        assertEquals(13, subs.get(1).getID());
        assertEquals("B2", subs.get(1).getReadString());
        assertEquals(Symbology.DATAMATRIX, subs.get(1).getSymbology());
        assertArrayEquals(new byte[]{9}, subs.get(1).getImageData());
    }

    @Test
    public void badReadAndBrokenXml() {
        // A BAD READ with empty bytes and an empty read string. Even with the GS1 parser selected,
        // parsedText stays null for it.
        ComplexResult cr = readOne(result(4, 4, general("BAD READ", null, new byte[0], false, null)), 4, "");
        ReadResult r = parse(cr, ReaderDevice.ResultParser.GS1, ReadStringEncoding.AUTO).getResultAt(0);
        assertEquals(4, r.getID());
        assertFalse(r.isGoodRead());
        assertEquals("", r.getReadString());
        assertNull(r.getParsedText());

        // ReaderDevice turns the exception into an empty ReadResults.
        delivered.clear();
        // The collector still delivers truncated XML as a ComplexResult for id 5. The failure
        // comes only from parse, as an IllegalArgumentException.
        ComplexResult broken = readOne("<result id=\"5\"><general><status>GOOD", 5, "x");
        assertThrows(IllegalArgumentException.class,
                () -> parse(broken, ReaderDevice.ResultParser.NONE, ReadStringEncoding.AUTO));
    }

    @Test
    public void readStringEncodings() {
        byte[] latin1 = "Grüße".getBytes(StandardCharsets.ISO_8859_1);
        ComplexResult cr = readOne(singleCode(8, "ISO-8859-1", latin1, false, "QR"), 8, "Grüße");
        // AUTO follows the codepage the decoder wrote.
        assertEquals("Grüße", parse(cr, ReaderDevice.ResultParser.NONE, ReadStringEncoding.AUTO).getResultAt(0).getReadString());
        // Bytes outside ASCII are shown as hex tags: in Latin-1, ü is 0xFC and ß is 0xDF.
        assertEquals("Gr<0xFC><0xDF>e", parse(cr, ReaderDevice.ResultParser.NONE,
                ReadStringEncoding.US_ASCII_SHOW_NON_PRINTABLE).getResultAt(0).getReadString());

        // A set encoding wins over the codepage in the XML.
        byte[] sjis = "東京".getBytes(java.nio.charset.Charset.forName("Shift_JIS"));
        delivered.clear();
        // The XML claims UTF-8 and the collected read string is empty, yet SHIFT_JIS gives the
        // text. So the string is decoded from the base64 bytes in full_string with the requested
        // charset.
        cr = readOne(singleCode(9, "UTF-8", sjis, false, "QR"), 9, "");
        assertEquals("東京", parse(cr, ReaderDevice.ResultParser.NONE, ReadStringEncoding.SHIFT_JIS).getResultAt(0).getReadString());
    }

    @Test
    public void gs1ParserFillsParsedTextAndJson() {
        byte[] gs1 = "0109501101530003\u001d10AB\"C".getBytes(StandardCharsets.US_ASCII);
        ComplexResult cr = readOne(singleCode(21, "UTF-8", gs1, true, "Data Matrix"), 21, "");
        ReadResult r = parse(cr, ReaderDevice.ResultParser.GS1, ReadStringEncoding.AUTO).getResultAt(0);
        assertTrue(r.getIsGS1());
        assertEquals("Parser 1:\n0109501101530003\n10AB\"C", r.getParsedText());
        assertEquals("{\"parser\":1,\"data\":\"0109501101530003\\u001d10AB\\\"C\"}", r.getParsedJSON());
    }

    @Test
    public void readResultsSurviveParcel() {
        ReadResults results = severalCodes();
        Parcel parcel = Parcel.obtain();
        results.writeToParcel(parcel, 0);
        // Rewinds to the start so that createFromParcel reads what writeToParcel wrote; without
        // the rewind it would read from the end.
        parcel.setDataPosition(0);
        ReadResults copy = ReadResults.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        assertEquals(results.getXml(), copy.getXml());
        assertEquals(3, copy.getCount());
        for (int i = 0; i < 3; i++)
            assertEquals(results.getResultAt(i), copy.getResultAt(i));
    }
}
