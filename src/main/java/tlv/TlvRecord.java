package tlv;

import discovery.VarIntCodec;
import packet.Message;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.LinkedList;

public class TlvRecord extends VarIntCodec {

  protected int type;
  protected byte[] payload;

  protected TlvRecord(){}

  public static TlvRecord read(InputStream is) {

    int type = 0;
    int length = 0;
    byte[] payload = null;

    try {
      type = (int)readVarLong(is);
      long rawLength = readVarLong(is);
      if (rawLength < 0 || rawLength > Integer.MAX_VALUE) {
        return null;
      }
      length = (int)rawLength;
    } catch (Exception e) {
      return null;
    }

    // The payload grows as its bytes arrive, so a declared length is not allocated up front, and
    // a stream that ends before the declared length gives no record.
    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    byte[] chunk = new byte[4096];

    try {
      while (buffer.size() < length) {
        int read = is.read(chunk, 0, Math.min(chunk.length, length - buffer.size()));
        if (read == -1) {
          return null;
        }
        buffer.write(chunk, 0, read);
      }
    } catch (Exception e) {
      return null;
    }

    payload = buffer.toByteArray();

    TlvRecord record;

    // Pick the record class by its type code.
    switch(type){
      case 2:
        record = new AuthRecord();
        break;

      case Message.DEVICE_ID:
        record = new IntAttribute();
        break;

      case Message.HARDWARE_LABEL:
        record = new HardwareLabelRecord();
        break;

      case Message.NAME:
        record = new NameRecord();
        break;

      case Message.IP:
        record = new IpAddressRecord();
        break;

      case Message.NETWORK:
        record = new NetworkRecord();
        break;

      case Message.SUBNET:
        record = new SubnetRecord();
        break;

      case Message.VERSION:
        record = new VersionRecord();
        break;

      case Message.LOCATION:
        record = new LocationRecord();
        break;

      case Message.MODEL:
        record = new ModelRecord();
        break;

      case Message.EXTENDED_INFO:
        record = new MapRecord();
        break;

      // Other codes (0, 1, 41, 42, 44 and 45 among them) carry nothing decoded.
      default:
        record = new TlvRecord();
        record.type = type;
        break;
    }

    record.setPayload(payload);

    return record;
  }

  protected static byte[] pollBytes(LinkedList<Byte> payload, int length) {
    byte[] result = new byte[length];
    for (int x = 0; x < length; x++){
      result[x] = payload.pollFirst();
    }
    return result;
  }

  protected static String pollString(LinkedList<Byte> payload) {
    int length = payload.pollFirst() & 0xFF;
    byte[] bytes = pollBytes(payload, length);

    String retval = "";
    try {
      retval = new String(bytes, "US-ASCII");
    } catch (Exception e) {

    }

    return retval;
  }

  public int getType() {
    return this.type;
  }

  public void setPayload(byte[] payload) {
    this.payload = payload;
  }

  public int getLength() {
    return (payload != null ? payload.length : 0);
  }

  public byte[] toBytes() {

    byte[] type = encodeLength(this.type);
    byte[] length = encodeLength(getLength());
    byte[] result = new byte[type.length + length.length + getLength()];

    System.arraycopy(type, 0, result, 0, type.length);
    System.arraycopy(length, 0, result, type.length, length.length);
    if (payload != null) {
      System.arraycopy(payload, 0,result, type.length + length.length, payload.length);
    }

    return result;
  }


}
