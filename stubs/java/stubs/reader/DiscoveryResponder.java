// Stands in for a network reader's discovery answer: on UDP port 1069 of a loopback address it
// answers each discovery request (type 2) whose DEVICE_ID filter its id meets with a reply (type 1)
// carrying its id, name, address, model and telnet port, sent back to the request's source.
package stubs.reader;

import packet.Message;
import tlv.IntAttribute;
import tlv.TlvRecord;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class DiscoveryResponder implements Runnable {

    private final DatagramSocket socket;
    private final int id;
    private final String name;
    private final String model;
    private final int telnetPort;

    /** Binds address:1069 (a loopback address such as 127.0.0.2) beside any other socket on 1069. */
    public DiscoveryResponder(String address, int id, String name, String model, int telnetPort) throws IOException {
        this.id = id;
        this.name = name;
        this.model = model;
        this.telnetPort = telnetPort;
        socket = new DatagramSocket(null);
        socket.setReuseAddress(true);
        socket.bind(new InetSocketAddress(address, 1069));
    }

    public void start() {
        Thread thread = new Thread(this, "DiscoveryResponder");
        thread.setDaemon(true);
        thread.start();
    }

    public void close() {
        socket.close();
    }

    @Override
    public void run() {
        byte[] buffer = new byte[2048];
        while (!socket.isClosed()) {
            DatagramPacket request = new DatagramPacket(buffer, buffer.length);
            try {
                socket.receive(request);
                Message message = Message.parse(request.getData(), request.getLength());
                if (message == null || message.getType() != 2) {
                    continue;
                }
                int filter = 0;
                for (Object attribute : message.getAttributes()) {
                    if (((TlvRecord) attribute).getType() == Message.DEVICE_ID) {
                        filter = ((IntAttribute) attribute).getValue();
                    }
                }
                if ((id & filter) == filter) {
                    byte[] reply = reply();
                    socket.send(new DatagramPacket(reply, reply.length, request.getSocketAddress()));
                }
            } catch (IOException e) {
                return;
            }
        }
    }

    /** Header, then the attribute byte count and the attributes, as the SDK writes messages. */
    private byte[] reply() {
        ByteArrayOutputStream attributes = new ByteArrayOutputStream();
        attribute(attributes, Message.DEVICE_ID, new byte[] {(byte) id, (byte) (id >> 8), (byte) (id >> 16), (byte) (id >> 24)});
        attribute(attributes, Message.NAME, name.getBytes(StandardCharsets.UTF_8));
        attribute(attributes, Message.IP, socket.getLocalAddress().getAddress());
        attribute(attributes, Message.MODEL, model.getBytes(StandardCharsets.UTF_8));
        ByteArrayOutputStream map = new ByteArrayOutputStream();
        map.write(6);
        map.writeBytes("telnet".getBytes(StandardCharsets.US_ASCII));
        map.write(telnetPort);
        map.write(telnetPort >> 8);
        attribute(attributes, Message.EXTENDED_INFO, map.toByteArray());

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(new byte[] {'C', 'G', 'N', 'M', 4, 0, 1, 0});
        varint(out, attributes.size());
        out.writeBytes(attributes.toByteArray());
        return out.toByteArray();
    }

    private static void attribute(ByteArrayOutputStream out, int type, byte[] payload) {
        varint(out, type);
        varint(out, payload.length);
        out.writeBytes(payload);
    }

    /** Base-128, low group first, high bit meaning more follows. */
    private static void varint(ByteArrayOutputStream out, int value) {
        for (; value >= 0x80; value >>>= 7) {
            out.write(value & 0x7F | 0x80);
        }
        out.write(value);
    }
}
