/*
 * Remembers one cell's old and new values at a fixed row and column, which still point at the same
 * cell only while later edits are undone first.
 */
package torlalor;

import javax.swing.undo.AbstractUndoableEdit;

/**
 * One cell change in an UndoableTableModel. Undo and redo write without making a new edit.
 */
public class MyCellEdit extends AbstractUndoableEdit {

    private final UndoableTableModel model;
    private final Object oldValue;
    private final Object newValue;
    private final int row;
    private final int column;

    public MyCellEdit(UndoableTableModel model, Object oldValue, Object newValue, int row, int column) {
        this.model = model;
        this.oldValue = oldValue;
        this.newValue = newValue;
        this.row = row;
        this.column = column;
    }

    @Override
    public void undo() {
        // The superclass call throws CannotUndoException when the edit can't be undone, before the
        // cell is written.
        super.undo();
        model.setValueAt(oldValue, row, column, false);
    }

    @Override
    public void redo() {
        super.redo();
        model.setValueAt(newValue, row, column, false);
    }
}
