/*
 * Holds the race's receipts in a four-column table model that the caller clears, refills row by
 * row and reads back as strings; the window layout and the table itself come from
 * volunteerGUI.layOut.
 */
package torlalor;

import javax.swing.JFrame;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

/** Tools → Receipts: one row per receipt, saved with the race as ~RECEIPT~ lines. */
public class ReceiptGui extends JFrame {
    /**
     * Starts with zero rows; ClearTable returns it to zero.
     */
    private final DefaultTableModel model = new DefaultTableModel(
            new Object[] { "Date", "Paid To", "Description", "Amount" }, 0);
    private final JTable table;

    public ReceiptGui(TorlaLorView mainPanel) {
        table = volunteerGUI.layOut(this, "Receipts", model, mainPanel);
    }

    /** Starts the window with no row selected. */
    public void Initialize()            { table.clearSelection(); }
    public void ClearTable()            { model.setRowCount(0); }
    public void AddRow(Object[] row)    { model.addRow(row); }
    public int GetRowCount()            { return model.getRowCount(); }
    public String[] GetRowAt(int row)   { return volunteerGUI.rowAt(model, row); }
}
