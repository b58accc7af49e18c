/*
 * Parses a network-information payload field by field from one list of bytes, in the order the
 * class comment gives. The result goes into a single NetworkInfo that getInfo returns, and that
 * same object is refilled on every setPayload call.
 */
package tlv;

import packet.Message;

import java.net.InetAddress;
import java.util.LinkedList;

/**
 * NETWORK: the serial number as [1-byte length][ASCII], then gateway, netmask and broadcast
 * address (4 bytes each, network order), then the DHCP and fixed-IP flags (1 byte each, non-zero
 * is true).
 */
public class NetworkRecord extends TlvRecord {

  private final NetworkInfo info = new NetworkInfo();

  public NetworkRecord() {
    type = Message.NETWORK;
  }

  @Override
  public void setPayload(byte[] payload) {
    super.setPayload(payload);

    LinkedList<Byte> bytes = new LinkedList<>();
    for (byte b : payload) {
      bytes.add(b);
    }

    // An exception at any step stops the parse, keeping the fields already filled and leaving the
    // rest at their previous values, so a truncated payload yields a partly filled info.
    try {
      info.serialNumber = pollString(bytes);
      // getByAddress throws UnknownHostException for an array whose length is neither 4 nor 16,
      // which lands in the catch.
      info.gateway = InetAddress.getByAddress(pollBytes(bytes, 4));
      info.netmask = InetAddress.getByAddress(pollBytes(bytes, 4));
      info.broadcastAddress = InetAddress.getByAddress(pollBytes(bytes, 4));
      // pollFirst returns null on an empty list, and unboxing that null throws, which also lands
      // in the catch.
      info.dhcpEnabled = bytes.pollFirst() != 0;
      info.fixedIp = bytes.pollFirst() != 0;
    } catch (Exception e) {

    }
  }

  public NetworkInfo getInfo() {
    return info;
  }

  public static class NetworkInfo {

    private String serialNumber;
    private InetAddress gateway;
    private InetAddress netmask;
    private InetAddress broadcastAddress;
    private boolean dhcpEnabled;
    private boolean fixedIp;

    public String getSerialNumber() {
      return serialNumber;
    }

    public InetAddress getGateway() {
      return gateway;
    }

    public InetAddress getNetmask() {
      return netmask;
    }

    public boolean isDhcpEnabled() {
      return dhcpEnabled;
    }

    public InetAddress getBroadcastAddress() {
      return broadcastAddress;
    }

    public boolean isFixedIp() {
      return fixedIp;
    }
  }
}
