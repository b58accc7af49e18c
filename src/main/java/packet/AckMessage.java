/*
 * Message whose constructor sets type code 3, matching case 3 in Message.parse.
 */
package packet;

public class AckMessage extends Message {

	public AckMessage() {
		type = 3;
	}
}
