package tlv;

import discovery.VarIntCodec;
import packet.Message;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class MapRecord extends TlvRecord {

  public MapRecord() {
    this.type = Message.EXTENDED_INFO;
  }

  public Map toMap(){
    Map map = new HashMap<>();
    InputStream is = new ByteArrayInputStream(this.payload);
    String key;
    int len;

    try {

      while (is.available() > 0) {
        len = (int) VarIntCodec.readVarLong(is);
        if (len == 0) {
          break;
        }
        key = VarIntCodec.readString(is, len);
        map.put(key, VarIntCodec.readUInt16(is));
      }

    } catch (Exception e) {

      return null;
    }

    return map;
  }
}
