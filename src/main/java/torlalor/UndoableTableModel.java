/*
 * A DefaultTableModel that also reports each cell change and each row removal to registered
 * UndoableEditListeners as an undoable edit. Listeners are added with addUndoableEditListener and
 * kept in the model's own listener list. The one-argument setValueAt and removeRow always report,
 * while the overloads that take a flag let a caller make the change without reporting it.
 */
package torlalor;

import java.util.Vector;

import javax.swing.event.UndoableEditEvent;
import javax.swing.event.UndoableEditListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.undo.UndoableEdit;

public class UndoableTableModel extends DefaultTableModel {

    public UndoableTableModel() {
    }

    public UndoableTableModel(Object[][] data, Object[] columnNames) {
        super(data, columnNames);
    }

    /**
     * Pads a short row with empty strings up to the column count, changing the caller's vector; a
     * 2-element vector in a 5-column table gains three "" entries.
     */
    public void insertRow(int row, Vector rowData) {

        if (rowData != null) {
            while (rowData.size() < getColumnCount()) {
                rowData.add("");
            }
        }
        super.insertRow(row, rowData);
    }

    public Class getColumnClass(int columnIndex) {

        return super.getColumnClass(columnIndex);
    }

    public Object[] getRow(int i) {

        return getRow(i, 0);
    }

    /**
     * Copies row i into an array shifted right by startCol, leaving the first startCol slots null;
     * with 3 columns and startCol 1 the result is [null, a, b, c].
     */
    public Object[] getRow(int i, int startCol) {

        Object[] row = new Object[getColumnCount() + startCol];

        for (int j = 0; j < getColumnCount(); j++) {
            row[j + startCol] = getValueAt(i, j);
        }

        return row;
    }

    public void setValueAt(Object value, int row, int column) {

        setValueAt(value, row, column, true);
    }

    public void removeRow(int i) {

        removeRow(i, true);
    }

    public void removeRow(int i, boolean undo) {

        UndoableEditListener[] undoListeners = this.getListeners(UndoableEditListener.class);

        if (undo && undoListeners != null) {

            // if undo is true we get the row being removed for the undo object
            Object[] removedRow = new Object[getColumnCount()];

            // The values are copied before removal, because the row no longer exists afterwards.
            for (int j = 0; j < getColumnCount(); j++) {
                removedRow[j] = getValueAt(i, j);
            }
            // The row is removed before the listeners are told, so they see a model that no longer
            // has it.
            super.removeRow(i);  // remove the row
            UndoableEdit edit = new MyCellDelete(this, removedRow, i);
            UndoableEditEvent event = new UndoableEditEvent(this, edit);

            for (UndoableEditListener listener : undoListeners) {
                listener.undoableEditHappened(event);
            }
        } else {  // not an undoable event, remove the row as normal

            super.removeRow(i);
        }
    }

    public void setValueAt(Object value, int row, int column, boolean undo) {

        UndoableEditListener[] undoListeners = this.getListeners(UndoableEditListener.class);  // get the list of listeners

        if (undo && undoListeners != null) {
            // The old value is read before it is overwritten so the edit can hold it.
            Object oldValue = getValueAt(row, column);  // get the value being changed for undo
            super.setValueAt(value, row, column);     // change the value
            UndoableEdit edit = new MyCellEdit(this, oldValue, value, row, column);
            UndoableEditEvent event = new UndoableEditEvent(this, edit);

            for (UndoableEditListener listener : undoListeners) {
                listener.undoableEditHappened(event);
            }
        } else {
            super.setValueAt(value, row, column);
        }
    }

    public void addUndoableEditListener(UndoableEditListener listener) {

        // Stored under its own class in DefaultTableModel's shared listener list, which is how
        // getListeners finds these listeners again.
        listenerList.add(UndoableEditListener.class, listener);
    }
}
