package packet;

public class GetMessage extends Message2 {

	public GetMessage() {
		type = 7;
	}
}
