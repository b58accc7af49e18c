package packet;

public class DiscoveryMessage extends Message2 {

	public DiscoveryMessage() {
		type = 0;
	}
}
