package tlv;

/** LOCATION: the device's location, UTF-8. */
public class LocationRecord extends StringRecord {

  public LocationRecord() {
    type = 39;
  }
}
