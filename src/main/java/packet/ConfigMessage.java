package packet;

public class ConfigMessage extends Message2 {

	public ConfigMessage() {
		type = 5;
	}
}
