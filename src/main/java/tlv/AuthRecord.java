package tlv;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

public class AuthRecord extends TlvRecord {

  private String username;
  private String password;

  public AuthRecord() {
    this("admin", "");
  }

  public AuthRecord(String username, String password) {

    type = 2;

    this.username = username;
    this.password = password;

    byte[] userBuffer = CredentialCipher.encodeString(username);
    byte[] passBuffer = CredentialCipher.encodeString(password);

    ByteArrayOutputStream os = new ByteArrayOutputStream();
    try {

      os.write(encodeString(new String(userBuffer, "UTF-8")));
      os.write(encodeString(new String(passBuffer, "UTF-8")));
      this.payload = os.toByteArray();
    } catch (Exception e) {

    }
  }

  @Override
  public void setPayload(byte[] payload) {
    super.setPayload(payload);

    ByteArrayInputStream is = new ByteArrayInputStream(payload);

    try {
      int varLen = (int) readVarLong(is);
      this.username = readString(is, varLen);
      this.username = CredentialCipher.decodeString(username);
      varLen = (int) readVarLong(is);
      this.password = readString(is, varLen);
      this.password = CredentialCipher.decodeString(password);

    } catch (Exception e) {

    }
  }

}
