/*
 * Shows one division of the race as a read-only table. The constructor copies the all-runners
 * model's column names once. Each RefreshTableView copies every row whose sex, age and event pass
 * Matches, and RefreshFinishOrder sorts those rows by adjusted time and fills in the place column.
 * The panel calls back to the main view for renaming, the results window and removal, and marks
 * the race unsaved when its settings change.
 */
package torlalor;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;

import torlalor.TorlaLorView.ColumnIndex;
import torlalor.multisport.RaceFormat;

/**
 * One division ("race group") tab: the runners of the chosen sexes, age range and events, with
 * their place in the division by adjusted time. The rows are copies; RefreshTableView rebuilds them
 * from the all-runners model.
 */
public class filteredRunnerViewPanel extends JPanel {
    private final TorlaLorView _MainPtr;
    private String filterName;
    private final boolean male;
    private final boolean female;
    private final int minAge;
    private final int maxAge;
    /**
     * Event names to match; when every entry is empty or blank there is no event filter.
     */
    private final String[] events;
    private boolean removeSelf;
    /**
     * Cells are never editable here because every refresh rebuilds the rows from the all-runners
     * model, which would discard edits.
     */
    private final UndoableTableModel model = new UndoableTableModel() {
        @Override
        public boolean isCellEditable(int row, int column) { return false; }
    };

    public filteredRunnerViewPanel(String name, boolean male, boolean female, int minAge, int maxAge,
            String[] events, TorlaLorView main_Ptr) {
        this._MainPtr = main_Ptr;
        this.filterName = name;
        this.male = male;
        this.female = female;
        this.minAge = minAge;
        this.maxAge = maxAge;
        this.events = events;
        UndoableTableModel all = main_Ptr.GetAllRunnersTableModel();
        // Column names only, copied once; row data is copied in RefreshTableView.
        for (int i = 0; i < all.getColumnCount(); i++) model.addColumn(all.getColumnName(i));

        final JTextField nameField = new JTextField(name, 16);
        JButton renameButton = new JButton("Rename");
        renameButton.addActionListener(e -> {
            // A blank name is ignored, so the tab never gets an empty title.
            if (!nameField.getText().trim().isEmpty()) {
                filterName = nameField.getText().trim();
                _MainPtr.UpdateTabTitle(filterName, this);
                _MainPtr.MarkUnsaved();
            }
        });
        JButton resultsButton = new JButton("Results");
        resultsButton.addActionListener(e -> {
            ResultsViewGUI results = new ResultsViewGUI(_MainPtr);
            results.SetTabToRenderResults(_MainPtr.GetMyTab(this));
            results.setVisible(true);
        });
        JButton removeButton = new JButton("Remove Group");
        removeButton.addActionListener(e -> {
            // The view drops the tab when it sees this panel hidden with doRemoveSelf() true.
            removeSelf = true;
            _MainPtr.MarkUnsaved();
            setVisible(false);
        });
        // Label text only; the filter itself is applied in Matches.
        String sexes = male && female ? "Male, Female" : male ? "Male" : female ? "Female" : "No sex chosen";
        // The stored events are joined with the "<_>" separator, which is turned into commas just
        // for this label.
        String eventText = GetEventFilterString().replace("<_>", ", ");
        JPanel top = new JPanel(new FlowLayout(FlowLayout.LEFT));
        top.add(new JLabel(sexes + "  |  Ages " + minAge + "-" + maxAge + "  |  Events: "
                + (HasEventFilter() ? eventText : "All") + "    "));
        top.add(nameField);
        top.add(renameButton);
        top.add(resultsButton);
        top.add(removeButton);
        // Shares the view's column model, so Edit Table View hides the same columns here.
        JTable table = new JTable(model, main_Ptr.GetTableColumnModel());
        setLayout(new BorderLayout());
        add(top, BorderLayout.NORTH);
        add(new JScrollPane(table), BorderLayout.CENTER);
        RefreshTableView();
    }

    /** True after Remove Group was pressed: the view then removes this tab when it hides. */
    public boolean doRemoveSelf() { return removeSelf; }

