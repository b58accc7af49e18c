package com.solvilio.cmbsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.HandlerThread;

import com.solvilio.cmbsdk.enums.ConnectionState;
import com.solvilio.cmbsdk.enums.ImageFormat;
import com.solvilio.cmbsdk.enums.ImageQuality;
import com.solvilio.cmbsdk.enums.ImageSize;
import com.solvilio.cmbsdk.enums.ResultType;
import com.solvilio.cmbsdk.exceptions.InvalidCommandException;
import com.solvilio.cmbsdk.exceptions.InvalidParameterException;
import com.solvilio.cmbsdk.exceptions.LoginFailedException;
import com.solvilio.cmbsdk.exceptions.ParameterRejectedException;
import com.solvilio.cmbsdk.interfaces.Logger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import stubs.reader.ReaderServer;

/** A reader over Ethernet: a session against the reader stand-in on the loopback address. */
@RunWith(RobolectricTestRunner.class)
public class EthernetSessionTest {
    private static final String CODE = "LOT 4711|A";

    private final BlockingQueue<Object> events = new LinkedBlockingQueue<>();
    private ReaderServer reader;
    private HandlerThread thread;
    private DataManSystem system;

    @Before
    public void setUp() throws Exception {
        reader = new ReaderServer(InetAddress.getLoopbackAddress(), 0, CODE, "");
        thread = new HandlerThread("session");
        thread.start();
        // Replies are parsed on the looper of the thread that builds the session.
        Handler handler = new Handler(thread.getLooper());
        FutureTask<DataManSystem> create = new FutureTask<>(() ->
                DataManSystem.createDataManSystemOverEthernet(InetAddress.getLoopbackAddress(), reader.getPort(), handler));
        handler.post(create);
        system = create.get(5, TimeUnit.SECONDS);
        system.setOnConnectedListener(s -> events.add("connected"));
        system.setOnConnectionErrorListener((s, error) -> events.add(error));
        system.setOnDisconnectedListener(s -> events.add("disconnected"));
    }

    @After
    public void tearDown() throws Exception {
        system.disconnect();
        reader.close();
        thread.quitSafely();
    }

    private Object next() throws InterruptedException {
        return events.poll(10, TimeUnit.SECONDS);
    }

    private void connect() throws InterruptedException {
        assertTrue(system.connect());
        assertEquals("connected", next());
    }

    @Test
    public void sessionConnectsAnswersCommandsDeliversResultsAndDisconnects() throws Exception {
        system.setResultTypes(EnumSet.of(ResultType.READ_STRING, ResultType.READ_XML, ResultType.IMAGE, ResultType.IMAGE_GRAPHICS));
        system.setOnReadStringArrivedListener((s, id, text) -> events.add("read " + id + " " + text));
        system.setOnXmlResultArrivedListener((s, id, xml) -> events.add("xml " + id + " " + xml));
        system.setOnImageArrivedListener((s, id, image) -> events.add("image " + id + " " + image.getWidth()));
        system.setOnImageGraphicsArrivedListener((s, id, svg) -> events.add("svg " + id + " " + svg));

        connect();
        assertEquals(ConnectionState.Connected, system.getConnectionState());

        assertEquals("DMCC stand-in", system.sendCommandSync("GET DEVICE.TYPE", null, 5000, false).getPayLoad());
        BlockingQueue<DmccResponse> replies = new LinkedBlockingQueue<>();
        system.sendCommand("GET SYMBOL.QR", (s, response) -> replies.add(response));
        assertEquals("ON", replies.poll(5, TimeUnit.SECONDS).getPayLoad());

        system.sendCommand("TRIGGER ON");
        String xml = (String) next();
        assertTrue(xml, xml.startsWith("xml 1 ") && xml.contains("<status>GOOD READ</status>")
                && xml.contains(Base64.getEncoder().encodeToString(CODE.getBytes(StandardCharsets.UTF_8))));
        assertEquals("read 1 " + CODE, next());
        assertEquals("image 1 256", next());
        String svg = (String) next();
        assertTrue(svg, svg.startsWith("svg 1 ") && svg.contains("<svg id=\"1\"") && svg.contains("<g id=\"1\""));

        system.disconnect();
        assertEquals("disconnected", next());
        assertEquals(ConnectionState.Disconnected, system.getConnectionState());
    }

    @Test
    public void wrongPasswordEndsInLoginFailed() throws Exception {
        assertTrue(system.connect("admin", "wrong"));
        assertTrue(next() instanceof LoginFailedException);
        assertEquals(ConnectionState.Disconnected, system.getConnectionState());
    }

