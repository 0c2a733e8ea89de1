/*
 * Lists every model column except UUID and TimeStamp in a combo box, then Replace All walks every
 * row in the chosen columns and matches the find text literally, with or without case. A cell
 * whose text changes is written back through the model and counted. Afterwards the current view,
 * if any, reloads its tabs and is marked unsaved. Close only hides the window, so the column list
 * stays as built in the constructor.
 */
package torlalor;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import torlalor.TorlaLorView.ColumnIndex;

/**
 * Search & Replace over the runners model, in every column or in one. The UUID and TimeStamp
 * columns are never touched. Each changed cell is an undoable edit.
 */
public class MySearchAndReplace extends javax.swing.JFrame {
    private final UndoableTableModel _model;
    private final JTextField findField = new JTextField(20);
    private final JTextField replaceField = new JTextField(20);
    private final JComboBox<String> columnBox = new JComboBox<>();
    private final JCheckBox matchCaseBox = new JCheckBox("Match case");
    private final JCheckBox wholeCellBox = new JCheckBox("Whole cell only");
    private final JLabel statusLabel = new JLabel(" ");
    /** Model column of each columnBox entry after "All Columns". */
    private final List<Integer> columns = new ArrayList<>();

    public MySearchAndReplace(UndoableTableModel model) {
        _model = model;
        columnBox.addItem("All Columns");
        for (int c = 0; c < model.getColumnCount(); c++) {
            if (c == ColumnIndex.UUID.ordinal() || c == ColumnIndex.TIMESTAMP.ordinal()) continue;
            columns.add(c);
            columnBox.addItem(model.getColumnName(c));
        }
        JPanel form = new JPanel(new GridLayout(0, 2, 6, 4));
        form.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        form.add(new JLabel("Find what:"));
        form.add(findField);
        form.add(new JLabel("Replace with:"));
        form.add(replaceField);
        form.add(new JLabel("In column:"));
        form.add(columnBox);
        form.add(matchCaseBox);
        form.add(wholeCellBox);
        JButton replaceAllButton = new JButton("Replace All");
        replaceAllButton.addActionListener(e -> ReplaceAll());
        JButton closeButton = new JButton("Close");
        closeButton.addActionListener(e -> setVisible(false));
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(statusLabel);
        buttons.add(replaceAllButton);
        buttons.add(closeButton);
        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(form, BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        setTitle("Search & Replace");
        setIconImages(torlalor.theme.ThemeKit.appIcons());
        pack();
        setLocationRelativeTo(null);
    }

    /** Replaces the text in every matching cell and reports the count. */
    private void ReplaceAll() {
        String find = findField.getText();
        if (find.isEmpty()) {
            statusLabel.setText("Enter the text to find.");
            return;
        }
        // Pattern.quote makes the find text literal, so characters such as . or * match
        // themselves; UNICODE_CASE extends case folding beyond ASCII letters.
        Pattern pattern = Pattern.compile(Pattern.quote(find),
                matchCaseBox.isSelected() ? 0 : Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
        String replacement = replaceField.getText();
        int chosen = columnBox.getSelectedIndex();
        // Index 0, or -1 when nothing is selected, searches every listed column.
        List<Integer> searched = chosen <= 0 ? columns : List.of(columns.get(chosen - 1));
        int changed = 0;
        for (int r = 0; r < _model.getRowCount(); r++) {
            for (int c : searched) {
                Object value = _model.getValueAt(r, c);
                if (value == null) continue;
                // Non-text values are compared through their string form, and a changed cell is
                // written back as a String.
                String text = String.valueOf(value);
                Matcher m = pattern.matcher(text);
                // Whole cell: the entire text must equal the find text and is replaced by the
                // replacement alone. Otherwise each occurrence is replaced, and quoteReplacement
                // keeps $ and \ literal. Example: find st without match case, cell Main St,
                // replacement Street gives Main Street.
                String result = wholeCellBox.isSelected()
                        ? (m.matches() ? replacement : text)
                        : m.replaceAll(Matcher.quoteReplacement(replacement));
                // An unchanged result is not written, so no edit is recorded and the cell isn't
                // counted.
                if (!result.equals(text)) {
                    _model.setValueAt(result, r, c);
                    changed++;
                }
            }
        }
        statusLabel.setText(changed + (changed == 1 ? " cell" : " cells") + " replaced.");
        TorlaLorView view = TorlaLorView.GetCurrent();
        if (changed > 0 && view != null) {
            view.ReloadTabs();
            view.MarkUnsaved();
        }
    }
}
