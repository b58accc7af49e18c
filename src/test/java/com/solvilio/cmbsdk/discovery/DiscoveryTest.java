package com.solvilio.cmbsdk.discovery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import com.solvilio.cmbsdk.DataManSystem;
import com.solvilio.cmbsdk.enums.ConnectionState;

import discovery.DeviceInfo;
import discovery.IpAddressUtil;
import discovery.LittleEndianUtil;
import stubs.reader.DiscoveryResponder;
import stubs.reader.ReaderServer;
import tlv.HardwareLabelRecord;
import tlv.LocationRecord;
import tlv.NameRecord;
import tlv.TlvRecord;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DiscoveryTest {

    private final List<DeviceInfo> found = new ArrayList<>();
    private DiscoveryResponder reader;
    private EthernetDiscoverer discoverer;

    @After
    public void tearDown() {
        if (discoverer != null) discoverer.close();
        if (reader != null) reader.close();
    }

    @Test
    public void findsReaderWithNameAddressAndTelnetPortAndConnectsToIt() throws Exception {
        ReaderServer telnet = new ReaderServer(InetAddress.getByName("127.0.0.2"), 0, "CODE", "");
        discoverer = new EthernetDiscoverer(0, false, found::add);
        discoverReader(0x5, telnet.getPort());
        pump(300, true);

        DeviceInfo info = found.get(0);
        assertEquals("reader-1", info.getName());
        assertEquals(InetAddress.getByName("127.0.0.2"), info.getIpAddress());
        assertEquals(telnet.getPort(), info.getTelnetPort());

        // The app then opens a session to the address and port it was handed.
        DataManSystem session = DataManSystem.createDataManSystemOverEthernet(info.getIpAddress(), info.getTelnetPort());
        session.connect();
        for (int i = 0; i < 500 && session.getConnectionState() != ConnectionState.Connected; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(ConnectionState.Connected, session.getConnectionState());
        session.disconnect();
        telnet.close();
    }

    @Test
    public void filterFlagsTheReaderIdLacksKeepItOut() throws Exception {
        discoverer = new EthernetDiscoverer(0x2, false, found::add);
        // The stand-in (id 5) stays silent; an unrequested reply with id 5 must be kept out too.
        discoverReader(0x5, 2323);
        send(new byte[] {'C', 'G', 'N', 'M', 4, 0, 1, 0, 0, 0x20, 4, 5, 0, 0, 0});
        send(new byte[] {'C', 'G', 'N', 'M', 4, 0, 1, 0, 0, 0x20, 4, 6, 0, 0, 0});
        pump(300, true);
        pump(10, false);

        assertEquals(1, found.size());
        assertEquals(6, found.get(0).getDeviceId());
    }

    @Test
    public void datagramThatIsNoDiscoveryReplyIsIgnored() throws Exception {
        discoverer = new EthernetDiscoverer(0, false, found::add);
        send("hello".getBytes());
        send(new byte[] {'C', 'G', 'N', 'M', 4, 0, 4, 0, 0, 0x22, 1, 'x'});
        discoverReader(0x5, 2323);
        pump(300, true);
        pump(10, false);

        assertEquals(1, found.size());
        assertEquals("reader-1", found.get(0).getName());
    }

    @Test
    public void usbListsKnownModelAndLeavesOutOthers() {
        Context context = RuntimeEnvironment.getApplication();
        UsbManager manager = context.getSystemService(UsbManager.class);
        shadowOf(manager).addOrUpdateUsbDevice(usb("/dev/bus/usb/001/002", 0x1447, 0x8000), true);
        shadowOf(manager).addOrUpdateUsbDevice(usb("/dev/bus/usb/001/003", 0x1234, 0x8000), true);
        shadowOf(manager).addOrUpdateUsbDevice(usb("/dev/bus/usb/001/004", 0x1447, 0x9999), true);

        assertEquals(Set.of("/dev/bus/usb/001/002"), UsbDiscoverer.getDataManDevices(context).keySet());
    }

    @Test
    public void codecsDecodeFullRanges() throws Exception {
        // Addresses arrive as little-endian ints.
        assertEquals(InetAddress.getByName("192.168.1.0"), IpAddressUtil.fromInt(0x0001A8C0));
        assertEquals(InetAddress.getByName("255.255.255.255"), IpAddressUtil.fromInt(-1));
        assertEquals(0x80000000L, LittleEndianUtil.readUInt32(new int[] {0, 0, 0, 0x80}));

        // A hardware label of 200 characters: its length byte is 0xC8.
        byte[] record = new byte[210];
        System.arraycopy(new byte[] {0x21, (byte) 0xCF, 1, 1, 2, 3, 4, 5, 6, (byte) 200}, 0, record, 0, 10);
        Arrays.fill(record, 10, 210, (byte) 'a');
        HardwareLabelRecord label = (HardwareLabelRecord) TlvRecord.read(new ByteArrayInputStream(record));
        assertEquals("a".repeat(200), label.getLabel());
    }

    @Test
    public void recordArrivingInPiecesIsReadWholeAndOneCutShortIsDropped() throws Exception {
        // A name record whose payload comes in two reads, then a location record.
        InputStream pieces = new SequenceInputStream(new ByteArrayInputStream(new byte[] {0x22, 8, 'r', 'e', 'a'}),
                new ByteArrayInputStream(new byte[] {'d', 'e', 'r', '-', '1', 0x27, 1, 'x'}));
        assertEquals("reader-1", ((NameRecord) TlvRecord.read(pieces)).getValue());
        assertEquals("x", ((LocationRecord) TlvRecord.read(pieces)).getValue());

        // A record that declares close to 2 GB and ends after three bytes.
        assertNull(TlvRecord.read(new ByteArrayInputStream(
                new byte[] {0x22, (byte) 0xF0, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, 7, 'a', 'b', 'c'})));
    }

    @Test
    public void closeEndsTheSendingThread() throws Exception {
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        discoverer = new EthernetDiscoverer(0, false, found::add);
        discoverer.discover(InetAddress.getByName("127.0.0.2"));
        discoverer.close();

        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (!before.contains(thread) && !thread.isDaemon()) {
                thread.join(1000);
                assertFalse(thread.getName(), thread.isAlive());
            }
        }
    }

    /** Starts the stand-in reader on 127.0.0.2 and sends it a discovery request. */
    private void discoverReader(int readerId, int telnetPort) throws Exception {
        reader = new DiscoveryResponder("127.0.0.2", readerId, "reader-1", "DM-T", telnetPort);
        reader.start();
        discoverer.discover(InetAddress.getByName("127.0.0.2"));
    }

    /** Sends to the discoverer's socket, as a device on the network would. */
    private static void send(byte[] data) throws Exception {
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.send(new DatagramPacket(data, data.length, new InetSocketAddress("127.0.0.1", 1069)));
        }
    }

    /** Runs the main looper for rounds * 10 ms, or until a device is found if untilFound. */
    private void pump(int rounds, boolean untilFound) throws InterruptedException {
        for (int i = 0; i < rounds && !(untilFound && !found.isEmpty()); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static UsbDevice usb(String name, int vendorId, int productId) {
        return new UsbDevice.Builder(name, vendorId, productId, 0, 0, 0, null, null, "1", new UsbConfiguration[0],
                null, false, false, false, false, false).build(new IUsbSerialReader.Default());
    }
}
