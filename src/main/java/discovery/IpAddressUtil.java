package discovery;

import java.math.BigInteger;
import java.net.InetAddress;

public abstract class IpAddressUtil {

	public static InetAddress fromInt(int address) {
	
	byte[] addr = BigInteger.valueOf(address).toByteArray();
	
	// toByteArray is big-endian, so after reversing the int's low byte comes first; a result not 4
	// or 16 bytes long makes getByAddress fail and null is returned.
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
