package discovery;

import java.nio.ByteBuffer;
import java.net.InetAddress;

public abstract class IpAddressUtil {

	public static InetAddress fromInt(int address) {
	
	byte[] addr = ByteBuffer.allocate(4).putInt(address).array();
	
	// The 4 bytes are big-endian, so after reversing the int's low byte comes first.
	reverseBytes(addr);
	
	try {
		return InetAddress.getByAddress(addr);
	} catch(Exception e) {
		return null;
	}
}

	public static void reverseBytes(byte[] array) {
		if (array == null) {
			return;
		}
		int i = 0;
		int j = array.length - 1;
		byte tmp;
		while (j > i) {
			tmp = array[j];
			array[j] = array[i];
			array[i] = tmp;
			j--;
			i++;
		}
	}	
}
