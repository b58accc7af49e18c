/*
 * setPayload keeps the raw bytes, reads them as a 32-bit value and turns that into an InetAddress
 * through IpAddressUtil; any exception leaves value as before, null until a read succeeds.
 */
package tlv;

import discovery.IpAddressUtil;
import packet.Message;

import java.io.ByteArrayInputStream;
import java.net.InetAddress;

/** IP: the device's 4 address bytes in network order. */
public class IpAddressRecord extends TlvRecord {

  private InetAddress value;

  public IpAddressRecord() {
    type = Message.IP;
  }

  @Override
  public void setPayload(byte[] payload) {
    super.setPayload(payload);

    try {
      this.value = IpAddressUtil.fromInt((int) readUInt32(new ByteArrayInputStream(payload)));
    } catch (Exception e) {

    }
  }

  public InetAddress getValue() {
    return value;
  }
}
