/*
 * Message whose constructor sets type code 6, matching case 6 in Message.parse.
 */
package packet;

public class SetMessage extends Message {

	public SetMessage() {
		type = 6;
	}
}
