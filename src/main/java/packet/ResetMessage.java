/*
 * Message whose constructor sets type code 11, matching case 11 in Message.parse.
 */
package packet;

public class ResetMessage extends Message {

	public ResetMessage() {
		type = 11;
	}
}
