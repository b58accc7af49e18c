/*
 * Message whose constructor sets type code 1, matching case 1 in Message.parse.
 */
package packet;

public class ReplyMessage extends Message {

	public ReplyMessage() {
		type = 1;
	}
}
