package com.zalmeto.aperture.datastudio.sdk.parser.shipped.metro2;

import com.zalmeto.aperture.datastudio.sdk.step.Column;

import java.io.IOException;
import java.io.InputStream;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.logging.log4j.Logger;

/**
 * A class that handles opening and navigating the Metro2 structures within a positionable stream of data
 * 
 *
 */

public class Metro2File {
	private static final int BDW = 4;
	private static final int BDW_RDW_SIZE = 4;
	private static final int ID_SIZE = 7;
	private static final int SID_SIZE = 2;
	private static final String HEADER_ID = "HEADER";
	private static final String TRAILER_ID = "TRAILER";
	private static final int MAX_POSS_REC_SIZE = 32767;
	
	private int lines = 0;
	private Charset characterSet;
	private boolean hasBDW;
	private ByteBuffer buffer;
	private ReadableByteChannel channel;
	  
	private final FieldDefinition bdwRdwDefinition = new FieldDefinition();
	private final FieldDefinition idDefinition = new FieldDefinition();
	private final FieldDefinition sidDefinition = new FieldDefinition();
	
	private long headerLength;
	private final Logger localLogger;
	private Boolean forceLengthBigEndian;
	private int addUnrecordedBdw;
	private int logging;
	private Metro2RecordLayout base;
	private Boolean packed;
	private Boolean ebcdic;
	private InputStream source;
	private long positionReached = 0;
	private Function<String, String> translate;
	private String file;
	private byte spaceCharacter;

	/**
	 * Constructor
	 * @param filename 	The name of the file being processed (for logging purposes).
	 * @param stream 	A data source nominally positioned at the start of the Metro2 header info.
	 * @param charset 	The character encoding/decoding set.
	 * @param logger 	The CSV parser instance's logger.
	 * @param logging 	A value indicating the level of debug logging required by the CSV parser.
	 * @param translate 	A {@link Function} to translate a localization key into a human readable string
	 */
	public Metro2File(String filename, InputStream stream, Charset charset, Logger logger, int logging, Function<String, String> translate) {
		this.source = stream;
		this.localLogger = logger;
		this.logging = logging;
		this.translate = translate;
		this.file = filename;
		this.characterSet = charset;
		this.bdwRdwDefinition.setByteLength(BDW_RDW_SIZE);
		this.idDefinition.setByteLength(ID_SIZE);
		this.idDefinition.setEncodingType(EncodingType.CHARACTER);
		this.sidDefinition.setByteLength(SID_SIZE);
		this.sidDefinition.setEncodingType(EncodingType.CHARACTER);
	}
	
	/**
	 * @param extra If {@code true} then assume records contain 4 byte BDW information but they are missing despite the file being
	 * being Metro2 packed format file. Note that this may make {@link #readSegments(String key, int, java.util.Deque, int)} appear to work
	 * but will not display any data.
	 */
	public void setIncreaseRecordLength(boolean extra) {
		this.addUnrecordedBdw = extra ? BDW_RDW_SIZE : 0;
	}
	
	/**
	 * @param set If {@code true} then assume the file contains EBCDIC data rather than ASCII data
	 */
	public void setEbcdic(Boolean set) {
		this.ebcdic= set;
	}
	
	/**
	 * @param set Assume the format of the file should be processed as a packed field or not
	 */
	public void setPacked(Boolean set) {
		this.packed = set;	
	}
	
	/**
	 * @param set Assume the format of the file expects record lengths to have the most significant
	 * byte at the beginning of the binary 4 byte number. Most files define the length of a record
	 * using Intel indian format (least significant byte first)
	 */
	public void setForceBigEndian(Boolean set) {
		this.forceLengthBigEndian = set;
	}
	
	/**
	 * @return Whether the class is configured to assume missing BDW data
	 * @see #setIncreaseRecordLength(boolean) 
	 */
	public boolean getIncreaseRecordLength() {
		return addUnrecordedBdw == BDW_RDW_SIZE;
	}
	
	/**
	 * @return Whether the class is configured to assume the file format is EBCDIC
	 * @see #setEbcdic(Boolean)
	 */
	public Boolean getEbcdic() {
		return ebcdic;
	}
	
	/**
	 * @return Whether the class is configured to assume the file format is packed
	 * @see #setPacked(Boolean)
	 */
	public Boolean getPacked() {
		return packed;
	}
	
	/**
	 * @return Whether the class is configured to assume record lengths are expressed as Motorolla format numbers
	 * @see #setForceBigEndian(Boolean)
	 */
	public Boolean getForceBigEndian() {
		return forceLengthBigEndian;
	}
	
