package torlalor.multisport;

import java.awt.BorderLayout;
import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.table.TableModel;

import torlalor.FinishStatus;
import torlalor.TorlaLorView;

/**
 * Calculate Start Time Offsets for a pursuit race from the sprint race
 * that defined the starting order: in each event, every racer starts
 * their sprint time behind that event's fastest finisher, floored to the
 * second (the winner gets 00:00:00).
 *
 * How many of each event get a start is up to the user. Racers outside
 * the top N keep whatever offset they already had, and racers with no
 * sprint result are reported, never touched.
 *
 * Racers are matched to the sprint file by UUID first, bib number next,
 * then last+first name.
 */
public final class PursuitStarts {

    private PursuitStarts() {}

    /** One finisher's sprint result for one event. */
    public static final class Sprint {
        public final String event;
        public final double total;

        Sprint(String event, double total) {
            this.event = event;
            this.total = total;
        }
    }

    /** The calculated offsets plus a trail of who was left alone. */
    public static final class Plan {
        /** row index -> new Start Time Offset ("HH:MM:SS"). */
        public final Map<Integer, String> offsets = new HashMap<>();
        /** Start-list racers with no counted sprint result. */
        public final List<String> notInSprint = new ArrayList<>();
        /** Ranked racers below the top N cut. */
        public final List<String> outsideTop = new ArrayList<>();
    }

    /** Dialog flow: pick the sprint file, pick N per event, preview, apply. */
    public static void show(TorlaLorView view) {
        JFileChooser pick = new JFileChooser(view.GetLastSheetFolder());
        pick.setDialogTitle("Pick the sprint race file");
        pick.setFileFilter(new javax.swing.filechooser.FileNameExtensionFilter(
                "Race files (*.mad, *.cow)", "mad", "cow"));
        if (pick.showOpenDialog(view.getFrame()) != JFileChooser.APPROVE_OPTION) {
            return;
        }
        Map<String, Sprint> sprint;
        try {
            sprint = readSprint(pick.getSelectedFile());
        } catch (IOException e) {
            JOptionPane.showMessageDialog(view.getFrame(),
                    "Couldn't read the sprint file: " + e.getMessage(),
                    "Pursuit Starts", JOptionPane.WARNING_MESSAGE);
            return;
        }

        // Defaults to 60 per event; 0 means no cut.
        JSpinner topN = new JSpinner(new SpinnerNumberModel(60, 0, 999, 1));
        JPanel form = new JPanel(new BorderLayout(0, 6));
        // Each finisher is stored under up to three keys, so distinct Sprint objects are counted.
        // Sprint keeps identity equality.
        form.add(new JLabel("<html>" + new HashSet<>(sprint.values()).size()
                + " finishers found in " + pick.getSelectedFile().getName()
                + ".<br>How many of each event start the pursuit (0 = everyone)?</html>"),
                BorderLayout.NORTH);
        form.add(topN, BorderLayout.CENTER);
        if (JOptionPane.showConfirmDialog(view.getFrame(), form, "Pursuit Starts",
                JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE)
                != JOptionPane.OK_OPTION) {
            return;
        }

        // Only a plan is built here; the table is not touched until the second confirmation.
        Plan plan = plan(view.GetAllRunnersTableModel(), sprint, (int) topN.getValue());

        StringBuilder msg = new StringBuilder(plan.offsets.size()
                + " racers get a pursuit start (Start Time Offset).");
        if (!plan.notInSprint.isEmpty()) {
            msg.append("\n\nNot in the sprint results (left as they are): ")
                    .append(String.join(", ", first(plan.notInSprint, 20)));
        }
        if (!plan.outsideTop.isEmpty()) {
            msg.append("\n\nOutside the top ").append(topN.getValue())
                    .append(" (left as they are): ")
                    .append(String.join(", ", first(plan.outsideTop, 20)));
        }
        msg.append("\n\nSet these starts?");
        if (JOptionPane.showConfirmDialog(view.getFrame(), msg.toString(),
                "Pursuit Starts", JOptionPane.OK_CANCEL_OPTION)
                != JOptionPane.OK_OPTION) {
            return;
        }
        apply(view, plan);
    }

    /** Write the planned offsets into the table and rebuild the times. */
    public static void apply(TorlaLorView view, Plan plan) {
        TableModel m = view.GetAllRunnersTableModel();
        for (Map.Entry<Integer, String> e : plan.offsets.entrySet()) {
            m.setValueAt(e.getValue(), e.getKey(),
                    TorlaLorView.ColumnIndex.PARTICIPANT_START_TIME_OFFSET.ordinal());
        }
        // Times are rebuilt after every offset is written so results reflect the new starts.
        view.RebuildTimes();
    }

