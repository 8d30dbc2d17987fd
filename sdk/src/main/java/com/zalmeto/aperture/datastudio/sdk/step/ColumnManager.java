package com.zalmeto.aperture.datastudio.sdk.step;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Holds a single mutable output list. getColumns returns that list itself, so changes made by
 * callers apply here directly.
 */
public class ColumnManager {
    private List<StepColumn> outputColumns = new ArrayList<>();

    protected ColumnManager(List<StepOutput> inputs) {
        // Null or empty inputs leave the manager with no columns.
        if (inputs != null && !inputs.isEmpty()) {
            setColumnsFromInputs(inputs);
        }
    }

    protected ColumnManager() {
    }


    /**
     * Sets the columns from the specified input step.
     * Function call may have performance impact when used on big amount of columns.
     *
     * @param input input to take step columns from
     */
    public final void setColumnsFromInput(StepOutput input) {
        if (input != null) {
            setColumnsFromInputs(Collections.singletonList(input));
        }
    }

    /**
     * Sets the columns from the specified input steps. Removes all current column definitions and uses the columns
     * of all steps in the list, in order.
     * Function call may have performance impact when used on big amount of columns.
     *
     * @param inputs List of StepOutput whose columns are used
     */
    private final void setColumnsFromInputs(List<StepOutput> inputs) {
        // With a null or empty list the current columns are kept rather than cleared.
        if (inputs != null && !inputs.isEmpty()) {
            outputColumns.clear();
            for (StepOutput input : inputs) {
                // Input columns are added as the same objects, so their getStep and getIndex still
                // refer to the input step. Duplicate names across inputs are kept, and lookup by
                // name returns the first.
                outputColumns.addAll(input.getColumns());
            }
        }
    }

    /**
     * Function which returns the column names arrayList on the current Column Manager instance.
     *
     * @return List of columns names.
     */
    public final List<String> getColumnNames() {
        // Names are listed in current list order, which can differ from each column's getIndex.
        return outputColumns.stream()
                .map(c -> c.getDisplayName())
                .collect(Collectors.toList());
    }

    /**
     * Returns all the columns on the current Column Manager instance.
     *
     * @return List of columns
     */
    public final List<StepColumn> getColumns() {
        return outputColumns;
    }

