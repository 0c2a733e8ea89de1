/*
 * Holds the removed row's values and its index. The index stays correct because edits are undone
 * in reverse order, so the table is as it was when the row was removed.
 */
package torlalor;

import javax.swing.undo.AbstractUndoableEdit;

/**
 * One row removed from an UndoableTableModel. Undo puts the row back at its index; redo removes it
 * again without making a new edit.
 */
public class MyCellDelete extends AbstractUndoableEdit {

    private final UndoableTableModel model;
    private final Object[] rowData;
    private final int index;

    public MyCellDelete(UndoableTableModel model, Object[] rowData, int index) {
        this.model = model;
        this.rowData = rowData;
        this.index = index;
    }

    @Override
    public void undo() {
        // The superclass call throws before the model changes when the edit can't be undone.
        super.undo();
        model.insertRow(index, rowData);
    }

    @Override
    public void redo() {
        super.redo();
        model.removeRow(index, false);
    }
}
