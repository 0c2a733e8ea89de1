/*
 * Builds a combo box whose first entry is the skip choice and whose other entries are the options
 * in order, so entry k+1 stands for option k. OK stores the chosen position minus one; Skip and
 * closing the window leave -1. With modal true, the caller reads getReturnStatus after setVisible
 * returns.
 */
package torlalor;

import java.awt.BorderLayout;
import java.awt.FlowLayout;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * CSV import: asks which runner column one CSV column goes into. getReturnStatus is the index of
 * the chosen option, or -1 when the column is skipped.
 */
public class ImportSelectDialog extends javax.swing.JDialog
{
    private static final String SKIP = "(Do not import)";
    private final JComboBox<String> choice = new JComboBox<>();
    private int returnStatus = -1;

    public ImportSelectDialog(java.awt.Frame parent, boolean modal, String header, String[] options)
    {
        super(parent, modal);
        setTitle("Import CSV Column");
        setName("importSelect");
        choice.setName("columnChoice");
        choice.addItem(SKIP);
        // An option named like the CSV header is chosen already.
        for (String o : options)
        {
            choice.addItem(o);
            // Only the header is trimmed; when several options match, the last one stays selected.
            // A null header is compared as the text "null".
            if (o.equalsIgnoreCase(String.valueOf(header).trim())) choice.setSelectedItem(o);
        }
        JButton ok = new JButton("OK");
        // Example: options Name and Bib, OK with Bib (entry 2) gives 1; OK with the skip entry
        // also gives -1.
        ok.addActionListener(e -> { returnStatus = choice.getSelectedIndex() - 1; dispose(); });
        JButton skip = new JButton("Skip");
        skip.addActionListener(e -> { returnStatus = -1; dispose(); });
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(ok);
        buttons.add(skip);
        JPanel root = new JPanel(new BorderLayout(6, 6));
        root.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        root.add(new JLabel("CSV column \"" + header + "\" goes into:"), BorderLayout.NORTH);
        root.add(choice, BorderLayout.CENTER);
        root.add(buttons, BorderLayout.SOUTH);
        setContentPane(root);
        getRootPane().setDefaultButton(ok);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        pack();
        setLocationRelativeTo(parent);
    }

    public int getReturnStatus()
    {
        return returnStatus;
    }
}
