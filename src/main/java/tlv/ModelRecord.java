package tlv;

/** MODEL: the device's model, UTF-8. */
public class ModelRecord extends StringRecord {

  public ModelRecord() {
    type = 40;
  }
}