    /** The sprint file's finishers, keyed uuid:, bib: and name:. */
    public static Map<String, Sprint> readSprint(File file) throws IOException {
        Map<String, Sprint> map = new HashMap<>();
        // Read in the platform charset, as DoSave writes. Lines starting with "~" are not racer rows.
        for (String line : Files.readAllLines(file.toPath(), Charset.defaultCharset())) {
            if (line.startsWith("~")) {
                continue;
            }
            // A limit of -1 keeps trailing empty fields, so column indexes stay aligned on short
            // rows.
            String[] f = line.split(",", -1);
            if (f.length <= TorlaLorView.ColumnIndex.ADJUSTED_RACE_TIME.ordinal()) {
                continue;
            }
            // The race-time column carries the finish status; blank or not-finished rows are not
            // counted.
            String status = f[TorlaLorView.ColumnIndex.RACE_TIME.ordinal()].trim();
            Double total = RaceFormat.seconds(
                    f[TorlaLorView.ColumnIndex.ADJUSTED_RACE_TIME.ordinal()]);
            if (total == null || status.isEmpty() || FinishStatus.notFinished(status)) {
                continue;
            }
            Sprint s = new Sprint(f[TorlaLorView.ColumnIndex.EVENT.ordinal()].trim(), total);
            String uuid = f[TorlaLorView.ColumnIndex.UUID.ordinal()].trim();
            if (!uuid.isEmpty()) {
                // A later row with the same uuid, bib or name replaces the earlier entry under
                // that key.
                map.put("uuid:" + uuid, s);
            }
            String bib = f[TorlaLorView.ColumnIndex.BIB_NUMBER.ordinal()].trim();
            if (!bib.isEmpty()) {
                map.put("bib:" + bib, s);
            }
            // The name key is always stored, even for a blank name ("|").
            map.put("name:" + key(f[TorlaLorView.ColumnIndex.LASTNAME.ordinal()],
                    f[TorlaLorView.ColumnIndex.FIRSTNAME.ordinal()]), s);
        }
        return map;
    }

    /** Plan offsets for the top {@code topN} (0 = everyone) of each event. */
    public static Plan plan(TableModel m, Map<String, Sprint> sprint, int topN) {
        Plan plan = new Plan();
        Map<String, List<Object[]>> byEvent = new HashMap<>(); // event -> {row, sprint total, name}
        for (int r = 0; r < m.getRowCount(); r++) {
            String name = m.getValueAt(r, TorlaLorView.ColumnIndex.FIRSTNAME.ordinal())
                    + " " + m.getValueAt(r, TorlaLorView.ColumnIndex.LASTNAME.ordinal());
            // Lookup order is uuid, then bib, then name. A blank uuid or bib forms a key that is
            // never stored, so the lookup falls through.
            Sprint s = sprint.get("uuid:"
                    + String.valueOf(m.getValueAt(r, TorlaLorView.ColumnIndex.UUID.ordinal())).trim());
            if (s == null) {
                s = sprint.get("bib:"
                        + String.valueOf(m.getValueAt(r, TorlaLorView.ColumnIndex.BIB_NUMBER.ordinal())).trim());
            }
            if (s == null) {
                s = sprint.get("name:" + key(
                        String.valueOf(m.getValueAt(r, TorlaLorView.ColumnIndex.LASTNAME.ordinal())),
                        String.valueOf(m.getValueAt(r, TorlaLorView.ColumnIndex.FIRSTNAME.ordinal()))));
            }
            if (s == null) {
                plan.notInSprint.add(name.trim());
                continue;
            }
            // Grouping uses the start list's event, trimmed and lower-cased, not the event
            // recorded in the sprint file.
            String event = String.valueOf(m.getValueAt(r,
                    TorlaLorView.ColumnIndex.EVENT.ordinal())).trim().toLowerCase(Locale.ROOT);
            byEvent.computeIfAbsent(event, e -> new ArrayList<>())
                    .add(new Object[] {r, s.total, name.trim()});
        }
        for (List<Object[]> rows : byEvent.values()) {
            // Fastest first; List.sort is stable, so equal times keep table order, which decides a
            // tie at the cut.
            rows.sort((a, b) -> Double.compare((double) a[1], (double) b[1]));
            double winner = (double) rows.get(0)[1];
            for (int i = 0; i < rows.size(); i++) {
                // Racers beyond the cut are listed but keep their existing offset.
                if (topN > 0 && i >= topN) {
                    plan.outsideTop.add((String) rows.get(i)[2]);
                    continue;
                }
                // Floored whole seconds behind the winner: 1500.4 against 1563.9 is 63.5, giving
                // 63 and "00:01:03". Hours are not capped at two digits.
                long behind = (long) Math.floor((double) rows.get(i)[1] - winner);
                plan.offsets.put((int) rows.get(i)[0],
                        String.format(Locale.ROOT, "%02d:%02d:%02d",
                                behind / 3600, behind / 60 % 60, behind % 60));
            }
        }
        return plan;
    }

    static String key(String last, String first) {
        // Trimmed and lower-cased with "|" between, so "Smith ","Ann" and "smith","ann" match.
        return (last == null ? "" : last.trim().toLowerCase(Locale.ROOT)) + "|"
                + (first == null ? "" : first.trim().toLowerCase(Locale.ROOT));
    }

    static List<String> first(List<String> names, int n) {
        // With 25 names and n = 20, the result is the first 20 plus "and 5 more".
        List<String> head = new ArrayList<>(names.subList(0, Math.min(n, names.size())));
        if (names.size() > n) {
            head.add("and " + (names.size() - n) + " more");
        }
        return head;
    }
}
