package discovery;

import android.os.Build;

import packet.Message;
import packet.RequestMessage;

import com.solvilio.cmbsdk.interfaces.Logger;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import tlv.IntAttribute;

public class BroadcastSender {

	/**
	 * One thread sends every packet, so packets go out in submission order and send() never blocks
	 * the caller.
	 */
	private final ExecutorService executor = Executors.newSingleThreadExecutor();

	private MulticastSocket socket;

	private DiscoveryHandler handler;
	
	
	private Logger logger;

	
	public BroadcastSender(DiscoveryHandler.Callback callback) throws IOException {

		socket = createSocket();

		handler = new DiscoveryHandler(socket);

		handler.setCallback(callback);
	}


	public void send(Message message, InetAddress address){
		executor.execute(new SendPacketTask(message, address));
	}


	private MulticastSocket createSocket() throws IOException {
		// Binds the same port 1069 that run() addresses outgoing packets to.
		return new MulticastSocket(1069);
	}

	/**
	 * A null address sends nothing; a deviceId of zero sends the request with no IntAttribute.
	 */
	public void sendRequest(InetAddress address, int deviceId) {
		if (address != null) {
			Message request = new RequestMessage();
			if (deviceId != 0) {
				request.getAttributes().add(new IntAttribute(deviceId));
			}
			send(request, address);
		}
	}
	
	/**
	 * The handler is closed before the socket it was built on, and both are nulled so repeated
	 * calls do nothing; tasks still queued then fail in run() and are only logged, and the sending
	 * thread ends after them.
	 */
	public void close() {

		executor.shutdown();

		if (handler != null) {
			handler.close();
			handler = null;
		}

		if (socket != null) {
			socket.close();
			socket = null;
		}
	}

	public void setLogger(Logger logger) {

		this.logger = logger;

		if (handler != null) {
			handler.setLogger(logger);
		}
	}

	private class SendPacketTask implements Runnable {

		private Message message;
		private InetAddress address;

		public SendPacketTask(Message message, InetAddress address) {
			
			this.message = message;
			this.address = address;
		}

		// Any 255 byte in the target address marks it as a broadcast address
		private boolean isBroadcast(InetAddress address) {

			byte[] addr = address.getAddress();

			for (byte b : addr) {
				if (b == -1)
					return true;
			}

			return false;
		}

		@Override
		public void run() {

			try {
				byte[] output = message.toBytes();
				// Below API level N the broadcast flag is set on every send from the target
				// address.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
					socket.setBroadcast(isBroadcast(address));
				}
				DatagramPacket packet = new DatagramPacket(output, output.length, new InetSocketAddress(address, 1069));

				socket.send(packet);

			} catch (Exception e) {
				if (logger != null) {
					logger.log("SendPacketTask.run()", "Error sending datagram packet", e);
				}
			}
		}

	}

	

}
