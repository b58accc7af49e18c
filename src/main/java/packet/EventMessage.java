/*
 * Message whose constructor sets type code 9, matching case 9 in Message.parse.
 */
package packet;

public class EventMessage extends Message {

	public EventMessage() {
		type = 9;
	}
}