	/**
	 * @return The length of the header record.
	 */
	public long getHeaderLength() {
			return this.headerLength;
	}

	/**
	 * Processes the header in the first row, getting the related key and known data for the child row of each header record. This must be
	 * called before processRow is called.
	 * @throws IOException 
	 */
	public void process() throws IOException {
		if (this.logging > 0L) {
			this.localLogger.info(String.format("Logging level set to %d", this.logging));	
		}
		
		// Allow twice the maximum possible record size within buffer 
		this.buffer = ByteBuffer.allocateDirect(MAX_POSS_REC_SIZE * 2);
		this.channel = Channels.newChannel(this.source);
		
		try {
			// This function has a large amount of logic in it that intelligently deduces the form of the data file.
			this.channel.read(buffer);
			this.buffer.flip();
			if (this.logging > 0L) {
				this.localLogger.info("Attempting to read header information");
			}
			int recordLength = getRecordLengthFirstTime();
			this.headerLength = recordLength;
			
			if (this.logging > 0L) {
				this.localLogger.info(String.format("Header record has length of %d", recordLength));	
			}
	
			this.base = Metro2RecordType.BASE.getRecord(this.packed);
			if (this.buffer.limit() - this.buffer.position() < base.getRecordSize()) {
				throw new IOException("FILE_TOO_SMALL");
			}
			
			String recordType = readRecordType();
			
			if (!recordType.startsWith(HEADER_ID)) {
				this.hasBDW = true;
				this.buffer.position(BDW);
				recordLength = getRecordLength();
				this.headerLength = recordLength;
				recordType = readRecordType();
				if (!recordType.startsWith(HEADER_ID)) {
					throw new IOException(this.translate.apply("METRO2_NO_HEADER"));
				}

				if (this.logging > 0L) {
					this.localLogger.info("Record has BDW. Record length: " + recordLength);
				}
			} 
		
			// Move to the end of the header
			if (this.packed) {
				this.buffer.position(recordLength);
			} else {
				int pos;
				byte b;
				for (pos = this.buffer.position(); ((b = this.buffer.get()) != '\r') && (b != '\n') && (b != '\u000F') && (pos < recordLength) ; pos = this.buffer.position()) {
				}
				this.buffer.position(pos);
			}
	
			advanceToRecordEnd();
			
		} catch (Exception ex) {
			handleSourceInError(this.lines, this.buffer.position());
		}		
	}

	/**
	 * Adds a formatted record to the supplied queue. 
	 * @param index The Metro2 segment id number of the segment representing the record required. 
	 * Usually 0 (the base segment) or 1 (the J1 segment) but could represent any 
	 * @param resultQueue The queue of rows to which data from this and related segments will be added
	 * @return {@code true} if successful. Occasionally schedails are reporting records with no other data 
	 * segments. They should be default set to regarded as empty.
	 * @throws IOException 
	 */
	public boolean processRow(int index, Deque<Object[]> resultQueue) throws IOException {
		boolean dataRemaining;
		
		do {
			dataRemaining = false;
			int recordLength = nextRecordLength();
			if (recordLength == 0) {
				this.buffer.position(this.buffer.limit());
			} else {
				this.lines++;
				if (this.logging > 0L) {
					this.localLogger.info("Processing record number: " + this.lines + " of length " + recordLength);
				}
				String key = readRecord(null, base, resultQueue, index == 0);
				
				// If this segment is too short then no data segments are available
				if (this.buffer.position() - positionReached < recordLength) {
					readSegments(key, index, resultQueue, recordLength);
				}
				
				// Refill, then any byte left may start another record, even a shorter one.
				makeSureEnoughDataAvailable(recordLength);
				dataRemaining = this.buffer.hasRemaining();
				advanceToRecordEnd();
			} 

		} while (resultQueue.isEmpty() && dataRemaining);
		
		return !resultQueue.isEmpty();
	}

	/**
	 * Gets the length of the record to be formatted
	 * @return The length in bytes of the current record 
	 * @throws IOException
	 */
	private int nextRecordLength() throws IOException {
		makeSureEnoughDataAvailable(MAX_POSS_REC_SIZE);

		if (this.hasBDW) {
			this.buffer.position(this.buffer.position() + BDW);
		}
		
		int recordLength = getRecordLength();
		
		if (this.packed) {
			// Extra because the size is only the data size excluding the recordLength data itself
			recordLength += addUnrecordedBdw;
		}
		
		String recordType = readRecordType();
		this.buffer.position(this.buffer.position() - ID_SIZE);
		
		return recordType.equals(TRAILER_ID) ? 0 : recordLength;
	}
	
