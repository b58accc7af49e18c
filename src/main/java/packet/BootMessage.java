/*
 * Message whose constructor sets type code 10, matching case 10 in Message.parse.
 */
package packet;

public class BootMessage extends Message {

	public BootMessage() {
		type = 10;
	}
}
