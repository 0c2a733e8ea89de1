/*
 * Parses a typed time, rewrites it as HH:MM:SS.mmm and inserts a row into the view's timer table
 * before the first later time, then has the view rebuild and reports columns 0 and 3 of that row.
 * Enter in the time field adds like the button. Close only hides the window, and the fields clear
 * after each added result.
 */
package torlalor;

import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Tools → Manual Result Entry: a finish time typed for a bib goes into the race timer's results in
 * time order, and the rebuild gives the runner that time and place.
 */
public class ManualResultsGUI extends JFrame {
    /**
     * One or two digits per part and one to three digits of fraction.
     */
    private static final Pattern TIME = Pattern.compile("(\\d{1,2}):(\\d{1,2}):(\\d{1,2})(?:\\.(\\d{1,3}))?");
    private final TorlaLorView _mainPanel;
    private final JTextField bibField = new JTextField(8);
    private final JTextField timeField = new JTextField(12);
    private final JLabel statusLabel = new JLabel("Time as HH:MM:SS.mmm");

    public ManualResultsGUI(TorlaLorView mainPanel) {
        _mainPanel = mainPanel;
        JButton addButton = new JButton("Add Result"), closeButton = new JButton("Close");
        addButton.addActionListener(e -> AddResult());
        timeField.addActionListener(e -> AddResult());
        closeButton.addActionListener(e -> setVisible(false));
        JPanel fields = new JPanel(new GridLayout(2, 2, 6, 6));
        fields.add(new JLabel("Bib #:"));
        fields.add(bibField);
        fields.add(new JLabel("Finish time:"));
        fields.add(timeField);
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(addButton);
        buttons.add(closeButton);
        JPanel content = new JPanel(new java.awt.BorderLayout(6, 6));
        content.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        content.add(fields, java.awt.BorderLayout.NORTH);
        content.add(statusLabel, java.awt.BorderLayout.CENTER);
        content.add(buttons, java.awt.BorderLayout.SOUTH);
        setContentPane(content);
        setTitle("Manual Result Entry");
        pack();
        setLocationRelativeTo(null);
        setIconImages(torlalor.theme.ThemeKit.appIcons());
    }

    private void AddResult() {
        String bib = bibField.getText().trim();
        Matcher m = TIME.matcher(timeField.getText().trim());
        if (bib.isEmpty() || !m.matches()) {
            statusLabel.setText("Enter a bib and a time as HH:MM:SS.mmm");
            return;
        }
        // Pads the fraction on the right to three digits: .5 becomes 500 and .45 becomes 450; no
        // fraction gives 0.
        String ms = m.group(4) == null ? "0" : (m.group(4) + "00").substring(0, 3);
        // Example: 1:2:3.5 becomes 01:02:03.500.
        String time = String.format("%02d:%02d:%02d.%03d", Integer.parseInt(m.group(1)),
                Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)), Integer.parseInt(ms));
        ResultsTableModel times = _mainPanel.GetTimeTable();
        // Timer times are fixed-width text, so text order is time order.
        int row = 0;
        while (row < times.getRowCount() && String.valueOf(times.getValueAt(row, 1)).compareTo(time) <= 0) row++;
        times.insertRow(row, new Object[] { "", time, bib });
        _mainPanel.RebuildTimes();
        // Reads the same row index after RebuildTimes, so it shows whatever the rebuild left in
        // that row.
        statusLabel.setText("Bib " + bib + " at " + time + ": finish " + times.getValueAt(row, 0) + " " + times.getValueAt(row, 3));
        bibField.setText("");
        timeField.setText("");
        bibField.requestFocusInWindow();
    }
}
