package packet;

public class StatusMessage extends Message2 {

	public StatusMessage() {
		type = 4;
	}
}
