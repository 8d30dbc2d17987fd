package com.zalmeto.aperture.datastudio.sdk.parser.shipped.metro2;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Stream;

import org.apache.logging.log4j.LogManager;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>Implements a Metro 2 record presenting the sequence of physical columns in the stream as a logical record.<br>
 * 
 * <p>The columns have names, use a data type to represent the field's validation and formatting and need 
 * to know the form the data in the stream takes in order to process it correctly.  
 * 
 *
 */

public class Metro2RecordLayout implements Iterable<Metro2Column>{
	private static final String DATATYPE_KEY = "type";
	private static final String NAME_KEY = "name";
	private static final String LENGTH_KEY = "length";
	private static final String PACKED_LENGTH_KEY = "packed_length";
	private static final String LAYOUT_PATH = "layout/";
	private static final String JSON_EXTENSION = ".json";
	private final List<Metro2Column> columns;
	private Metro2RecordType recordType;
	private int recordSize;
	
	Metro2RecordLayout(Metro2RecordType name, boolean packed, String fileName) {
		this.columns = new ArrayList<>();
		recordType = name; 
		try {

			// The path is relative to this class's package and lowercased. For example, fileName
			// "J1" gives "layout/j1.json".
			String path = (LAYOUT_PATH + fileName + JSON_EXTENSION).toLowerCase();
			
			try (InputStream stream = Metro2RecordLayout.class.getResourceAsStream(path)) {
				byte[] buffer;
				if (stream == null) {
					throw new IOException("Resource file " + path + " missing");
				} else {
					buffer = stream.readAllBytes();
				}
				
				JSONArray array = new JSONArray(new String(buffer, Charset.forName("UTF-8")));
				for (int i = 0; i < array.length(); i++) {
					String columnName = array.getJSONObject(i).getString(NAME_KEY);
					Metro2Column column = new Metro2Column(i, columnName, "Desc"); 
					// These defaults hold unless the entry has a "type" or a packed_length.
					column.setEncodingType(EncodingType.CHARACTER);
					column.setDatatype(Metro2Column.DataType.ALPHANUMERIC);
					
					processColumn(packed, array, i, column);
					
					recordSize += column.getByteLength();
					columns.add(column);
				}
			}
		} catch (IOException ex) {
			// Only IOException is caught. A missing resource leaves no columns and recordSize 0,
			// and JSON errors still propagate.
			LogManager.getLogger().error(ex.getMessage());
		}
	}


	/**
	 * @param packed 
	 * @param array
	 * @param i 	The index of the object being added within the array
	 * @param column	
	 */
	private void processColumn(boolean packed, JSONArray array, int i, Metro2Column column) {
		try {
			JSONObject obj = array.getJSONObject(i);
			extractDataType(column, obj);
			int length = obj.getInt(LENGTH_KEY);
			column.setLength(length);
			// The byte length defaults to the character length. Packed files replace it below.
			column.setByteLength(length);
			if (packed && obj.has(PACKED_LENGTH_KEY)) {
				// the only reason to verify it allows encoding is a record layout error.
				
				column.setByteLength(obj.getInt(PACKED_LENGTH_KEY));
				// Every non-alphanumeric type with a packed length, including KEY, DATE and
				// INTEGER, is read as BCD.
				if (column.getDatatype() != Metro2Column.DataType.ALPHANUMERIC) {
					column.setEncodingType(EncodingType.BCD);
				}
			}
		} catch (JSONException exx) {
			throw new IllegalStateException(exx);
		}
	}

	/**
	 * Sets the column's data type, and numeric encoding for dates and integers, from the layout entry.
	 * @param column
	 * @param obj
	 */
	private void extractDataType(Metro2Column column, JSONObject obj) {
		if (obj.has(DATATYPE_KEY)) {
			try {
				String m2Type = obj.getString(DATATYPE_KEY);
				if (m2Type != null) {
					// valueOf is case-sensitive, so "type" must be an exact enum name such as
					// "DATE". An unknown name throws and is rethrown as IllegalStateException.
					column.setDatatype(Metro2Column.DataType.valueOf(m2Type));
					// Only DATE and INTEGER become NUMBER. KEY stays CHARACTER.
					if (m2Type.equalsIgnoreCase("DATE") || m2Type.equalsIgnoreCase("INTEGER")) {
						column.setEncodingType(EncodingType.NUMBER);
					}
				}
			} catch (Exception ex) {
				throw new IllegalStateException(ex);
			}
		}
	}

	@Override
	public Iterator<Metro2Column> iterator() {
		// Columns come in layout-file order, which is the order the fields are read from the
		// stream.
		return columns.iterator();
	}
	
	public int getColumnCount() {
		return this.columns.size();
	}

	/**
	 * @return	A Metro2RecordType value describing the type of segment to parse 
	 * using the particular instance of this class
	 */
	public Metro2RecordType getName() {
		return recordType;
	}
	
	/**
	 * @return	The length of the physical record in the data stream 
	 */
	public int getRecordSize() {
		return recordSize;
	}
	
	public Stream<Metro2Column> stream() {
		return columns.stream();
	}
	
}
