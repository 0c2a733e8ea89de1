/*
 * A sponsor list window whose frame and table layout come from volunteerGUI.layOut, with plain
 * methods to clear, add and read rows of a five-column model.
 */
package torlalor;

import javax.swing.JFrame;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

/** Tools → Sponsors: one row per sponsor, saved with the race as ~SPONSOR~ lines. */
public class sponsorGUI extends JFrame {
    private final DefaultTableModel model = new DefaultTableModel(
            new Object[] { "Sponsor", "Contact", "Phone", "E-Mail", "Amount" }, 0);
    private final JTable table;

    public sponsorGUI(TorlaLorView mainPanel) {
        table = volunteerGUI.layOut(this, "Sponsors", model, mainPanel);
    }

    /** Starts the window with no row selected. */
    public void Initialize()            { table.clearSelection(); }
    public void ClearTable()            { model.setRowCount(0); }
    public void AddRow(Object[] row)    { model.addRow(row); }
    public int GetRowCount()            { return model.getRowCount(); }
    /**
     * Rows are returned through volunteerGUI.rowAt, the same helper the volunteer list uses.
     */
    public String[] GetRowAt(int row)   { return volunteerGUI.rowAt(model, row); }
}
