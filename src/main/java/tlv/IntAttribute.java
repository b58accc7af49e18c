/*
 * There are two ways to build one: the no-arg form is for parsing, and setPayload fills value. The
 * int form is for sending and builds the payload directly; for example, 5 gives bytes 05 00 00 00.
 */
package tlv;

import packet.Message;

import java.io.ByteArrayInputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/** DEVICE_ID: a 4-byte little-endian device-id bit mask. */
public class IntAttribute extends TlvRecord {

  private int value;

  public IntAttribute() {
    type = Message.DEVICE_ID;
  }

  public IntAttribute(int value) {
    this();
    this.value = value;
    this.payload = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(value).array();
  }

  @Override
  public void setPayload(byte[] payload) {
    super.setPayload(payload);

    try {
      // The unsigned read is cast to int, so 0xFFFFFFFF becomes -1.
      this.value = (int) readUInt32(new ByteArrayInputStream(payload));
    } catch (Exception e) {

    }
  }

  public int getValue() {
    return value;
  }
}