	/**
	 * Retrieves an array of the columns that make up the record types handled by the implementation class.
	 * This is used to support the {@code Step#getHeaders(List<String>)} method.
	 * @param idTypeRef An empty list to be populated with the names of the records types corresponding
	 * to each column set.
	 * @return a list containing lists of columns
	 */
	public List<List<Column>> getHeaders(List<String> idTypeRef) {
		List<List<Column>> columns = new ArrayList<>();
		columns.add(Metro2RecordType.BASE.getRecord(true).stream().map(Metro2Column::mapToColumn).collect(Collectors.toList()));
		for (Metro2RecordLayout layout : Metro2RecordType.getSegments()) {
			columns.add(layout.stream().map(Metro2Column::mapToColumn).collect(Collectors.toList()));
			idTypeRef.add(layout.getName().toString());
		}
			
		return columns;
	}

	/**
	 * Reads the record type.
	 * @return The record type as as String
	 * @throws IOException
	 */
	private String readRecordType() throws IOException {
		return new String(this.idDefinition.getString(getExactBuffer(ID_SIZE), this.characterSet));
	}

	/**
	 * Reads the segments within a parent record and adds the relevant one to the result
	 * @param key The key for the associated parent record. This will be the first field in the segment record
	 * @param index The index of the segment required. (1 is the J1 segment, 2 the J2 etc)
	 * @param results The result queue for storing the formatted rows
	 * @param recordLength The length of the current record in bytes
	 * @throws IOException
	 */
	private void readSegments(String key, int index, Deque<Object[]> results, int recordLength) throws IOException {
		do {
			Metro2RecordLayout segment = readSegment();
			
			if (segment == null) {
				int bufferPos = this.buffer.position() - SID_SIZE;
				if (bufferPos <= 0) {
					throw new IOException(this.translate.apply("METRO2_BAD_SEGMENT_DATA"));
				}
				this.buffer.position(bufferPos);
				return;	
			}
			
			boolean update = segment.getName().getIndexNumber() == index;
			readRecord(key, segment, results, update);
		} while (this.buffer.position() - positionReached < recordLength);
	}

	/**
	 * Reads a segment starting from the current position of the buffer
	 * @return The corresponding metro2 segment record
	 * @throws IOException
	 */
	private Metro2RecordLayout readSegment() throws IOException {
		String id = new String(this.sidDefinition.getString(getExactBuffer(SID_SIZE), this.characterSet));
		return Metro2RecordType.getRecordForSegmentId(id);
	}
	
	/**
	 * @param key If present, then a string to insert at the head of all records loaded. 
	 * If mull, then the first field can be used for this purpose. 
	 * @param definition The layout of the record to be processed
	 * @param resultQueue The output record queue to which the data is added.
	 * @param update Whether the decoded values are added to the output
	 * @return the value of the key field, or null if no key field was read
	 * @throws IOException 
	 */
	private String readRecord(String key, Metro2RecordLayout definition, Deque<Object[]> resultQueue, boolean update) throws IOException {
		boolean containsData = false;
		String keyLocated = null;
		int columns = definition.getColumnCount();
		Object[] result = new Object[columns];
		
		if (makeSureEnoughDataAvailable(definition.getRecordSize())) {
			int index = 0;
			if (key != null) {
				result[index++] = key;
			}

			for (Metro2Column column : definition) {
				int length = column.getByteLength();
				if (length > 0) {
					ByteBuffer smallBuffer = getExactBuffer(length);
					boolean truncate;
					if (smallBuffer == null) {
						// data of the specific length is not available
						truncate = true;
					} else {
						truncate = checkTruncation(length, smallBuffer);
						
						boolean keyField = column.getDatatype().equals(Metro2Column.DataType.KEY);
						if (keyField || update) {
							// decode
							String value = decodeBuffer(smallBuffer, column).toString().trim();
							if (keyField) {
								keyLocated = value;
							}
							
							if (update) {
								containsData |= updateOutput(column, value, result, index);
							}
						}
					}	

					if (truncate) {
						if (this.logging > 0L) {
							this.localLogger.info("Record truncated");							
						}
						while (++index < columns) {
							result[index] = "";
						}
						break;
					}
					index++;
				}
			}
		}
		
		if (update && containsData) {
			resultQueue.push(result);
		}
		return keyLocated;
	}

	/**
	 * Stores a decoded value in the output row.
	 * @return whether the value holds data other than zeros
	 */
	private Boolean updateOutput(Metro2Column column, String value, Object[] result, int index) {
		boolean containsData = false;
		if (!value.isEmpty()) {
			containsData = !value.matches("[0]+");
			if (logging == 2) {
				this.localLogger.info(column.getDisplayName() + "=" + value);	
			}
		}
		
		result[index] = value;
		return containsData;
	}

