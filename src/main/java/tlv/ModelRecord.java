/*
 * StringRecord whose constructor sets the MODEL type code; decoding is inherited.
 */
package tlv;

import packet.Message;

/** MODEL: the device's model, UTF-8. */
public class ModelRecord extends StringRecord {

  public ModelRecord() {
    type = Message.MODEL;
  }
}
