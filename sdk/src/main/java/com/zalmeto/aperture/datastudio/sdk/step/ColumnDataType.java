/*
 * Data types a column can declare; Column defaults to STRING.
 */
package com.zalmeto.aperture.datastudio.sdk.step;

public enum ColumnDataType {
    UNKNOWN,
    STRING,
    INTEGER,
    DECIMAL,
    DATE,
    BOOLEAN
}