	/**
	 * @param length
	 * @param smallBuffer
	 * @return whether the buffer has a visible end of record marker
	 */
	private boolean checkTruncation(int length, ByteBuffer smallBuffer) {
		boolean truncate = false;
		if (!this.packed) {
			int end = containsEndOfLine(smallBuffer, length);
			if (end >= 0) {
				smallBuffer.limit(end);
				this.buffer.position(this.buffer.position() - length + end);
				truncate = true;
			}
		}
		return truncate;
	}

	/**
	 * @param buffer The buffer to be checked for a new line character.
	 * @param length The amount of information in the buffer.
	 * @return the index of the new line character, -1 if not present.
	 */
	private int containsEndOfLine(ByteBuffer buffer, int length) {
		for (int i = 0; i < length; i++) {
			int value = buffer.get(i);
			if ((this.ebcdic && (value == '%')) 
					|| (!this.ebcdic && (value == '\n'))) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Returns a buffer containing exactly the size of data required or null if insufficient data is available. The parent buffer's position
	 * is advanced past the read data
	 * @param length The length of the buffer required
	 * @return a correctly sized {@link ByteBuffer} or null.
	 * @throws IOException 
	 */
	private ByteBuffer getExactBuffer(int length) throws IOException {
		if (makeSureEnoughDataAvailable(length)) {
			int pos = this.buffer.position();
			int lim = this.buffer.limit();
			this.buffer.limit(pos + length);
			ByteBuffer buff = this.buffer.slice();
			
			buff.order(this.buffer.order());
			this.buffer.position(this.buffer.limit());
			this.buffer.limit(lim);
			
			return buff;
		} 
			
		return null;
	}

	/**
	 * Refills the buffer from the channel when fewer than the given number of bytes remain.
	 * @param length The number of bytes needed
	 * @return false if a refill was needed and no more data could be read
	 * @throws IOException 
	 */
	private boolean makeSureEnoughDataAvailable(int length) throws IOException {
		boolean result = true;
		long position = this.buffer.position();
		if (this.buffer.limit() - position < length ) {
			this.buffer = this.buffer.compact();  
			result = this.channel.read(this.buffer) > 0;
			this.buffer.flip();
			positionReached -= position - this.buffer.position();

		} 
		return result;
	}
	
	/**
	 * @param buff The buffer containing the data to decode
	 * @param column An instance of a Metro2Column class describing the encoding/decoding requirements
	 * @return The decoded information expressed as an object
	 * @throws IOException
	 */
	private Object decodeBuffer(ByteBuffer buff, Metro2Column column) throws IOException {
		Object response = null;
		if (buff == null) {
			response = "";
		} else {
			FieldDefinition def = column.getPhysicalDefinition();
			EncodingType encoding = def.getEncodingType();
			if (this.packed && 
					(encoding == EncodingType.NUMBER || encoding == EncodingType.BINARY || encoding == EncodingType.BCD)) {
				response = parseNumeric(buff, column, def);
			} 
			if (response == null) {
				response = new String(def.getString(buff, this.characterSet));
			}
		}
		return response;
	}

	/**
	 * Decodes a numeric field as text.
	 * @return the formatted number, or null if it could not be parsed
	 * @throws IOException
	 */
	private Object parseNumeric(ByteBuffer buff, Metro2Column column, FieldDefinition def) throws IOException {
		String response;
		try {
			Number number = def.getNumber(buff, this.characterSet);
			if (column.getDatatype() == Metro2Column.DataType.DATE && number.longValue() == 0) {
				response = "";
			} else {
				if (this.packed) {
					response = String.format("%1$" + column.getLength() + "s", number.toString()).replace(' ', '0');
				} else {
					response = number.toString();
				}
			}
		} catch (java.lang.NumberFormatException ex) {
			this.localLogger.error(ex.getMessage());
			buff.rewind();
			response = null;
		}
		return response;
	}

	/**
	 * @return The length of the current record
	 */
	private int getRecordLength() throws IOException {
		ByteBuffer in = getExactBuffer(BDW_RDW_SIZE);
		if (in == null) {
			throw new IOException(this.translate.apply("METRO2_NO_RECORD_LENGTH"));
		}
		
		return decodeRecordLength(in);
	}
	
	/**
	 * @return The length of the head record to be used
	 */
	private int getRecordLengthFirstTime() throws IOException {
		ByteBuffer in = getExactBuffer(BDW_RDW_SIZE);
		if (in == null) {
			throw new IOException(this.translate.apply("METRO2_NO_RECORD_LENGTH"));
		}
		
		ByteBuffer extra = getExactBuffer(ID_SIZE);
		
		if (this.ebcdic == null) {
			this.ebcdic =  extra != null && (extra.get(5) & 0X80) != 0; 
		}
		if (this.ebcdic) {
			characterSet = Charset.forName("IBM-1047");
			if (logging > 0) {
				this.localLogger.info( "Processing as EBCDIC");
			}
		} else {
			if (logging > 0) {
				this.localLogger.info( "Processing as ASCII");
			}
		}
		
		this.spaceCharacter = this.characterSet.encode(" ").get(0);
		
		if (this.packed == null) {
			this.packed = in.get(2) == 0 && in.get(3) == 0;
		}
		
		if (this.forceLengthBigEndian == null) {
			this.forceLengthBigEndian = this.packed && (in.get(1) < 0 || in.get(1) > 32) && in.get(0) < 32;
		}
		
		bdwRdwDefinition.setEncodingType(this.packed ? EncodingType.BINARY : EncodingType.NUMBER);
		
		int recordLength = decodeRecordLength(in) + addUnrecordedBdw;
		
		if (logging > 0) {
			this.localLogger.info(getTypeOfFileString() + " format detected");
			this.localLogger.info("Record length: " + recordLength);
		}
		
		this.buffer.position(BDW_RDW_SIZE);
		
		return recordLength;
	}

	/**
	 * Decodes a 4 byte record length.
	 * @param in The buffer holding the length bytes
	 * @return The record length
	 * @throws IOException 
	 */
	private int decodeRecordLength(ByteBuffer in) throws IOException {
		if (bdwRdwDefinition.getEncodingType() == EncodingType.BINARY) {
			swap(in, 0, 3);
			swap(in, 1, 2);
		}
		
		try {
			if (this.packed && forceLengthBigEndian) {
				swap(in, 2, 3);
			}
			return bdwRdwDefinition.getNumber(in, this.characterSet).intValue();
		} catch (BufferUnderflowException ex) {
			String message = String.format("%s (bytes %d,%d,%d,%d)", this.translate.apply("METRO2_RECORD_LENGTH_ERROR"), in.get(0), in.get(1), in.get(2), in.get(3));
			throw new IOException(message);
		}

	}

	/**
	 * Exchanges two bytes within the buffer.
	 */
	private void swap(ByteBuffer buff, int from, int to) {
		byte b = buff.get(from);
		buff.put(from, buff.get(to));
		buff.put(to, b);		
	}
	
	private void handleSourceInError(int line, long position) throws IOException {
		String error = String.format("%s [%s], %s: %d, %s: %d, %s: %s", this.translate.apply("METRO2_INVALID_FILE"), this.file, this.translate.apply("LINE"), line, this.translate.apply("POSITION"), position,  this.translate.apply("TYPE"), getTypeOfFileString());
		this.localLogger.info(error);
		throw new IOException(error);
	}

	/**
	 * Moves the data stream along to the start of the next record
	 */
	private void advanceToRecordEnd() {
		// record ends with any numbers of space characters, CR or CRLF.
		
		byte b = this.spaceCharacter;
		
		int pos;
		for (pos = this.buffer.position(); (pos < this.buffer.limit() && ((b = this.buffer.get()) == this.spaceCharacter )) ; pos = this.buffer.position()) {
		}

		if (this.packed) {
			this.buffer.position(pos);
		} else {
			considerEndOfLine(b, pos);
		}
		
		if (this.logging > 0L) {
			this.localLogger.info("Advanced to next record");					
		}
		
		this.positionReached = this.buffer.position();
	}

	/**
	 * @param nextByte 	The next value that should be returned 
	 * @param pos 		The current position which may need to be advanced
	 */
	private void considerEndOfLine(byte nextByte, int pos) {
		byte b = nextByte;
		
		if (this.ebcdic) {
			if (b != '\u000F') {
				if (b == '\r') {
					b = this.buffer.get();
				}
				if (b != '%') {
					this.buffer.position(pos);
				}
			}
		} else {
			if (b == '\r')  {
				b = this.buffer.get();
			}
			if (b != '\n') {
				this.buffer.position(pos);
			}
		}

	}
	
	/**
	 * @return A string describing the file format
	 */
	private String getTypeOfFileString() {
		if (packed == null) {
			// No operations have been done yet
			return "UNKNOWN";
		}
		return this.packed ? "PACKED" : "CHARACTER";
	}
}
