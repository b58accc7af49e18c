/*
 * Message whose constructor sets type code 0, matching case 0 in Message.parse.
 */
package packet;

public class DiscoveryMessage extends Message {

	public DiscoveryMessage() {
		type = 0;
	}
}
