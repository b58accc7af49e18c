/*
 * Turns the attributes of an acknowledgement or reply message into one serializable record of a
 * discovered device. The constructor walks the message's records and copies values into fields
 * according to each record's type code, ignoring types it does not handle. Fields for absent
 * records keep their defaults (null, 0 or false), and a repeated type overwrites the earlier
 * value.
 */
package discovery;

import packet.AckMessage;
import packet.Message;
import packet.ReplyMessage;

import tlv.HardwareLabelRecord;
import tlv.IntAttribute;
import tlv.IpAddressRecord;
import tlv.LocationRecord;
import tlv.MapRecord;
import tlv.ModelRecord;
import tlv.NameRecord;
import tlv.NetworkRecord;
import tlv.SubnetRecord;
import tlv.TlvRecord;
import tlv.VersionRecord;

import java.io.Serializable;
import java.net.InetAddress;
import java.util.Iterator;

public class DeviceInfo implements Serializable {

	// General attributes
	private int deviceId;
	private String name;
	private String model;
	private String version;
	private String serialNumber;
	private String label;
	private byte[] hardwareAddress;
	private InetAddress ipAddress;
	private InetAddress gateway;
	private InetAddress netmask;
	private InetAddress broadcastAddress;
	private boolean dhcpEnabled;
	private boolean fixedIp;
	private String location;
	private String subnet;
	private int telnetPort;
		
	/**
	 * Both public constructors defer to the private one, so only acknowledgement and reply
	 * messages can build a device record.
	 */
	public DeviceInfo(AckMessage message) {
		this((Message) message);
	}

	public DeviceInfo(ReplyMessage message) {
		this((Message) message);
	}

	private DeviceInfo(Message message) {
				
		// Parse attributes
		Iterator iterator = message.getAttributes().iterator();
		while (iterator.hasNext()) {
			TlvRecord attribute = (TlvRecord) iterator.next();
			
			// Each case casts the record to the class that carries that type code's payload.
			switch (attribute.getType()) {
				case Message.DEVICE_ID:
					deviceId = ((IntAttribute) attribute).getValue();
					break;

				case Message.IP:
					ipAddress = ((IpAddressRecord) attribute).getValue();
					break;

				// One network record fills six fields: serial number, gateway, netmask, DHCP flag,
				// broadcast address and fixed-IP flag.
				case Message.NETWORK:
					serialNumber = ((NetworkRecord) attribute).getInfo().getSerialNumber();
					gateway = ((NetworkRecord) attribute).getInfo().getGateway();
					netmask = ((NetworkRecord) attribute).getInfo().getNetmask();
					dhcpEnabled = ((NetworkRecord) attribute).getInfo().isDhcpEnabled();
					broadcastAddress = ((NetworkRecord) attribute).getInfo().getBroadcastAddress();
					fixedIp = ((NetworkRecord) attribute).getInfo().isFixedIp();
					break;

				case Message.HARDWARE_LABEL:
					hardwareAddress = ((HardwareLabelRecord) attribute).getHardwareAddress();
					label = ((HardwareLabelRecord) attribute).getLabel();
					break;

				case Message.NAME:
					name = ((NameRecord) attribute).getValue();
					break;

				case Message.VERSION:
					version = ((VersionRecord) attribute).getValue();
					break;

				case Message.MODEL:
					model = ((ModelRecord) attribute).getValue();
					break;

				case Message.LOCATION:
					location = ((LocationRecord) attribute).getValue();
					break;

				case Message.SUBNET:
					subnet = ((SubnetRecord) attribute).getValue();
					break;
				// The extended-info map is expected to hold the telnet port as a Long under
				// "telnet". A missing key or a different value type throws, the exception is
				// swallowed, and telnetPort keeps its earlier value (0 if never set). The Long is
				// narrowed to an int.
				case Message.EXTENDED_INFO:
					MapRecord addinfo = (MapRecord) attribute;
					try {
						telnetPort = (int) (long) (Long) addinfo.toMap().get("telnet");
					} catch (Exception ce) {
					}
					break;
			}
		}
	}


	@Override
	public String toString() {
		// Only the name and IP address appear in the text form.
		return "CogNamerDevice [mName=" + name + ", mIpAddress=" + ipAddress + "]";

	}

	public int getDeviceId() {
		return this.deviceId;
	}

	public String getName() {
		return this.name;
	}

	public InetAddress getIpAddress() {
		return this.ipAddress;
	}

	public int getTelnetPort() {
		return this.telnetPort;
	}


}
