package com.example.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.solvilio.cmbsdk.AbstractSystemConnector;
import com.solvilio.cmbsdk.DataManSystem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import stubs.reader.DmccReader;

/** An app's own connector, from outside the SDK's package, carrying a session to the reader stand-in in memory. */
@RunWith(RobolectricTestRunner.class)
public class CustomConnectorTest {

    /** Reader bytes queue up for the SDK's reader thread; the SDK's writes go straight to the reader. */
    static class InMemoryConnector extends AbstractSystemConnector {
        final BlockingQueue<byte[]> incoming = new LinkedBlockingQueue<>();
        final DmccReader reader = new DmccReader(new OutputStream() {
            @Override
            public void write(int b) {
                write(new byte[] {(byte) b}, 0, 1);
            }

            @Override
            public void write(byte[] b, int off, int len) {
                incoming.add(Arrays.copyOfRange(b, off, off + len));
            }
        }, "IN MEMORY", "");
        private volatile boolean closed;

        @Override
        protected int awaitConnectionReady(int timeout) {
            closed = false;
            return 0;
        }

        @Override
        protected int readRawBytes(byte[] buffer, int offset, int count, int timeout) {
            try {
                byte[] chunk = incoming.poll(timeout == 0 ? 50 : timeout, TimeUnit.MILLISECONDS);
                if (chunk == null) {
                    return closed ? -1 : 0;
                }
                // The chunks of this test stay under the SDK's read buffer.
                System.arraycopy(chunk, 0, buffer, offset, chunk.length);
                return chunk.length;
            } catch (InterruptedException e) {
                return -1;
            }
        }

        @Override
        protected void writeRawBytes(byte[] buffer, int offset, int count) {
            try {
                reader.feed(buffer, offset, count);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }

        @Override
        protected void closeStream() {
            closed = true;
        }
    }

    private final BlockingQueue<String> events = new LinkedBlockingQueue<>();
    private final InMemoryConnector connector = new InMemoryConnector();
    private HandlerThread thread;
    private DataManSystem system;

    @Before
    public void setUp() throws Exception {
        thread = new HandlerThread("session");
        thread.start();
        FutureTask<DataManSystem> create = new FutureTask<>(() -> DataManSystem.createDataManSystemOverConnector(
                RuntimeEnvironment.getApplication(), connector, true, null));
        new Handler(thread.getLooper()).post(create);
        system = create.get(5, TimeUnit.SECONDS);
        system.setOnConnectedListener(s -> events.add("connected"));
        system.setOnDisconnectedListener(s -> events.add("disconnected"));
        system.setOnReadStringArrivedListener((s, id, text) -> events.add("read " + id + " " + text));
        system.setOnXmlResultArrivedListener((s, id, xml) -> events.add("xml " + id + " " + xml));
        system.setOnCodeQualityDataArrivedListener((s, data) -> events.add("quality " + data));
        system.setOnOffProtocolByteReceivedListener((s, b) -> events.add("off " + (char) b));
    }

    @After
    public void tearDown() {
        system.disconnect();
        thread.quitSafely();
    }

    /** Events go to the main looper, which the test pumps while it waits. */
    private String next() throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            String event = events.poll(5, TimeUnit.MILLISECONDS);
            if (event != null) {
                return event;
            }
        }
        return null;
    }

    @Test
    public void connectorFromAnotherPackageCarriesASession() throws Exception {
        system.connect();
        assertEquals("connected", next());
        assertEquals("DMCC stand-in", system.sendCommandSync("GET DEVICE.TYPE", null, 5000, false).getPayLoad());
        system.disconnect();
        assertEquals("disconnected", next());
    }

    @Test
    public void framingOfBinaryBodiesEscapesAndOffProtocolBytes() throws Exception {
        system.connect();
        assertEquals("connected", next());
        String xml = "<result id=\"9\">\r\n||::9[1]not a frame\r\n</result>";
        String frames = "xy||::9[2]" + xml.length() + "\r\n" + xml
                + "||::9[1]a\\|b\\\\c\\r\\n\r\n"
                + "||[7]5\r\nQ=4.0";
        byte[] bytes = frames.getBytes(StandardCharsets.US_ASCII);
        // Split inside the binary body: the parser resumes it with the next chunk.
        connector.incoming.add(Arrays.copyOfRange(bytes, 0, 30));
        connector.incoming.add(Arrays.copyOfRange(bytes, 30, bytes.length));
        assertEquals("off x", next());
        assertEquals("off y", next());
        assertEquals("xml 9 " + xml, next());
        assertEquals("read 9 a|b\\c\r\n", next());
        assertEquals("quality Q=4.0", next());
    }

    @Test
    public void frameWhosePayloadDoesNotMatchItsXorChecksumIsDropped() throws Exception {
        system.connect();
        assertEquals("connected", next());
        // 'a' ^ 'b' is 3: the first frame's payload was corrupted on the way, the second is intact.
        connector.incoming.add("||1::9[1]ac\u0003\r\n||1::9[1]ab\u0003\r\n".getBytes(StandardCharsets.US_ASCII));
        assertEquals("off \n", next());
        assertEquals("read 9 ab", next());
    }
}
