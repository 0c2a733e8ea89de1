/*
 * Shows one check box per entry of the view's column filter array, labelled from GetColumnNames at
 * the same index. Each click writes the box state into that array and marks the race unsaved.
 * Close only hides the window, so the same instance is rebuilt by Initialize before each showing.
 */
package torlalor;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * Edit Table View: one check box per runner column. A ticked box shows the column; the view
 * applies the choice (InitializeColumnView) when this window hides, and saves it with the race.
 */
public class EditTableViewGUI extends javax.swing.JFrame {
    private final TorlaLorView _MainPtr;
    private final JPanel boxPanel = new JPanel(new GridLayout(0, 2, 8, 2));

    public EditTableViewGUI(TorlaLorView main_Ptr) {
        _MainPtr = main_Ptr;
        boxPanel.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        JButton closeButton = new JButton("Close");
        closeButton.addActionListener(e -> setVisible(false));
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(closeButton);
        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(new JScrollPane(boxPanel), BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        setTitle("Edit Table View");
        setIconImages(torlalor.theme.ThemeKit.appIcons());
    }

    /** Rebuilds the check boxes from the view's column filter; columns the sport hides are greyed. */
    public void Initialize() {
        final boolean[] filter = _MainPtr.GetColumnFilterArray();
        String[] names = _MainPtr.GetColumnNames();
        Sport sport = Sport.current();
        // Clearing first keeps repeated calls from piling up boxes.
        boxPanel.removeAll();
        for (int i = 0; i < filter.length; i++) {
            // A fresh copy per pass, since the listener must capture an effectively final index.
            final int column = i;
            final JCheckBox box = new JCheckBox(names[i], filter[i]);
            // A greyed box still shows the filter value it had and leaves it unchanged.
            box.setEnabled(!sport.hides(i));
            box.addActionListener(e -> {
                // Writes into the array GetColumnFilterArray returned, not into a copy made here.
                filter[column] = box.isSelected();
                _MainPtr.MarkUnsaved();
            });
            boxPanel.add(box);
        }
        pack();
        setLocationRelativeTo(null);
    }
}
