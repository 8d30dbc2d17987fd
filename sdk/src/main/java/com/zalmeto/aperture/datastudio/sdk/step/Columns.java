package com.zalmeto.aperture.datastudio.sdk.step;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

/**
 * a companion class to StepOutput and SourceOutput to manage the columns that an output has
 */
public class Columns {

    /**
     * Returned as the live list by getColumns(). Remove and move match by Column identity, and
     * name lookups ignore case.
     */
    private List<StepColumn> outputColumns = new ArrayList<>();

    protected Columns(List<StepOutput> inputs) {
        setColumnsFromInputs(inputs);
    }

    /**
     * Resets the output columns for the source based on the provided input
     *
     * @param input the input to copy the columns from.
     */
    public final void setColumnsFromInput(StepOutput input) {
        setColumnsFromInputs(Collections.singletonList(input));
    }

    /**
     * Resets the output columns for the source based on the provided inputs
     *
     * @param inputs the inputs to copy the columns from.
     */
    private final void setColumnsFromInputs(List<StepOutput> inputs) {
        // A null or empty list leaves existing columns as they are. Column objects from the inputs
        // are shared, not recreated.
        if(inputs!=null && !inputs.isEmpty()) {
            outputColumns.clear();
            for (StepOutput input : inputs) {
                outputColumns.addAll(input.getColumns());
            }
        }
    }

    /**
     * Get the column names required by the source
     *
     * @return the names of columns required by this source
     */
    public final List<String> getColumnNames() {
        return outputColumns.stream().map(c -> c.getDisplayName()).collect(Collectors.toList());
    }

    /**
     * Get the columns output by this source.
     *
     * @return the output columns
     */
    public final List<StepColumn> getColumns() {
        return outputColumns;
    }


    /**
     * Set the order of the columns from a list of column names
     *
     * @param columnNames the column names in the required order .
     */
    public final void reorderColumns(List<String> columnNames) {
        List<StepColumn> newColumns = new ArrayList<>();
        // Unknown names are dropped, and so is any column left out of the list. Because lookup
        // returns the first match, naming a duplicated name twice repeats the first column.
        for (String columnName : columnNames) {
            StepColumn column = getColumnByName(columnName);
            if (column != null) {
                newColumns.add(column);
            }
        }
        outputColumns.clear();
        outputColumns.addAll(newColumns);
    }

    /**
     * Set the output columns of the source.
     *
     * @param outputColumns the list of columns
     */
    public final void setOutputColumns(List<StepColumn> outputColumns) {
        // A null or empty list is ignored rather than clearing the columns.
        if(outputColumns!=null && !outputColumns.isEmpty()) {
            this.outputColumns.clear();
            this.outputColumns.addAll(outputColumns);
        }
    }

    /**
     * Clear all the columns
     */
    public final void clearColumns() {
        this.outputColumns.clear();
    }

    /**
     * Remove a column by name
     *
     * @param columnName the column to remove
     *
     * @return the column that was drop (if found)
     */
    public final StepColumn removeColumn(String columnName) {
        StepColumn column = getColumnByName(columnName);
        if (null != column) {
            this.outputColumns.remove(column);
        }
        return column;
    }

    /**
     * Adds a new column to the output. The column is added to the end of the column list.
     *
     * @param step the output this belongs to
     * @param name the name of the column
     * @param description the description of the column
     *
     * @return the column created
     */
    public final StepColumn addColumn(StepOutput step, String name, String description) {
        // A null step or a null or empty name returns null. The index is the list size at creation
        // and is not changed by later moves or removals.
        if (null != step && null != name && !name.isEmpty()) {
            StepColumn column = new Column(step, this.outputColumns.size(), name, description);
            this.outputColumns.add(column);            
            return column;
        } else {
            return null;
        }
    }

    /**
     * Adds a new column to the output at the specified location.
     *
     * @param step the output this belongs to
     * @param name the name of the column
     * @param description the description of the column
     * @param position the position of the new column
     *
     * @return the column created
     */
    public final StepColumn addColumnAt(StepOutput step, String name, String description, int position) {
        StepColumn column = addColumn(step, name, description);
        if (null != column) {
            // The position must lie between 0 and the column count before the add. If it is out of
            // range, List.add throws after the column has been removed.
            moveColumnTo(column, position);
        }
        return column;
    }

    /**
     * Moves the column with the given name to a new position.
     *
     * @param columnName the name of the column to move
     * @param position the new position of the column
     */
    public final void moveColumnTo(String columnName, int position) {
        StepColumn column = getColumnByName(columnName);
        if (column != null) {
            moveColumnTo(column, position);
        }
    }

    /**
     * Moves a column to a new position.
     *
     * @param column the column to move
     * @param position the new position of the column
     */
    public final void moveColumnTo(StepColumn column, int position) {
        // Nothing changes if the column is not present.
        if (this.outputColumns.remove(column)) {
            this.outputColumns.add(position, column);
        }
    }

    /**
     * finds all the columns with the supplied name on the step. multiple columns are allowed to have the same name
     *
     * @param name the name of the column
     *
     * @return the column
     */
    public final List<StepColumn> findAllColumnsWithName(String name) {
        // Case-insensitive comparison, and a null name matches no column.
        return this.outputColumns.stream()
                .filter(c -> c.getDisplayName().equalsIgnoreCase(name))
                .collect(Collectors.toList());
    }

    /**
     * finds all the columns with the supplied name on the step returns the first column with the matching name
     *
     * @param name the name of the column
     *
     * @return the column
     */
    public final StepColumn getColumnByName(String name) {
        List<StepColumn> columns = findAllColumnsWithName(name);
        if (columns != null && !columns.isEmpty()) {
            return columns.get(0);
        }
        return null;
    }

    /**
     * returns the column at the supplied position on the step
     *
     * @param position the index of the column
     *
     * @return the column
     */
    public StepColumn getColumnFromIndex(int position) {
        // Throws IndexOutOfBoundsException for positions outside the list.
        return this.outputColumns.get(position);
    }

    /**
     * @return the number of columns on the step
     */
    public int getColumnCount() {
        return this.outputColumns.size();
    }

    /**
     * Finds the value for the supplied column name at the specified row
     *
     * @param columnName the name of the column to find
     * @param row the row number (0 indexed)
     *
     * @return the value in the field at the specified row
     */
    public final Object getValue(String columnName, long row) throws Exception {
        StepColumn column = getColumnByName(columnName);
        if (null != column) {
            // Exceptions from the column's getValue propagate to the caller.
            return column.getValue(row);
        }
        return null;
    }
}
