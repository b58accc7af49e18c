/*
 * Message whose constructor sets type code 7, matching case 7 in Message.parse.
 */
package packet;

public class GetMessage extends Message {

	public GetMessage() {
		type = 7;
	}
}
