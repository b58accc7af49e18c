/*
 * StringRecord whose constructor sets the VERSION type code; decoding is inherited.
 */
package tlv;

import packet.Message;

/** VERSION: the device's version, UTF-8. */
public class VersionRecord extends StringRecord {

  public VersionRecord() {
    type = Message.VERSION;
  }
}
