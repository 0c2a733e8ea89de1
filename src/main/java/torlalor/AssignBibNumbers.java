/*
 * Numbers runners in the runners table model, in model row order, starting from the spinner's
 * value, then asks the view to rebuild times and reports the count. With the check box ticked,
 * every bib already present is collected first and skipped while counting up, and rows that have a
 * bib are left alone. Without it, every row is renumbered consecutively. The window is disposed on
 * close, so each use builds a fresh one.
 */
package torlalor;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.util.HashSet;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

/**
 * Tools → Assign Bib Numbers: numbers the runners in table order from a first bib, either only
 * those without a bib (skipping numbers already worn) or everyone.
 */
public class AssignBibNumbers extends JFrame {
    private final TorlaLorView _mainPanel;
    /**
     * Allows 0 to 999999, but this bounds only the first bib; later numbers may count past it.
     */
    private final JSpinner firstBibSpinner = new JSpinner(new SpinnerNumberModel(1, 0, 999999, 1));
    private final JCheckBox onlyBlankBox = new JCheckBox("Only runners without a bib", true);
    private final JLabel statusLabel = new JLabel(" ");

    public AssignBibNumbers(TorlaLorView mainPanel) {
        _mainPanel = mainPanel;
        JButton assignButton = new JButton("Assign"), closeButton = new JButton("Close");
        assignButton.addActionListener(e -> Assign());
        closeButton.addActionListener(e -> dispose());
        JPanel fields = new JPanel(new GridLayout(3, 1, 6, 6));
        JPanel first = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        first.add(new JLabel("First bib #: "));
        first.add(firstBibSpinner);
        fields.add(first);
        fields.add(onlyBlankBox);
        fields.add(statusLabel);
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(assignButton);
        buttons.add(closeButton);
        JPanel content = new JPanel(new BorderLayout(6, 6));
        content.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        content.add(fields, BorderLayout.CENTER);
        content.add(buttons, BorderLayout.SOUTH);
        setContentPane(content);
        setTitle("Assign Bib Numbers");
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        pack();
        setLocationRelativeTo(null);
        setIconImages(torlalor.theme.ThemeKit.appIcons());
    }

    private void Assign() {
        UndoableTableModel runners = _mainPanel.GetAllRunnersTableModel();
        int bibCol = TorlaLorView.ColumnIndex.BIB_NUMBER.ordinal();
        boolean onlyBlank = onlyBlankBox.isSelected();
        // Stays empty when everyone is renumbered, so no number is skipped then.
        Set<String> worn = new HashSet<String>();
        if (onlyBlank)
            for (int i = 0; i < runners.getRowCount(); i++)
                worn.add(RemainingRacers.text(runners, i, TorlaLorView.ColumnIndex.BIB_NUMBER));
        // Example: first bib 1, worn bibs 1 and 3, two runners without a bib: the first gets 2,
        // the second 4. New numbers aren't added to worn, but next only increases, so they can't
        // repeat.
        int next = (Integer) firstBibSpinner.getValue(), assigned = 0;
        for (int i = 0; i < runners.getRowCount(); i++) {
            if (onlyBlank && !RemainingRacers.text(runners, i, TorlaLorView.ColumnIndex.BIB_NUMBER).isEmpty())
                continue;
            while (worn.contains(String.valueOf(next))) next++;
            runners.setValueAt(String.valueOf(next++), i, bibCol);
            assigned++;
        }
        // Called once after all writes rather than once per row.
        _mainPanel.RebuildTimes();
        statusLabel.setText(assigned + " bib numbers assigned.");
    }
}
