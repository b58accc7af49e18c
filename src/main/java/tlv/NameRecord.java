/*
 * StringRecord whose constructor sets the NAME type code; decoding is inherited.
 */
package tlv;

import packet.Message;

/** NAME: the device's name, UTF-8. */
public class NameRecord extends StringRecord {

  public NameRecord() {
    type = Message.NAME;
  }
}
