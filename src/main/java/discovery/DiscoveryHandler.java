/*
 * Runs a receive loop on a daemon thread that the constructor starts itself, so the loop may be
 * live before setCallback or setLogger is called; datagrams arriving with no callback set are
 * dropped. close only raises a flag that the loop checks between receives, and once raised it also
 * suppresses logging of a failed receive.
 */
package discovery;

import packet.Message;

import com.solvilio.cmbsdk.interfaces.Logger;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;

/**
 * Receives every datagram on the socket on its own thread and passes each one that parses as a
 * message to the callback; anything else is dropped. The thread ends when the socket closes.
 */
public class DiscoveryHandler implements Runnable {

	public interface Callback {
		void onMessageReceived(Message message, InetSocketAddress from);
	}

	private final MulticastSocket socket;

	private volatile Callback callback;

	private volatile boolean closed;

	private Logger logger;

	public DiscoveryHandler(MulticastSocket socket) {
		this.socket = socket;

		Thread thread = new Thread(this, "DiscoveryHandler");
		thread.setDaemon(true);
		thread.start();
	}

	public void setCallback(Callback callback) {
		this.callback = callback;
	}

	public void setLogger(Logger logger) {
		this.logger = logger;
	}

	public void close() {
		closed = true;
	}

	@Override
	public void run() {

		// 65536 bytes holds any UDP payload; the buffer is reused, and parse is given the packet
		// length, so stale bytes from earlier datagrams are ignored.
		byte[] buffer = new byte[65536];

		while (!closed) {
			DatagramPacket packet = new DatagramPacket(buffer, buffer.length);

			try {
				socket.receive(packet);
			} catch (IOException e) {
				if (!closed && logger != null) {
					logger.log("DiscoveryHandler.run()", "Error receiving datagram packet", e);
				}
				return;
			}

			Message message = Message.parse(packet.getData(), packet.getLength());
			Callback callback = this.callback;

			if (message != null && callback != null && !closed) {
				callback.onMessageReceived(message, (InetSocketAddress) packet.getSocketAddress());
			}
		}
	}
}
