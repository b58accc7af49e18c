/*
 * Message whose constructor sets type code 2, matching case 2 in Message.parse.
 */
package packet;

public class RequestMessage extends Message {

	public RequestMessage() {
		type = 2;
	}
}
