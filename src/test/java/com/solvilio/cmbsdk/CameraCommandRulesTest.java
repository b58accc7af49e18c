package com.solvilio.cmbsdk;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.google.zxing.BarcodeFormat;
import com.lormebex.BarcodeScanner.MWResult;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The rules the camera's in-process DMCC device answers by, talked to on its own byte stream. */
@RunWith(RobolectricTestRunner.class)
public class CameraCommandRulesTest {
    private CameraConnector camera;

    @Before
    public void setUp() {
        camera = new CameraConnector(Robolectric.buildActivity(Activity.class).setup().get(), 0, 0);
        camera.awaitConnectionReady(0);
        assertEquals("||0[0]\r\n", send("||>SET COM.DMCC-RESPONSE 1\r\n"));
    }

    /** Writes a command (and its binary data) and reads what the device queued in answer. */
    private String send(String command, byte[]... data) {
        byte[] bytes = command.getBytes(StandardCharsets.US_ASCII);
        camera.writeRawBytes(bytes, 0, bytes.length);
        for (byte[] d : data) camera.writeRawBytes(d, 0, d.length);
        return read();
    }

    private String read() {
        byte[] buffer = new byte[1 << 17];
        int n = camera.readRawBytes(buffer, 0, buffer.length, 10);
        return new String(buffer, 0, n, StandardCharsets.ISO_8859_1);
    }

    /** The status codes of the result messages in the order sent, e.g. "[2][1]". */
    private static String statuses(String stream) {
        StringBuilder sb = new StringBuilder();
        Matcher m = Pattern.compile("\\|\\|::\\d+(\\[\\d+\\])").matcher(stream);
        while (m.find()) sb.append(m.group(1));
        return sb.toString();
    }

    private static MWResult code(int type, String text) {
        MWResult r = new MWResult();
        r.type = type;
        r.text = text;
        r.bytes = text.getBytes(StandardCharsets.US_ASCII);
        r.textEncoding = "US-ASCII";
        return r;
    }

    /** The read string the device sends for a still image holding these results. */
    private String batch(MWResult... results) {
        camera.handleBatchResults(new ArrayList<>(Arrays.asList(results)), 0);
        return read().replaceFirst("^\\|\\|::\\d+\\[1\\]", "");
    }

    @Test
    public void repliesAreFramedAndErrorsMapped() {
        String[][] cases = {
                {"||0:7;1>GET DECODER.EFFORT\r\n", "||0:7[0]2\r\n"},
                {"||>GET DECODER.EFFORT\r\n", "||0[0]2\r\n"},                      // no command id
                {"||0:8;1;extra>GET DECODER.EFFORT\r\n", "||0:8[0]2\r\n"},         // extra header data
                {"||0:9;1>SET NO.SUCH 1\r\n", "||0:9[101]\r\n"},
                {"||0:9;1>NO.SUCH\r\n", "||0:9[101]\r\n"},
                {"||0:9;1>SET DEVICE.TYPE X\r\n", "||0:9[101]\r\n"},               // read-only
                {"||0:9;1>SET BEEP 1\r\n", "||0:9[101]\r\n"},                      // not a setting
                {"||0:9;1>SET DECODER.EFFORT 9\r\n", "||0:9[102]\r\n"},
                {"||0:9;1>SET DECODER.EFFORT x\r\n", "||0:9[102]\r\n"},
                {"||0:9;1>GET SYMBOL.QR 1\r\n", "||0:9[102]\r\n"},
                {"||0:9;1>SET DATA.RESULT-TYPE 32\r\n", "||0:9[102]\r\n"},
                {"||0:9;1>BEEP x 1\r\n", "||0:9[102]\r\n"},
                {"||0:9;1>BEEP 4 1\r\n", "||0:9[102]\r\n"},
                {"||0:9;1>LIVEIMG.SEND 0 x 50\r\n", "||0:9[102]\r\n"},
                {"||0:9;1>SET DEVICE.NAME \"\r\n", "||0:9[102]\r\n"},         // a lone quote
                {"||0:9;1>SET MULTICODE.MAX-NUMBER-OF-CODES 1 5\r\n", "||0:9[104]\r\n"},  // over the total of 1
        };
        for (String[] c : cases) assertEquals(c[0], c[1], send(c[0]));
        // image data of another length than announced is not decoded
        assertEquals("||0:3[102]\r\n", send("||0:3;1>IMAGE.LOAD 10\r\n", new byte[5]));
    }

    @Test
    public void resultTypeBitsChooseTheMessages() {
        // read string [1] for bits 1 and 128, XML result [2] for 2, statistics [3] for 4, image [4] for 8, SVG [5] for 16
        String[][] cases = {{"1", "[1]"}, {"2", "[2]"}, {"4", "[3]"}, {"24", "[4][5]"}, {"128", "[1]"}, {"159", "[2][3][1][4][5]"}};
        for (String[] c : cases) {
            assertEquals("||0[0]\r\n", send("||>SET DATA.RESULT-TYPE " + c[0] + "\r\n"));
            camera.handleBatchResults(new ArrayList<>(), 0);
            assertEquals(c[0], c[1], statuses(read()));
        }
    }

    @Test
    public void multicodeLimitsAndRereadFilter() {
        send("||>SET MULTICODE.NUMBER-OF-CODES 2\r\n");
        // one code per category: DotCode and QR are counted apart
        assertEquals("d\\r\\nq\r\n", batch(code(19, "d"), code(13, "q")));
        assertEquals("\r\n", batch(code(19, "d1"), code(19, "d2")));       // second DotCode over the limit: short batch, no read
        assertEquals("a\\r\\nc\r\n", batch(code(13, "a"), code(11, "c"), code(11, "e")));   // over the count: cut

        send("||>SET MULTICODE.NUMBER-OF-CODES 3\r\n");
        assertEquals("\r\n", batch(code(13, "a"), code(13, "b"), code(11, "c")));
        send("||>SET MULTICODE.ALLOW-PARTIAL ON\r\n");
        assertEquals("a\\r\\nc\r\n", batch(code(13, "a"), code(13, "b"), code(11, "c")));

        send("||>SET MULTICODE.MAX-NUMBER-OF-CODES 3 3\r\n");
        send("||>SET MULTICODE.ALLOW-REREAD 1\r\n");
        // the same text right after itself is a re-read; two places apart it is kept
        assertEquals("x\\r\\ny\r\n", batch(code(11, "x"), code(11, "x"), code(11, "y")));
        assertEquals("x\\r\\ny\\r\\nx\r\n", batch(code(11, "x"), code(11, "y"), code(11, "x")));
    }

    @Test
    public void codeSizeRangeReachesTheDecoder() throws Exception {
        byte[] png = CameraStillImageTest.png(340, 100, BarcodeFormat.CODE_39, "ABC123", 20, 10, 300, 80);
        String load = "||0:3;1>IMAGE.LOAD " + png.length + "\r\n";
        send("||>SET SYMBOL.C39 ON\r\n");
        assertEquals("||0[0]\r\n", send("||>SET C39.CODESIZE-RANGE ON 8 20\r\n"));
        assertEquals("||0[0]ON 8 20\r\n", send("||>GET C39.CODESIZE-RANGE\r\n"));
        assertEquals("[1]\r\n||0:3[0]\r\n", send(load, png).replaceFirst("^\\|\\|::\\d+", ""));   // 6 characters: too short

        send("||>SET C39.CODESIZE-RANGE OFF 8 20\r\n");
        assertEquals("[1]ABC123\r\n||0:3[0]\r\n", send(load, png).replaceFirst("^\\|\\|::\\d+", ""));
    }
}
