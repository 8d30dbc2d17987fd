/*
 * Exercises the bookkeeping of a step's columns: adding, inserting, moving, removing and
 * reordering them by name. Name lookups ignore case, and a column's position in the list is
 * separate from the data index it was created with. Further tests check finding a step's columns
 * by a data tag, that the Columns holder follows the same rules, and how the legacy and newer
 * column type enums map onto each other.
 */
package com.zalmeto.aperture.datastudio.sdk.step;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class ColumnManagerTest {

    /**
     * A single row whose cells "a" to "d" sit at data indexes 0 to 3; the step itself gets no
     * columns, so only the manager under test holds any.
     */
    private final TableStep step = new TableStep("Step", new String[0], new Object[][] {{"a", "b", "c", "d"}});

    @Test
    void managesAStepsColumns() throws Exception {
        ColumnManager manager = new ColumnManager();
        StepColumn a = manager.addColumn(step, "A", "first");
        manager.addColumn(step, "B", null);
        manager.addColumn(step, "C", null);
        // Inserting at position 1 shifts B and C right, giving A, D, B, C, while D still reads
        // cell 3 as the fourth column added.
        StepColumn d = manager.addColumnAt(step, "D", null, 1);
        assertEquals(List.of("A", "D", "B", "C"), manager.getColumnNames());

        // The lowercase name finds A, and moving it to position 3 puts it last.
        manager.moveColumnTo("a", 3);
        assertEquals(List.of("D", "B", "C", "A"), manager.getColumnNames());
        assertEquals(3, manager.getColumnPosition("A"));
        assertSame(a, manager.getColumnByName("a"));
        // This index is the position in the list, not the data index, so D at the front answers to
        // 0.
        assertSame(d, manager.getColumnFromIndex(0));
        // a column keeps the index it was added with
        assertEquals("d", manager.getValue("d", 0));

        assertSame(a, manager.removeColumn("A"));
        // Removing a name that is already gone returns null instead of failing.
        assertNull(manager.removeColumn("A"));
        // Unknown names are skipped and columns not named, here B, are dropped, so only C and D
        // remain, in the given order.
        manager.reorderColumns(List.of("c", "Unknown", "D"));
        assertEquals(List.of("C", "D"), manager.getColumnNames());
        assertEquals(2, manager.getColumnCount());
        // An empty name is refused with null rather than a column.
        assertNull(manager.addColumn(step, "", null));
        // B was dropped by the reorder, so reading it gives null.
        assertNull(manager.getValue("B", 0));
    }

    @Test
    void findsTaggedInputColumns() {
        StepColumn tagged = new Column(step, 0, "Email", null) {
            @Override
            public List<String> getDataTags() {
                return List.of("PII");
            }
        };
        // The tagged columns go on the step's own manager; the lookup reads the step passed in, so
        // a fresh, empty manager still finds them.
        step.getColumnManager().setOutputColumns(List.of(tagged, new Column(step, 1, "Plain", null)));

        assertEquals(List.of(tagged), new ColumnManager().getInputColumnsWithTag(step, "PII"));
        // Tag matching is case-sensitive, unlike column names.
        assertTrue(new ColumnManager().getInputColumnsWithTag(step, "pii").isEmpty());
        // A null step yields an empty list rather than an exception.
        assertTrue(new ColumnManager().getInputColumnsWithTag(null, "PII").isEmpty());
    }

    @Test
    void columnsFollowTheSameRules() throws Exception {
        Columns columns = new Columns(List.of(step));
        StepColumn a = columns.addColumn(step, "A", null);
        columns.addColumn(step, "B", null);
        columns.addColumnAt(step, "C", null, 0);
        // C inserted at 0 gives C, A, B; moving A to position 2 then gives C, B, A.
        columns.moveColumnTo("a", 2);
        assertEquals(List.of("C", "B", "A"), columns.getColumnNames());
        assertSame(a, columns.getColumnByName("a"));
        // A was added first, so it reads cell 0, "a", wherever it now stands.
        assertEquals("a", columns.getValue("A", 0));

        columns.removeColumn("b");
        // As with ColumnManager, the unknown name is skipped and the unnamed B is already gone,
        // leaving A then C.
        columns.reorderColumns(List.of("A", "Unknown", "c"));
        assertEquals(List.of("A", "C"), columns.getColumnNames());
        assertEquals(2, columns.getColumnCount());
    }

    @Test
    void mapsColumnTypes() {
        Column column = new Column(step, 0, "Flag", null);
        // With no type set, a new column reads as STRING.
        assertEquals(StepColumn.COLUMN_TYPE.STRING, column.getType());
        column.setType(StepColumn.COLUMN_TYPE.BOOLEAN);
        assertEquals(ColumnDataType.BOOLEAN, column.getExpectedType());
        // After the legacy BOOLEAN type is set, the column also reports itself as a validation
        // column.
        assertTrue(column.isValidation());
        column.setType(StepColumn.COLUMN_TYPE.DATE);
        assertEquals(ColumnDataType.DATE, column.getExpectedType());
        assertEquals(StepColumn.COLUMN_TYPE.DATE, column.getType());
        // types without a legacy equivalent read as STRING
        column.setExpectedType(ColumnDataType.DECIMAL);
        assertEquals(StepColumn.COLUMN_TYPE.STRING, column.getType());

        // getType maps a number to a constant: 4 gives DATE_DT, and 7 has none, so it throws.
        assertEquals(ColumnType.DATE_DT, ColumnType.getType(4));
        assertThrows(IllegalArgumentException.class, () -> ColumnType.getType(7));
    }
}
