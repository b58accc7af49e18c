/*
 * setPayload keeps the raw bytes through super, then passes a single list of them first to
 * pollBytes for six address bytes and then to pollString, so the label comes from what follows the
 * address.
 */
package tlv;

import packet.Message;

import java.util.LinkedList;

/** HARDWARE_LABEL: 6 MAC bytes, then the label as [1-byte length][ASCII]. */
public class HardwareLabelRecord extends TlvRecord {

  private byte[] hardwareAddress;
  private String label;

  public HardwareLabelRecord() {
    type = Message.HARDWARE_LABEL;
  }

  @Override
  public void setPayload(byte[] payload) {
    super.setPayload(payload);

    LinkedList<Byte> bytes = new LinkedList<>();
    for (byte b : payload) {
      bytes.add(b);
    }

    try {
      this.hardwareAddress = pollBytes(bytes, 6);
      // An exception stops parsing, so a payload too short for the label keeps the address but
      // leaves label as before, which is null on a first parse.
      this.label = pollString(bytes);
    } catch (Exception e) {

    }
  }

  public byte[] getHardwareAddress() {
    return hardwareAddress;
  }

  public String getLabel() {
    return label;
  }
}