    /** Refills the rows from the all-runners model and places them. */
    public void RefreshTableView() {
        UndoableTableModel all = _MainPtr.GetAllRunnersTableModel();
        // Rows are cleared first, so each refresh shows the all-runners model as it is now.
        model.setRowCount(0);
        for (int r = 0; r < all.getRowCount(); r++) {
            if (Matches(all, r)) model.addRow(all.getRow(r));
        }
        RefreshFinishOrder();
    }

    private boolean Matches(UndoableTableModel all, int r) {
        // Same rule as AddNewRunner: any F in the sex is female, anything else is male.
        String sex = String.valueOf(all.getValueAt(r, ColumnIndex.SEX.ordinal()));
        // The ternary binds last: a sex containing F or f is tested against female and anything
        // else against male, so a blank or missing sex counts as male.
        if (sex.contains("F") || sex.contains("f") ? !female : !male) return false;
        int age = 0;   // no age counts as 0
        try {
            age = Integer.parseInt(String.valueOf(all.getValueAt(r, ColumnIndex.AGE.ordinal())).trim());
        } catch (NumberFormatException ignored) {
        }
        // Bounds are inclusive, e.g. 20-29 takes 20 and 29; a runner with no or non-numeric age is
        // 0, so only a division starting at 0 takes them.
        if (age < minAge || age > maxAge) return false;
        if (!HasEventFilter()) return true;
        String event = String.valueOf(all.getValueAt(r, ColumnIndex.EVENT.ordinal())).trim();
        for (String e : events) {
            // Event names match after trimming and ignoring case.
            if (e.trim().equalsIgnoreCase(event)) return true;
        }
        return false;
    }

    /** No event, or only blank ones (as a saved "all events" division loads), means every event. */
    private boolean HasEventFilter() {
        for (String e : events) {
            if (!e.trim().isEmpty()) return true;
        }
        return false;
    }

    /**
     * Orders the rows by adjusted time and writes each finisher's division place; equal times
     * share a place. Runners without a finish keep their order after the finishers, unplaced.
     */
    public void RefreshFinishOrder() {
        List<Object[]> rows = new ArrayList<>();
        for (int r = 0; r < model.getRowCount(); r++) rows.add(model.getRow(r));
        // List.sort is stable, so runners with equal times, and the non-finishers sorted last as
        // null, keep their current order.
        rows.sort(Comparator.comparing(filteredRunnerViewPanel::FinishSeconds,
                Comparator.nullsLast(Comparator.naturalOrder())));
        model.setRowCount(0);
        Double previous = null;
        int place = 0;
        for (int i = 0; i < rows.size(); i++) {
            Object[] row = rows.get(i);
            Double seconds = FinishSeconds(row);
            // Equal times share a place and the next new time takes its 1-based position: times
            // 100, 100, 120 give places 1, 1, 3.
            if (seconds != null && !seconds.equals(previous)) place = i + 1;
            // Non-finishers get an empty place; GetPlaceString turns the number into the view's
            // place text.
            row[ColumnIndex.PLACE.ordinal()] = seconds == null ? "" : _MainPtr.GetPlaceString(place);
            previous = seconds;
            model.addRow(row);
        }
    }

    private static Double FinishSeconds(Object[] row) {
        Object adjusted = row[ColumnIndex.ADJUSTED_RACE_TIME.ordinal()];
        // A row without a finished race time or adjusted time has no seconds and sorts last.
        if (FinishStatus.notFinished(row[ColumnIndex.RACE_TIME.ordinal()]) || FinishStatus.notFinished(adjusted)) {
            return null;
        }
        return RaceFormat.seconds(adjusted);
    }

    public String GetFilterName() { return filterName; }
    /**
     * Joined with "<_>", the separator the constructor's label turns into commas.
     */
    public String GetEventFilterString() { return String.join("<_>", events); }
    public int GetMinAge() { return minAge; }
    public int GetMaxAge() { return maxAge; }
    public boolean isMale() { return male; }
    public boolean isFemale() { return female; }
    public UndoableTableModel GetTableModel() { return model; }
}
