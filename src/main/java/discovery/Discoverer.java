/*
 * Thin front for discovery: the constructor creates a BroadcastSender and passes this object to it
 * as the message callback. discover and close delegate to that sender, and onMessageReceived
 * forwards each message unchanged to the listener given at construction.
 */
package discovery;

import packet.Message;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;

/**
 * Owns the UDP 1069 socket: sends discovery requests on it and hands every message received on it
 * to the listener, on the receiving thread.
 */
public class Discoverer implements DiscoveryHandler.Callback {

	public interface Listener {
		void onDeviceDiscovered(Message packet, InetSocketAddress from);
	}

	private final Listener listener;

	private final BroadcastSender sender;

	/**
	 * The sender is created here, so an IOException from it aborts construction.
	 */
	public Discoverer(Listener listener) throws IOException {
		this.listener = listener;
		this.sender = new BroadcastSender(this);
	}

	public void discover(InetAddress address, int deviceId) {
		sender.sendRequest(address, deviceId);
	}

	public void close() {
		sender.close();
	}

	@Override
	public void onMessageReceived(Message message, InetSocketAddress from) {
		listener.onDeviceDiscovered(message, from);
	}
}
