package packet;

public class SetMessage extends Message2 {

	public SetMessage() {
		type = 6;
	}
}
