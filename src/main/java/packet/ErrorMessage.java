package packet;

public class ErrorMessage extends Message2 {

	public ErrorMessage() {
		type = 8;
	}
}
