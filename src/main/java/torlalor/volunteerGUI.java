/*
 * Keeps a race's volunteer list in an editable table window, whose rows the race's load and save
 * code fill and read through the row methods. layOut builds the window and its buttons; it is
 * static, so another table window can reuse it with its own model. Initialize must run once the
 * race settings hold their shirt sizes, and again after they change, because it builds the
 * dropdown from the sizes at that moment.
 */
package torlalor;

import java.awt.BorderLayout;
import java.awt.FlowLayout;

import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.event.TableModelEvent;
import javax.swing.table.DefaultTableModel;

/**
 * Tools → Volunteers: one row per volunteer, saved with the race as ~VOLUNTEER~ lines. The shirt
 * size column feeds the T-shirt counts.
 */
public class volunteerGUI extends JFrame {
    /**
     * Index of "Shirt Size" in the model's column list.
     */
    static final int SHIRT_COL = 4;
    private final TorlaLorView _mainPanel;
    private final DefaultTableModel model = new DefaultTableModel(
            new Object[] { "Last Name", "First Name", "Phone", "E-Mail", "Shirt Size", "Job" }, 0);
    private final JTable table;

    public volunteerGUI(TorlaLorView mainPanel) {
        _mainPanel = mainPanel;
        table = layOut(this, "Volunteers", model, mainPanel);
    }

    /** Offers the race's current shirt sizes in the shirt size column. */
    public void Initialize() {
        // Each call replaces the column's editor; existing cells keep their text even when it is
        // no longer one of the offered sizes.
        table.getColumnModel().getColumn(SHIRT_COL).setCellEditor(
                new DefaultCellEditor(new JComboBox(_mainPanel.GetRaceSettings().GetShirtSizes())));
    }

    public void ClearTable()            { model.setRowCount(0); }
    public void AddRow(Object[] row)    { model.addRow(row); }
    public int GetRowCount()            { return model.getRowCount(); }
    public String[] GetRowAt(int row)   { return rowAt(model, row); }

    /** Table with Add Row, Delete Row and Close buttons; user edits mark the race unsaved. */
    static JTable layOut(JFrame f, String title, DefaultTableModel m, TorlaLorView view) {
        JTable t = new JTable(m);
        JButton add = new JButton("Add Row"), delete = new JButton("Delete Row"), close = new JButton("Close");
        // An empty Object array makes DefaultTableModel fill the new row with nulls, which rowAt
        // reads as empty text.
        add.addActionListener(e -> { m.addRow(new Object[0]); view.MarkUnsaved(); });
        delete.addActionListener(e -> {
            if (t.getSelectedRow() < 0) return;
            // Dropping the edit first keeps the editor from writing its value into the row that
            // moves up into the removed index.
            if (t.isEditing()) t.getCellEditor().cancelCellEditing();
            m.removeRow(t.getSelectedRow());
            view.MarkUnsaved();
        });
        close.addActionListener(e -> {
            // Committing a pending edit before hiding keeps what the user typed in the model that
            // the save reads.
            if (t.isEditing()) t.getCellEditor().stopCellEditing();
            f.setVisible(false);
        });
        // Only cell edits count here. Header changes carry a first row of -1, and inserts and
        // deletes, including those from ClearTable and AddRow while a race loads, are not UPDATE
        // events, so loading does not mark the race unsaved.
        m.addTableModelListener(e -> { if (e.getType() == TableModelEvent.UPDATE && e.getFirstRow() >= 0) view.MarkUnsaved(); });
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(add);
        buttons.add(delete);
        buttons.add(close);
        f.add(new JScrollPane(t), BorderLayout.CENTER);
        f.add(buttons, BorderLayout.SOUTH);
        f.setTitle(title);
        f.setSize(640, 360);
        f.setLocationRelativeTo(null);
        f.setIconImages(torlalor.theme.ThemeKit.appIcons());
        return t;
    }

    /** The row's cells as text, empty for cells never filled. */
    static String[] rowAt(DefaultTableModel m, int row) {
        String[] s = new String[m.getColumnCount()];
        for (int i = 0; i < s.length; i++) {
            Object v = m.getValueAt(row, i);
            s[i] = v == null ? "" : v.toString();
        }
        return s;
    }
}
