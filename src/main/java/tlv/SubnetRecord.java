/*
 * StringRecord whose constructor sets the SUBNET type code; decoding is inherited.
 */
package tlv;

import packet.Message;

/** SUBNET: the device's subnet, UTF-8. */
public class SubnetRecord extends StringRecord {

  public SubnetRecord() {
    type = Message.SUBNET;
  }
}
