/*
 * Provides static helpers that read unsigned little-endian integers, base-128 varints and UTF-8
 * strings from a stream, and encode lengths and strings in the same varint form. On end of stream
 * the readers return 0 or an empty string instead of throwing.
 */
package discovery;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

public abstract class VarIntCodec {
	
	private static Charset charset = Charset.forName("UTF-8");

	protected static long readUInt8(InputStream io) throws IOException {
	
		int data = io.read();
	
		if (data  == -1) {
			return 0L;
		}
		else {
			return data;
		}
	}
	
	protected static long readUInt16(InputStream io) throws IOException {

		int[] data = new int[2];
		
		data[0] = io.read();
		data[1] = io.read();
		
		// A missing byte gives 0 rather than a partial value.
		if(data[0]==-1 || data[1]==-1 ){
			return 0;
		}
		else{
			return LittleEndianUtil.readUInt16(data);
		}
	}

	protected static long readUInt32(InputStream io) throws IOException {

		int[] data = new int[4];
		
		data[0] = io.read();
		data[1] = io.read();
		data[2] = io.read();
		data[3] = io.read();
		
		if(data[0] == -1||
			data[1] == -1||
			data[2] == -1||
			data[3] == -1){
				return 0;			
			}	
		else{
				return LittleEndianUtil.readUInt32(data);
			}
	}

	/**
	 * Each byte holds seven value bits, least significant group first, and a byte of 0x80 or more
	 * means more bytes follow. For example, 0xAC 0x02 decodes as 44 + 2·128 = 300.
	 */
	protected static long readVarLong(InputStream io) throws IOException {

		long retval = 0;
		int offset = 0;
		
  		int data = io.read();

		while (data != -1) {			
			if (data <= 0x7f) {
				retval += data * (long)Math.pow(128, offset);
				return retval;
			} else {
				retval += (data - 128) * (long)Math.pow(128, offset);
				  data = io.read();
				offset++;
			}
		}

		// Reached only when the stream ends before a terminating byte, so any partially decoded
		// value is discarded.
		return 0;
	}

	protected static String readString(InputStream io, int len) throws IOException {
		byte[] buffer = new byte[len];
		
		if(io.read(buffer, 0, len) == -1){
			return "";
		}
		
		return new String(buffer, charset);
	}

	protected static byte[] encodeLength(int length) {
		
		byte[] output;
		
		// Zero and negative lengths encode as a single zero byte.
		if (length < 1) {
			output = new byte[1];
			return output;
		}
		
	    int shifted = length;  
	    int bits = 0;
	    
	    while (shifted > 0) {
        	shifted = shifted >>> 1;
        	bits++;
    	}
	    
	    // The byte count is the bit length divided by seven, rounded up. For example, 300 has 9
	    // bits, so it needs 2 bytes: 0xAC (44 + 128) and then 0x02.
	    int bytes = (int)(Math.ceil( bits / 7.0 ));
	    
	    output = new byte[bytes];
	    int index = 0;
	    
	    while (true) {
	        if (length <= 0x7f) {
	        	output[index] = (byte)length;
				break;
			} else {
				output[index] = (byte)(length % 128 + 128);				
				length = length / 128;
				index++;
			}    	
	    }
	    	    
		return output;
	}

	protected static byte[] encodeString(String s) {

		// The prefix is the UTF-8 byte length, not the character count, so the decoder can read
		// exactly that many bytes.
		byte[] strString = s.getBytes(charset);
		byte[] strLength = encodeLength(strString.length);

		byte[] output = new byte[strLength.length + strString.length];
		System.arraycopy(strLength, 0, output, 0, strLength.length);
		System.arraycopy(strString, 0, output, strLength.length, strString.length);

		return output;
	}

	
}
