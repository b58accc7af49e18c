/*
 * Message whose constructor sets type code 4, matching case 4 in Message.parse.
 */
package packet;

public class StatusMessage extends Message {

	public StatusMessage() {
		type = 4;
	}
}
