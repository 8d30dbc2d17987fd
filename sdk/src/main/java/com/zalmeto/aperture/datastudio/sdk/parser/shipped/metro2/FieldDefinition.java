package com.zalmeto.aperture.datastudio.sdk.parser.shipped.metro2;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;

/** A generic implementation of numeric extractor for raw data that makes allowances for the different physical format of the number  */

public class FieldDefinition {
	private EncodingType encoding;
	
	/**
	 * Extracts a number from the specified {@link ByteBuffer} using the specified character set.
	 * The number may be in number format, binary or BCD
	 * 
	 * @param buffer		The {@code byte} data read from the data source conforming to a numeric layout
	 * @param characterSet	The character set to use when extracting character data from the byte stream
	 * @return				A Number parsed from the byte data
	 * @throws IOException
	 */
	public Number getNumber(ByteBuffer buffer, Charset characterSet) throws IOException {
		Number response;
		
		// CHARACTER falls to the default and throws IOException. A null encoding makes the switch
		// throw NullPointerException.
		switch (getEncodingType()) {
		case NUMBER:
			char[] inputValue = getString(buffer, characterSet);
			// Text that is not a decimal number, such as blanks, makes BigDecimal throw
			// NumberFormatException.
			response = new BigDecimal(inputValue);
			break;
		case BINARY:
			// getByteLength always returns 4, so this branch reads four bytes with getInt in the
			// buffer's byte order. The mask makes the value unsigned, so bytes FF FF FF FF give
			// 4294967295, not -1.
			if (getByteLength() < 3) {
				response = Integer.valueOf(buffer.getShort() & 0xffff);
			} else if (getByteLength() < 5) {
				response = Long.valueOf(buffer.getInt() & 0xffffffffL);
			} else {
				response = Long.valueOf(buffer.getLong());
			}
			break;
		case BCD:
			response = Long.valueOf(bcdToLong(buffer));
			break;
		default:
			throw new IOException("Number not parsable");
		}
		
		return response;
	}
	
	/**
	 * The argument is not stored, so getByteLength stays 4.
	 */
	public void setByteLength(int byteLength) {
		
	}

	public void setEncodingType(EncodingType encoding) {
		this.encoding = encoding;	
	}
	
	/**
	 * Turns a buffer of byte data into a character stream using the given character set
	 * 
	 * @param buffer The input data buffer
	 * @param set The character set used to decode the data
	 * @return The decoded character values expressed as a char array.
	 */
	public synchronized char[] getString(ByteBuffer buffer, Charset set) {
		CharBuffer charBuffer = set.decode(buffer);
		// Sized by the decoded chars, which a multi-byte charset makes fewer than the bytes.
		char[] res = new char[charBuffer.remaining()];
		charBuffer.get(res);
		return res;
	}
	
	/**
	 * @return Getter for encoding type
	 */
	public EncodingType getEncodingType() {
		return encoding;
	}

	/**
	 * 4 bytes are used to encode a numeric length
	 * @return The number of bytes used to encode a numeric value
	 */
	public static int getByteLength() {
		return 4;
	}
	

	/**
	 * @param buffer the {@code ByteBuffer} byte data in binary coded decimal format
	 * @return A long value
	 */
	private long bcdToLong(ByteBuffer buffer) {
		int length = buffer.limit();
		long result = 0;
		boolean first = true;
		long mult = 1;
		long signum = 1;
		// Reads by absolute index from the last byte back, so the buffer position is unchanged.
		// The low nybble of the last byte is the sign, with 13 meaning negative. Example: 0x12
		// 0x3D gives -123.
		for (int i = length -1 ; i >=0; i--) {
			byte b = buffer.get(i);
			int rightNybble = b & 0x0F;
			if (first) {
				first = false;
				if (rightNybble == 13) {
					signum = -1;
				}
			} else {
				result += mult * rightNybble;
				mult *= 10;
			}
			int leftNybble = (b & 0xF0) >> 4;
			result += mult * leftNybble;
			mult *= 10;
		}
		return result * signum;
	}
}
