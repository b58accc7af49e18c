package packet;

public class ResetMessage extends Message2 {

	public ResetMessage() {
		type = 11;
	}
}
