/*
 * Message whose constructor sets type code 5, matching case 5 in Message.parse.
 */
package packet;

public class ConfigMessage extends Message {

	public ConfigMessage() {
		type = 5;
	}
}
