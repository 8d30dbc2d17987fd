package com.zalmeto.aperture.datastudio.sdk.parser.shipped.metro2;

import com.zalmeto.aperture.datastudio.sdk.step.Column;

/**
 * A class representing a column in a Metro2 FCRA file and how it is physically represented
 * 
 *
 */

public class Metro2Column {
	/**
	 * KEY marks the field whose trimmed value the reader returns and puts at the head of the rows
	 * of related segments.
	 */
	public enum DataType {
		ALPHANUMERIC, INTEGER, DATE, KEY;
	}

	private int columnIndex;
	private String columnName; 
	private String columnDescription;
	private FieldDefinition definition;
	private DataType type;
	/**
	 * The display width, used to zero-pad packed numbers. For example, 42 with length 5 gives
	 * 00042.
	 */
	private int length;
	/**
	 * The bytes consumed from the stream for this field. The reader skips columns where this is 0.
	 */
	private int byteLength;

	/**
	 * @param index The index of the column (0 based)
	 * @param name The column name
	 * @param description The decription of the field to which the column relates
	 */
	public Metro2Column(int index, String name, String description) {
		this.columnIndex = index;
		this.columnName = name;
		this.columnDescription = description;
		// Each column owns its own definition, so setting an encoding on one column never affects
		// another.
		this.definition = new FieldDefinition();
	}

	/**
	 * Sets the encoding type for the column
	 * @param encodingType The enum describing the encoding type
	 */
	public void setEncodingType(EncodingType encodingType) {
		definition.setEncodingType(encodingType);

	}

	/**
	 * Sets the DATATYPE
	 * @param dataType A value from the enum {@link DataType}
	 */
	public void setDatatype(DataType dataType) {
		this.type = dataType;
	}
	
	/**
	 * @return The datatype for the column
	 */
	public DataType getDatatype() {
		return this.type;
	}

	/**
	 * Sets the amount of information required to describe the type of data represented in the column.
	 * @param len The number of characters required to display the full range of data the column can contain
	 */
	public void setLength(int len) {
		this.length = len;
	}
	
	/**
	 * Sets the space needed to store the field in a non-printable compact binary format
	 * (also possibly the number of bytes used to store a row using a character format if unpacked)
	 * @param len The storage needed in bytes
	 */
	public void setByteLength(int len) {
		this.byteLength = len; 
	}
	
	/**
	 * Returns the length needed to store the field in a non-printable compact binary format
	 * (also possibly the number of bytes used to store a row using a character format if unpacked)
	 * @return The storage needed in bytes
	 */
	public int getByteLength() {
		return this.byteLength;
	}

	/**
	 * @return The amount of information describing the column
	 */
	public int getLength() {
		return this.length;
	}
	/**
	 * Returns the name of the column.
	 * @return The name of the column.
	 */
	public String getDisplayName() {
		return this.columnName;
	}

	/**
	 * Transforms the column to one that is recognizable by Data Studio
	 * @return A {@link Column} instance
	 */
	public Column mapToColumn() {
		// The index is the entry's position in the layout array. The first Column argument is
		// always null here.
		return new Column(null, this.columnIndex, this.columnName, this.columnDescription);
	}

	/**
	 * @return The class describing the physical layout of the column's data
	 */
	public FieldDefinition getPhysicalDefinition() {
		return this.definition;
	}
}