    @Test
    public void rejectedCommandsReachTheCallerAsTheirMappedExceptions() throws Exception {
        connect();
        assertThrows(InvalidCommandException.class, () -> system.sendCommandSync("SELF-DESTRUCT", null, 5000, false));
        assertThrows(ParameterRejectedException.class, () -> system.sendCommandSync("SET SYMBOL.QR MAYBE", null, 5000, false));
        assertThrows(InvalidParameterException.class, () -> system.sendCommandSync("SET LIGHT.INTERNAL-ENABLE", null, 5000, false));

        BlockingQueue<DmccResponse> replies = new LinkedBlockingQueue<>();
        system.sendCommand("GET NO.SUCH-SETTING", (s, response) -> replies.add(response));
        assertTrue(replies.poll(5, TimeUnit.SECONDS).getError() instanceof InvalidCommandException);
    }

    @Test
    public void liveImageDeliversBitmapsUntilDisabled() throws Exception {
        connect();
        BlockingQueue<Object> images = new LinkedBlockingQueue<>();
        system.enableLiveImage(ImageFormat.JPEG, ImageSize.HALF, ImageQuality.DEFAULT,
                (s, image) -> images.add(image == null ? "no image" : image));
        for (int i = 0; i < 5; i++) {
            assertEquals(128, ((Bitmap) images.poll(5, TimeUnit.SECONDS)).getWidth());
        }
        system.disableLiveImage();
        // The image already asked for still arrives; then the loop stops.
        while (images.poll(300, TimeUnit.MILLISECONDS) != null) {
        }
        assertNull(images.poll(300, TimeUnit.MILLISECONDS));
    }

    @Test
    public void heartbeatReportsAMissedResponseOnlyWhenTheReaderStopsAnswering() throws Exception {
        system.setOnHeartbeatResponseMissedListener(s -> events.add("missed"));
        connect();
        system.enableHeartbeat(100);
        assertNull(events.poll(600, TimeUnit.MILLISECONDS));

        reader.getReader().setAnswering(false);
        assertEquals("missed", next());
    }

    @Test
    public void statusEventsReachOnlineAndOfflineUnderAndroidsXmlParser() throws Exception {
        system.setOnSystemWentOnlineListener(s -> events.add("online"));
        system.setOnSystemWentOfflineListener(s -> events.add("offline"));
        String key = "javax.xml.parsers.DocumentBuilderFactory";
        System.setProperty(key, "org.apache.harmony.xml.parsers.DocumentBuilderFactoryImpl");
        try {
            connect();
            reader.getReader().sendStatusEvent(false);
            assertEquals("offline", next());
            reader.getReader().sendStatusEvent(true);
            assertEquals("online", next());
        } finally {
            System.clearProperty(key);
        }
    }

    @Test
    public void lateEndOfStreamOfTheLastSessionLeavesTheNextOneOpen() throws Exception {
        // The last session's reader thread acts on the end of its stream only after the reconnect.
        system.setLogger(new Logger() {
            public boolean isEnabled() { return true; }
            public void log(String source, String message) {
                if (message.equals("Stream closed")) {
                    try { Thread.sleep(1000); } catch (InterruptedException ignored) { }
                }
            }
            public void log(String source, String message, Exception exception) { }
            public int getNextUniqueSessionId() { return 1; }
            public void logTraffic(int sessionId, boolean incoming, byte[] buffer, int offset, int length) { }
        });
        connect();
        system.disconnect();
        while (events.poll(200, TimeUnit.MILLISECONDS) != null) {
        }
        connect();
        assertNull(events.poll(1500, TimeUnit.MILLISECONDS));
        assertEquals("DMCC stand-in", system.sendCommandSync("GET DEVICE.TYPE", null, 5000, false).getPayLoad());
    }

    @Test
    public void loggerReceivesTheTraffic() throws Exception {
        StringBuffer sent = new StringBuffer();
        StringBuffer received = new StringBuffer();
        system.setLogger(new Logger() {
            public boolean isEnabled() { return true; }
            public void log(String source, String message) { }
            public void log(String source, String message, Exception exception) { }
            public int getNextUniqueSessionId() { return 7; }
            public void logTraffic(int sessionId, boolean incoming, byte[] buffer, int offset, int length) {
                (incoming ? received : sent).append(sessionId).append(':').append(new String(buffer, offset, length, StandardCharsets.US_ASCII));
            }
        });
        connect();
        assertTrue(sent.toString(), sent.toString().matches("(?s)7:admin\r\n7:\r\n.*7:\\|\\|0:\\d+;1>SET COM.DMCC-RESPONSE 1\r\n.*"));
        assertTrue(received.toString(), received.toString().matches("(?s)7:Login succeeded\r\n.*7:\\|\\|0:\\d+\\[0]\r\n.*"));
    }
}
