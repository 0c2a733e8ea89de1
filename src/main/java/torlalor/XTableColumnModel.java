/*
 * Extends Swing's default column model so that hiding a column only takes it out of the visible
 * list, while allColumns keeps it in its place. Showing it again counts the visible columns before
 * it in allColumns and moves it there. Adds and removes made from outside update both lists, and
 * user drags are mirrored into allColumns.
 */
package torlalor;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;

/**
 * A column model that can hide columns. Hidden columns are kept, and a column shown again
 * returns to its place among the others.
 */
public class XTableColumnModel extends DefaultTableColumnModel {

    /** Every column, hidden or not, in display order. */
    private final List<TableColumn> allColumns = new ArrayList<>();

    public void setColumnVisible(TableColumn column, boolean visible) {
        if (!visible) {
            // The super calls bypass this class's overrides, so hiding keeps the column in
            // allColumns and re-adding does not append it there a second time.
            super.removeColumn(column);
        } else if (!tableColumns.contains(column)) {
            int place = 0;
            for (TableColumn c : allColumns) {
                if (c == column) break;
                if (tableColumns.contains(c)) place++;
            }
            super.addColumn(column);
            // Example: all is A,B,C,D with A and D shown; showing C counts only A, so place is 1
            // and C moves from the end (index 2) to 1, giving A,C,D.
            super.moveColumn(tableColumns.size() - 1, place);
        }
    }

    public void setAllColumnsVisible() {
        for (TableColumn c : allColumns) {
            setColumnVisible(c, true);
        }
    }

    /** The column, hidden or not, that shows this model column; null if none. */
    public TableColumn getColumnByModelIndex(int modelIndex) {
        for (TableColumn c : allColumns) {
            if (c.getModelIndex() == modelIndex) return c;
        }
        return null;
    }

    @Override
    public void addColumn(TableColumn column) {
        allColumns.add(column);
        super.addColumn(column);
    }

    @Override
    public void removeColumn(TableColumn column) {
        allColumns.remove(column);
        super.removeColumn(column);
    }

    /** Keeps the full list in step when the user drags a column. */
    @Override
    public void moveColumn(int from, int to) {
        // Read before super moves anything, because from and to refer to the order before the
        // move.
        TableColumn moved = tableColumns.get(from);
        int target = allColumns.indexOf(tableColumns.get(to));
        allColumns.remove(moved);
        allColumns.add(target, moved);
        super.moveColumn(from, to);
    }
}