    /**
     * Orders columns by order in list. Any columns not included in the list will be discarded.
     *
     * @param columnNames List of Strings containing column names in preferred order list. Unmatched or
     *                    unordered columns will be discarded.
     */
    public final void reorderColumns(List<String> columnNames) {
        // The new list is built first so every lookup searches the original columns. Names are
        // matched case-insensitively. Unknown names are skipped, and a name listed twice adds the
        // same column twice.
        List<StepColumn> newColumns = new ArrayList<>();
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
     * Sets output columns to provided list
     * WARNING: This function should be only used with doExecute method
     * If called from execute -> will impact step nextSteps performance
     *
     * @param outputColumns List of outputColumns to be set
     */
    public final void setOutputColumns(List<StepColumn> outputColumns) {
        // A null or empty argument is ignored, not treated as "no columns"; use clearColumns to
        // empty the list. The elements are copied, so later changes to the argument list have no
        // effect here.
        if (outputColumns != null && !outputColumns.isEmpty()) {
            this.outputColumns.clear();
            this.outputColumns.addAll(outputColumns);
        }
    }

    /**
     * Sets output columns to empty list
     * WARNING: This function should be only used with doExecute method
     * If called from execute -> will impact step nextSteps performance
     */
    public final void clearColumns() {
        this.outputColumns.clear();
    }

    /**
     * Removes a column from the provided input column
     *
     * @param columnName Name of the column to be removed
     * @return Returns instance of StepColumn that was removed, or null if nothing removed
     */
    public final StepColumn removeColumn(String columnName) {
        // Only the first case-insensitive match is removed. Any other columns with the same name
        // stay.
        StepColumn column = getColumnByName(columnName);
        if (column != null) {
            outputColumns.remove(column);
        }
        return column;
    }

    /**
     * Adds a new StepColumn with given name and optional description to the end
     * of the list. The StepColumn should only be created once during Create
     * Output from Input step.
     * WARNING: Name must be unique otherwise you may not be able to access the column
     * with the getColumnByName method.
     * WARNING: Should be not called from doExecute as performance is too
     * slow to reposition every single column before adding more.
     * Possible performance hit on creation of huge list of columns particular if
     * addColumnAt is used. Use setOutputColumns instead.
     *
     * @param step        StepOutput which contains the data for this StepColumn
     * @param name        Name of new StepColumn
     * @param description Optional description for new StepColumn
     * @return The added column or null if it wasn't added
     */
    public final StepColumn addColumn(StepOutput step, String name, String description) {
        // A null step, or a null or empty name, adds nothing and returns null.
        if (step != null && name != null && !name.isEmpty()) {
            // The index is the list size at the time of adding, for example 3 when three columns
            // exist. It is the column number the step's getValueAt receives and stays fixed after
            // later moves or removals.
            StepColumn column = new Column(step, outputColumns.size(), name, description);
            outputColumns.add(column);
            return column;
        }
        return null;
    }

    /**
     * Adds a new StepColumn with given name and optional description to
     * given location. The StepColumn should only be created once during Create
     * Output from Input step.
     * WARNING: Name must be unique otherwise you may not be able to access the column
     * with the getColumnByName method.
     * WARNING: Should be not called from doExecute as performance is too
     * slow to reposition every single column before adding more.
     * Possible performance hit on creation of huge list of columns particular if
     * addColumnAt is used. Use setOutputColumns instead.
     *
     * @param step        StepOutput which contains the data for this StepColumn
     * @param name        Name of new StepColumn
     * @param description Optional description for new StepColumn
     * @param position    The position to add the new StepColumn to
     * @return The added column or null if it wasn't added
     */
    public final StepColumn addColumnAt(StepOutput step, String name, String description, int position) {
        StepColumn column = addColumn(step, name, description);
        if (column != null) {
            // The column is appended first and then moved. The position must therefore be valid
            // for the list after the column has been taken out.
            moveColumnTo(column, position);
        }
        return column;
    }

    /**
     * Moves the given column to the given position.
     *
     * @param column   The name of the column to move
     * @param position The new position for the column
     */
    public final void moveColumnTo(String column, int position) {
        if (column != null) {
            StepColumn stepColumn = getColumnByName(column);
            if (stepColumn != null) {
                moveColumnTo(stepColumn, position);
            }
        }
    }

    /**
     * Moves the given column to the given position.
     *
     * @param column   The column to move
     * @param position The new position for the column
     */
    public final void moveColumnTo(StepColumn column, int position) {
        if (column != null) {
            // equals decides membership. A column that is not in the list is left out and nothing
            // is inserted.
            if (this.outputColumns.remove(column)) {
                // Valid positions run from 0 to the remaining size. For example, with four
                // columns, after removal positions 0 to 3 are accepted.
                this.outputColumns.add(position, column);
            }
        }
    }

    /**
     * Helper function to search the columns for those matching a name (case insensitive).
     *
     * @param name name to search
     * @return List of columns which match the name
     */
    public final List<StepColumn> findAllColumnsWithName(String name) {
        return this.outputColumns.stream()
                .filter(c -> c.getDisplayName().equalsIgnoreCase(name))
                .collect(Collectors.toList());
    }

    /**
     * Gets the first column with matching name. Make sure name is unique
     * to ensure correct column selection.
     *
     * @param name Name of column to find (case insensitive)
     * @return matching column, or null if none
     */
    public final StepColumn getColumnByName(String name) {
        List<StepColumn> columns = findAllColumnsWithName(name);
        if (columns != null && !columns.isEmpty()) {
            return columns.get(0);
        }
        return null;
    }

    /**
     * Get column with given index
     *
     * @param position column index
     * @return Column for given index
     */
    public StepColumn getColumnFromIndex(int position) {
        // A position outside 0 to size-1 throws IndexOutOfBoundsException.
        return outputColumns.get(position);
    }

    /**
     * Get column index
     *
     * @param columnName Column name for which positions is needed
     * @return Position within columnManager of provided columnName
     */
    public Integer getColumnPosition(String columnName) {
        StepColumn column = getColumnByName(columnName);
        if (column != null) {
            // This is the position in the current list, which can differ from the column's
            // getIndex. The result is null when no column matches, so unboxing it into an int
            // throws NullPointerException.
            return outputColumns.indexOf(column);
        }
        return null;
    }

    /**
     * Get column count
     *
     * @return Column count
     */
    public int getColumnCount() {
        return outputColumns.size();
    }

    /**
     * Gets the value in row for column with given columnName.
     *
     * @param columnName Name of column to retrieve the value from (case insensitive)
     * @param row        Row from which to get the column value
     * @return Value in column matching the provided name
     * @throws Exception If any error during getting value from given column
     */
    public final Object getValue(String columnName, long row) throws Exception {
        Object value;
        StepColumn column = getColumnByName(columnName);
        if (column != null) {
            // A missing column gives null, the same as a null cell value.
            value = column.getValue(row);
        } else {
            value = null;
        }
        return value;
    }

    /**
     * Helper function to get a list of columns which are tagged with the data tag
     *
     * @param step The input to look into; if no step is provided an empty list is returned
     * @param tag  The name of the tag to search for
     * @return List of columns that match the query
     */

    public List<StepColumn> getInputColumnsWithTag(StepOutput step, String tag) {
        // A null step, or a null or empty tag, returns a new empty list. Tag matching is exact and
        // case-sensitive.
        if (step != null && tag != null && !tag.isEmpty()) {
            return step.getColumns().stream()
                    .filter(c -> c.getDataTags().contains(tag))
                    .collect(Collectors.toList());
        }
        return new ArrayList<>();
    }
}
