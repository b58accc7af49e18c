/*
 * Decodes the whole payload with no length prefix; malformed UTF-8 sequences become replacement
 * characters rather than throwing.
 */
package tlv;

import java.nio.charset.StandardCharsets;

/** A record whose whole payload is one UTF-8 string. */
public abstract class StringRecord extends TlvRecord {

  private String value;

  @Override
  public void setPayload(byte[] payload) {
    super.setPayload(payload);
    this.value = new String(payload, StandardCharsets.UTF_8);
  }

  public String getValue() {
    return value;
  }
}
