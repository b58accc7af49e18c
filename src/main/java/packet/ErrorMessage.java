/*
 * Message whose constructor sets type code 8, matching case 8 in Message.parse.
 */
package packet;

public class ErrorMessage extends Message {

	public ErrorMessage() {
		type = 8;
	}
}
