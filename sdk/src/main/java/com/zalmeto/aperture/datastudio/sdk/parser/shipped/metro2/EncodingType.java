package com.zalmeto.aperture.datastudio.sdk.parser.shipped.metro2;

/**
 * An enum for encoding numeric values
 * 
 *
 */

public enum EncodingType {
	/** Character number value stored 1 digit per byte */
	NUMBER,
	/** Binary numeric value */
	BINARY,
	/** Binary coded decimal - 1 digit per 4 bits */
	BCD,
	/**Character string */
	CHARACTER;
}
