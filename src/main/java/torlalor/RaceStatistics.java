/*
 * Builds a plain-text summary of the runners table and shows it in a read-only window. Report
 * walks every row once, tallying sex, payment, waiver, e-mail, finish state, ages and per-event
 * counts, then formats the totals. The constructor only displays the string Report returns, so the
 * window is a snapshot and does not follow later changes to the table.
 */
package torlalor;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Font;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import torlalor.TorlaLorView.ColumnIndex;

/** Tools → Race Statistics: counts over the runners table, per sex, payment, finish and event. */
public class RaceStatistics extends JFrame {

    public RaceStatistics(TorlaLorView mainPanel) {
        // The report is built once, here, from the table as it stands.
        JTextArea text = new JTextArea(Report(mainPanel.GetAllRunnersTableModel()));
        text.setEditable(false);
        // Monospaced so the padded event columns line up.
        text.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 13));
        JButton closeButton = new JButton("Close");
        closeButton.addActionListener(e -> dispose());
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(closeButton);
        add(new JScrollPane(text), BorderLayout.CENTER);
        add(buttons, BorderLayout.SOUTH);
        setTitle("Race Statistics - " + mainPanel.GetRaceSettings().GetRaceName());
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        setSize(480, 420);
        setLocationRelativeTo(null);
        setIconImages(torlalor.theme.ThemeKit.appIcons());
    }

    static String Report(UndoableTableModel m) {
        int male = 0, female = 0, paid = 0, waiver = 0, email = 0, finished = 0, dns = 0, dnf = 0, aged = 0, ageSum = 0;
        // Start at the extremes so the first parsed age sets both; they are printed only when at
        // least one age parsed.
        int youngest = Integer.MAX_VALUE, oldest = Integer.MIN_VALUE;
        // Case-insensitive keys merge "5K" and "5k" into one line, shown under the first spelling
        // met; the tree map also sorts the event lines.
        Map<String, int[]> events = new TreeMap<String, int[]>(String.CASE_INSENSITIVE_ORDER);
        for (int i = 0; i < m.getRowCount(); i++) {
            Boolean boy = RemainingRacers.isBoy(RemainingRacers.text(m, i, ColumnIndex.SEX));
            // A null from isBoy counts toward neither sex, so Male plus Female can be below the
            // total.
            if (boy != null) { if (boy) male++; else female++; }
            if (RemainingRacers.text(m, i, ColumnIndex.PAID).equalsIgnoreCase("true")) paid++;
            if (RemainingRacers.text(m, i, ColumnIndex.WAIVER).equalsIgnoreCase("true")) waiver++;
            if (!RemainingRacers.text(m, i, ColumnIndex.EMAIL).isEmpty()) email++;
            Object time = m.getValueAt(i, ColumnIndex.RACE_TIME.ordinal());
            // Each row lands in at most one group: finished first, otherwise DNS, otherwise DNF;
            // rows matching none are still out.
            boolean done = !FinishStatus.notFinished(time);
            if (done) finished++;
            else if (FinishStatus.isDns(time)) dns++;
            else if (FinishStatus.isDnf(time)) dnf++;
            try {
                // A blank or non-numeric age throws and is skipped, leaving the count, sum and
                // range unchanged.
                int age = Integer.parseInt(RemainingRacers.text(m, i, ColumnIndex.AGE));
                aged++;
                ageSum += age;
                youngest = Math.min(youngest, age);
                oldest = Math.max(oldest, age);
            } catch (NumberFormatException e) {
                // no age given
            }
            // Each event's array holds [registered, finished].
            int[] ev = events.computeIfAbsent(RemainingRacers.text(m, i, ColumnIndex.EVENT), k -> new int[2]);
            ev[0]++;
            if (done) ev[1]++;
        }
        int total = m.getRowCount();
        StringBuilder sb = new StringBuilder();
        sb.append(String.format("Runners registered: %d%n  Male: %d   Female: %d%n", total, male, female));
        sb.append(String.format("Paid: %d   Waiver signed: %d   With e-mail: %d%n", paid, waiver, email));
        // Still out is what is left: 10 runners with 6 finished, 1 DNS and 1 DNF give 2.
        sb.append(String.format("Finished: %d   DNS: %d   DNF: %d   Still out: %d%n", finished, dns, dnf, total - finished - dns - dnf));
        if (aged > 0)
            sb.append(String.format("Ages: youngest %d, oldest %d, average %.1f%n", youngest, oldest, (double) ageSum / aged));
        sb.append(String.format("%nBy event (registered / finished):%n"));
        for (Map.Entry<String, int[]> e : events.entrySet())
            sb.append(String.format("  %-24s %5d %5d%n", e.getKey().isEmpty() ? "(no event)" : e.getKey(), e.getValue()[0], e.getValue()[1]));
        return sb.toString();
    }
}
