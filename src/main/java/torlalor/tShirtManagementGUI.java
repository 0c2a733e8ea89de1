/*
 * Counts the shirts needed per size and shows them as a read-only table of runner, volunteer and
 * total counts. Refresh rebuilds both count maps from scratch and then redraws the table. The Set
 * and Get methods work on the same maps, so values set between refreshes are replaced at the next
 * Refresh.
 */
package torlalor;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

/**
 * Tools → T-Shirts: shirts needed per size, counted from the runners' and the volunteers' shirt
 * sizes. The counts are saved with the race on the ~SHIRTS~ line.
 */
public class tShirtManagementGUI extends JFrame {
    private final TorlaLorView _mainPanel;
    /**
     * Insertion-ordered maps keep the race's sizes first, followed by sizes found only on runners
     * or volunteers, in the order first seen.
     */
    private final Map<String, Integer> runnerCounts = new LinkedHashMap<String, Integer>();
    private final Map<String, Integer> volunteerCounts = new LinkedHashMap<String, Integer>();
    private final DefaultTableModel model = new DefaultTableModel(new Object[] { "Size", "Runners", "Volunteers", "Total" }, 0) {
        @Override
        public boolean isCellEditable(int row, int col) { return false; }
    };

    public tShirtManagementGUI(TorlaLorView mainPanel) {
        _mainPanel = mainPanel;
        JButton close = new JButton("Close");
        // Close only hides the window, so the same instance can be shown and refreshed again.
        close.addActionListener(e -> setVisible(false));
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(close);
        add(new JScrollPane(new JTable(model)), BorderLayout.CENTER);
        add(buttons, BorderLayout.SOUTH);
        setTitle("T-Shirts");
        setSize(420, 320);
        setLocationRelativeTo(null);
        setIconImages(torlalor.theme.ThemeKit.appIcons());
    }

    /** Recounts every size from the runners table and the volunteers; sizes of the race come first. */
    public void Refresh() {
        runnerCounts.clear();
        volunteerCounts.clear();
        // Seeding every race size with 0 makes each one appear even when nobody chose it.
        for (Object size : _mainPanel.GetRaceSettings().GetShirtSizes()) {
            runnerCounts.put(String.valueOf(size), 0);
            volunteerCounts.put(String.valueOf(size), 0);
        }
        UndoableTableModel runners = _mainPanel.GetAllRunnersTableModel();
        for (int i = 0; i < runners.getRowCount(); i++)
            count(runnerCounts, RemainingRacers.text(runners, i, TorlaLorView.ColumnIndex.SHIRT_SIZE));
        volunteerGUI volunteers = _mainPanel.GetVolunteerPtr();
        for (int i = 0; i < volunteers.GetRowCount(); i++)
            count(volunteerCounts, volunteers.GetRowAt(i)[volunteerGUI.SHIRT_COL].trim());
        // The union adds volunteer-only sizes after the runner keys. Example: race sizes S and M,
        // runners S, S and XL, and one volunteer M give the rows S 2 0 2, M 0 1 1, XL 1 0 1.
        Set<String> sizes = new LinkedHashSet<String>(runnerCounts.keySet());
        sizes.addAll(volunteerCounts.keySet());
        model.setRowCount(0);
        for (String size : sizes) {
            int r = GetShirtCountForSize(size), v = GetVolunteerShirtCountForSize(size);
            model.addRow(new Object[] { size, r, v, r + v });
        }
    }

    private static void count(Map<String, Integer> counts, String size) {
        // Empty sizes are not counted. merge starts an unseen size at 1 and adds 1 to a known one.
        if (!size.isEmpty()) counts.merge(size, 1, Integer::sum);
    }

    /**
     * These write the maps directly without touching the table.
     */
    public void SetShirtCountForSize(String size, int count)          { runnerCounts.put(size, count); }
    public int GetShirtCountForSize(String size)                      { return runnerCounts.getOrDefault(size, 0); }
    public void SetVolunteerShirtCountForSize(String size, int count) { volunteerCounts.put(size, count); }
    public int GetVolunteerShirtCountForSize(String size)             { return volunteerCounts.getOrDefault(size, 0); }
}
