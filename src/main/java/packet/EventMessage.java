package packet;

public class EventMessage extends Message2 {

	public EventMessage() {
		type = 9;
	}
}
