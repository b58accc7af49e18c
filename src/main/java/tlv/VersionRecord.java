package tlv;

/** VERSION: the device's version, UTF-8. */
public class VersionRecord extends StringRecord {

  public VersionRecord() {
    type = 38;
  }
}
