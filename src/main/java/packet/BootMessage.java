package packet;

public class BootMessage extends Message2 {

	public BootMessage() {
		type = 10;
	}
}
