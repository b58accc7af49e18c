/*
 * Assembles unsigned little-endian integers from arrays of byte values held as ints, where element
 * 0 is the lowest byte.
 */
package discovery;

public abstract class LittleEndianUtil {

	public static long readUInt16(int[] value){
		
		
		if(value==null){
			throw new IllegalArgumentException("Argument is null");
		}

		if(value.length<2){
			throw new IllegalArgumentException("Array too small");
		}
		
		// For example, {0x34, 0x12} gives 0x1234.
		return  ((value[1] << 8) + value[0]);
	}
	
	
	public static long readUInt32(int[] value){
		
		if(value==null){
			throw new IllegalArgumentException("Argument is null.");
		}
	
		if(value.length<4){
			throw new IllegalArgumentException("Array too small.");
		}
	
		// The top byte is widened to long before shifting so that values of 0x80 and above stay
		// positive.
		return (( (long) value[3] << 24 ) + 
				( value[2] << 16 ) +
				( value[1] << 8  ) +
				  value[0]  	);

	}

}
