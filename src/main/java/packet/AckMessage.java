package packet;

public class AckMessage extends Message2 {

	public AckMessage() {
		type = 3;
	}
}
