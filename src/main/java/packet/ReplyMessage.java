package packet;

public class ReplyMessage extends Message2 {

	public ReplyMessage() {
		type = 1;
	}
}
