/*
 * Decodes and encodes the discovery protocol's datagrams. parse checks the header, picks the
 * subclass for the type code, fills version, flags and sequence, then collects TLV attributes
 * until the input runs out; any exception, including one from truncated input, yields null.
 * toBytes writes an eight-byte header, then a length prefix from encodeLength, then each
 * attribute's own encoding in list order.
 */
package packet;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;

import discovery.VarIntCodec;
import tlv.TlvRecord;

/**
 * Wire form: magic, protocol id 4, version, then type, flags and sequence as varints on parse,
 * followed by TLV attributes.
 */
public class Message extends VarIntCodec {

	/**
	 * Attribute type codes that DeviceInfo matches against each TlvRecord type.
	 */
	public static final int DEVICE_ID 		= 0x20;
	public static final int HARDWARE_LABEL 	= 0x21;
	public static final int NAME 			= 0x22;
	public static final int IP 				= 0x23;
	public static final int NETWORK			= 0x24;
	public static final int SUBNET 			= 0x25;
	public static final int VERSION 		= 0x26;
	public static final int LOCATION 		= 0x27;
	public static final int MODEL 			= 0x28;
	public static final int EXTENDED_INFO	= 0x2b;

	protected int type;
	/**
	 * Raw list of TlvRecord objects; parse appends to it and toBytes casts each element back, so
	 * adding anything else makes toBytes throw ClassCastException.
	 */
	ArrayList attributes = new ArrayList();

	protected int version = 0;
	protected int flags = 0;
	protected int sequence;

	Message() {
	}

	public static Message parse(byte[] input, int length) {

		// Bounded by length, so the unused tail of a reused receive buffer is never read.
		ByteArrayInputStream istream = new ByteArrayInputStream(input, 0, length); 

		Message message;

		try {
			long magic = readUInt32(istream);

			// The bytes 'C','G','N','M' read little-endian give 0x4D4E4743.
			if (magic != 0x4D4E4743L) // Magic is CGNM
			{
				return null;
			}

			// Get Protocol Identifier
			if (readUInt8(istream) != 0x04) {
				return null;
			}

			int version = (int) readUInt8(istream);
			// Example: after the header bytes 43 47 4E 4D 04, the next byte is the version, and a
			// type code of 5 then selects ConfigMessage.
			int type = (int) readVarLong(istream);

			switch(type) {
				case 0:
					message = new DiscoveryMessage();
					break;
				case 1:
					message = new ReplyMessage();
					break;
				case 2:
					message = new RequestMessage();
					break;
				case 3:
					message = new AckMessage();
					break;
				case 4:
					message = new StatusMessage();
					break;
				case 5:
					message = new ConfigMessage();
					break;
				case 6:
					message = new SetMessage();
					break;
				case 7:
					message = new GetMessage();
					break;
				case 8:
					message = new ErrorMessage();
					break;
				case 9:
					message = new EventMessage();
					break;
				case 10:
					message = new BootMessage();
					break;
				case 11:
					message = new ResetMessage();
					break;
				// An unknown code still yields a message, with the code kept in type.
				default:
					message = new Message();
					message.type = type;
			}			
			
			message.version = version;
			message.flags = (int) readVarLong(istream);
			message.sequence = (int) readVarLong(istream);

			// Parse attributes
			while (istream.available() > 0) {
				TlvRecord attribute = TlvRecord.read(istream);
				// Records for which TlvRecord.read returns null are skipped rather than ending the
				// parse.
				if (attribute != null) {
					message.attributes.add(attribute);
				}
			}

			return message;

		} catch (Exception e) {
			return null;
		}
	}
	
	public int getType() {
		return this.type;
	}

	public ArrayList getAttributes() {
		return this.attributes;
	}

	public byte[] toBytes() {
		// The header is always eight bytes, with type and flags written as single bytes.
		final int headerLength = 8;

		byte[] header = new byte[headerLength];

		header[0] = 0x43; // C
		header[1] = 0x47; // G
		header[2] = 0x4E; // N
		header[3] = 0x4D; // M

		header[4] = 0x04;
		header[5] = (byte)version;
		// A type or flags value above 255 keeps only its low byte; for example, flags 0x1FF goes
		// out as 0xFF.
		header[6] = (byte)type;
		header[7] = (byte)flags;

		int attributesLength = 0;

		// All encoded attributes together must fit in these 512 bytes or arraycopy throws.
		byte[] buffer = new byte[512];
		
		// Attributes are laid out back to back in list order, with no padding between them.
		for (Object attr : attributes) {
			byte[] data = ((TlvRecord) attr).toBytes();
			System.arraycopy(data, 0, buffer, attributesLength, data.length);
			attributesLength += data.length;
		}

		byte[] attributesData = new byte[attributesLength];

		System.arraycopy(buffer, 0, attributesData, 0, attributesLength);

		// The length prefix uses encodeLength, so 200 attribute bytes become 0xC8 0x01.
		byte[] attributesLengthData = encodeLength(attributesLength);
		// Example: two attributes encoding to 10 and 20 bytes give attributesLength 30, and output
		// is 8 plus the prefix length plus 30 bytes.
		byte[] output = new byte[headerLength + attributesLengthData.length + attributesLength];

		System.arraycopy(header, 0, output, 0, headerLength);		
		System.arraycopy(attributesLengthData, 0, output, headerLength, attributesLengthData.length);
		System.arraycopy(attributesData, 0, output, headerLength + attributesLengthData.length, attributesLength);

		return output;
	}
}
