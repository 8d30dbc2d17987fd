/*
 * Pairs each column data type with a fixed integer index and converts indices back to types.
 */
package com.zalmeto.aperture.datastudio.sdk.step;

import java.util.Arrays;

public enum ColumnType {

    UNKNOWN_DT(0),
    ALPHANUMERIC_DT(1),
    INTEGER_DT(2),
    DECIMAL_DT(3),
    DATE_DT(4),
    NULL_DT(5),
    CUSTOM_DT(6);

    private final int typeIndex;

    ColumnType(int typeIndex) {
        this.typeIndex = typeIndex;
    }

    public int getTypeIndex() {
        return typeIndex;
    }

    /**
     * Scans all constants in order; an unmatched index such as 7 throws IllegalArgumentException
     * instead of yielding UNKNOWN_DT.
     */
    public static ColumnType getType(int index) {
        return Arrays.stream(ColumnType.values())
                .filter(type -> type.typeIndex == index)
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException("Invalid index: " + index));
    }
}
