/*
 * Defines an output column tied to one StepOutput and a column number. Reading a value delegates
 * to the step's getValueAt with that number. The expected type is stored here, and the deprecated
 * COLUMN_TYPE methods translate to and from it.
 */
package com.zalmeto.aperture.datastudio.sdk.step;

import com.zalmeto.aperture.datastudio.sdk.exception.SDKException;

import java.awt.Color;

public class Column implements StepColumn {

    private StepOutput step;
    private String name = null;
    private String description = null;
    /**
     * Set at construction and never changed here; it is the colNum passed to getValueAt.
     */
    private int columnIndex;
    private Color backgroundColor;
    private ColumnDataType expectedType;

    public Column(StepOutput step, int columnIndex, String name, String description) {
        this.step = step;
        this.columnIndex = columnIndex;
        this.name = name;
        this.description = description;
    }

    @Override
    public String getDisplayName() {
        // The same name field serves as both display and external name.
        return name;
    }

    @Override
    public String getExternalName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public int getIndex() {
        return columnIndex;
    }

    public StepOutput getStep() {
        return step;
    }

    public final Color getBackground() {
        return backgroundColor;
    }

    public final void setBackground(Color backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    @Override
    public Object getValue(long row) throws SDKException {
        Object val;
        try {
            val = step.getValueAt(row, columnIndex);
        } catch (SDKException e) {
            // A failed read yields null instead of an exception, so callers see a failure the same
            // way as an empty value.
            val = null;
        }
        return val;
    }

    @Deprecated
    @Override
    public void setType(StepColumn.COLUMN_TYPE type) {
        // Only the three legacy types map across; a null type throws NullPointerException from the
        // switch.
        switch (type) {
            case BOOLEAN:
                setExpectedType(ColumnDataType.BOOLEAN);
                break;
            case STRING:
                setExpectedType(ColumnDataType.STRING);
                break;
            case DATE:
                setExpectedType(ColumnDataType.DATE);
                break;
            default:
                throw new IllegalArgumentException("Unhandled COLUMN_TYPE " + type);
        }
    }

    @Deprecated
    @Override
    public StepColumn.COLUMN_TYPE getType() {
        switch (getExpectedType()) {
            case BOOLEAN:
                return StepColumn.COLUMN_TYPE.BOOLEAN;
            case DATE:
                return StepColumn.COLUMN_TYPE.DATE;
            case STRING:
            // Types with no legacy equivalent, such as DECIMAL, INTEGER or UNKNOWN, report STRING.
            default:
                return StepColumn.COLUMN_TYPE.STRING;
        }
    }

    @Override
    public boolean isValidation() {
        // Either setType(BOOLEAN) or setExpectedType(BOOLEAN) makes the column a validation
        // column.
        return getExpectedType() == ColumnDataType.BOOLEAN;
    }

    @Override
    public ColumnDataType getExpectedType() {
        // An unset or null type is reported as STRING.
        if (expectedType != null) {
            return expectedType;
        }
        return ColumnDataType.STRING;
    }

    @Override
    public void setExpectedType(ColumnDataType expectedType) {
        this.expectedType = expectedType;
    }
}
