/*
 * Serves a fixed in-memory table as a step: the constructor adds one column per given name, using
 * the name also as its description, execute reports the number of rows, and getValueAt indexes the
 * array by row and column.
 */
package com.zalmeto.aperture.datastudio.sdk.step;

import com.zalmeto.aperture.datastudio.sdk.exception.SDKException;

/**
 * A step whose rows are held in memory; a null cell fails with an SDKException.
 */
class TableStep extends StepOutput {

    private final String name;
    private final Object[][] rows;

    TableStep(String name, String[] columns, Object[][] rows) {
        this.name = name;
        this.rows = rows;
        for (String column : columns) {
            getColumnManager().addColumn(this, column, column);
        }
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public long execute() {
        return rows.length;
    }

    @Override
    public Object getValueAt(long rowNum, int colNum) throws SDKException {
        // The long row number is narrowed to int to index the array; a row or column outside the
        // table throws ArrayIndexOutOfBoundsException.
        Object value = rows[(int) rowNum][colNum];
        if (value == null) {
            throw new SDKException("No value");
        }
        return value;
    }
}
