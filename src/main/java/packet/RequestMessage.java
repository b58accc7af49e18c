package packet;

public class RequestMessage extends Message2 {

	public RequestMessage() {
		type = 2;
	}
}
