/*
 * StringRecord whose constructor sets the LOCATION type code; decoding is inherited.
 */
package tlv;

import packet.Message;

/** LOCATION: the device's location, UTF-8. */
public class LocationRecord extends StringRecord {

  public LocationRecord() {
    type = Message.LOCATION;
  }
}
