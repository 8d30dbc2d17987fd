package com.zalmeto.aperture.datastudio.sdk.step;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

/**
 * A column of a step's output.
 */
public interface StepColumn {

    /**
     * Get the displayed StepColumn name
     *
     * @return name of the column
     */
    String getDisplayName();

    /**
     * Get the external StepColumn name
     *
     * @return external name of the column
     */
    String getExternalName();

    /**
     * Get the StepColumn description
     *
     * @return description of the column
     */
    String getDescription();

    /**
     * Get the parent StepOutput of this StepColumn
     *
     * @return parent output step of the column
     */
    StepOutput getStep();

    /**
     * Get the column index where this column sit in the list of columns
     *
     * @return int index where this column is located within its parent columns
     */
    int getIndex();

    /**
     * Get StepColumn value at given rowNum
     *
     * @param rowNum row number from where to retrieve the column value
     * @return value of the column at given row number
     * @throws Exception If any error connecting to the data source or getting data from source
     */
    Object getValue(long rowNum) throws Exception;


    /**
     * Get StepColumn background
     *
     * @return column background colour
     */
    Color getBackground();

    /**
     * Set column background to given color
     *
     * @param backgroundColor colour to set the column background to
     */
    void setBackground(Color backgroundColor);

    /**
     * Return list of tags associated with this column
     *
     * @return list of tags
     **/
    default List<String> getDataTags() {
        // A new empty list is returned on each call, so adding to it does not tag the column.
        // Columns must override this to be found by ColumnManager.getInputColumnsWithTag.
        return new ArrayList<>();
    }

    /**
     * Column Type enum.
     */
    @Deprecated
    enum COLUMN_TYPE {
        /**
         * Only these three types exist here. INTEGER and DECIMAL can be expressed only through
         * ColumnDataType.
         */
        BOOLEAN,
        STRING,
        DATE
    }

    /**
     * Get StepColumn type. Required to return either String, Boolean or DateTime.
     * Possible data types are STRING, BOOLEAN or DATE.
     * If unable to determine Type should return STRING.
     *
     * @return data type of this column
     * @deprecated use getExpectedType or setExpectedType
     */
    @Deprecated
    COLUMN_TYPE getType();

    /**
     * Sets the column type. Required for use as Conditions.
     * Possible data types are STRING, BOOLEAN or DATE.
     *
     * @param type data type to set this column to
     * @deprecated use getExpectedType or setExpectedType
     */
    @Deprecated
    void setType(COLUMN_TYPE type);

    /**
     * States whether this column should be used as conditions.
     *
     * @return true iff this column should be used as validation conditions
     **/
    boolean isValidation();

    /**
     * Get the export data type of the column.
     *
     * @return expected column type in a real data store
     */
    default ColumnDataType getExpectedType() {
        // The matching default setter ignores its argument. An implementation that overrides
        // neither always reports STRING.
        return ColumnDataType.STRING;
    }

    /**
     * Set the export data type of the column.
     *
     * @param expectedType The expected column type in a real data store
     */
    default void setExpectedType(ColumnDataType expectedType) {
    }
}
