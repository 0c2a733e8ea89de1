/*
 * Drives the division tabs, the search tab and the Search & Replace window of the shared main view
 * through its menus and controls. Runners are added with the runner helper, which lets the view
 * work out adjusted times, and each test uses its own event names so that runners from other tests
 * stay out of its divisions. Checks read the division tables and the all-runners model through
 * edt, and settle lets posted events finish before any reading. After each test, all division tabs
 * are removed.
 */
package torlalor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static torlalor.AppFixture.edt;
import static torlalor.AppFixture.view;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.RowSorter;
import javax.swing.SortOrder;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import torlalor.TorlaLorView.ColumnIndex;

/** Division tabs, the search tab and Search & Replace, driven through the main view. */
class DivisionsSearchTest {

    /**
     * Model column of the last name, which the helpers use to find and list runners.
     */
    private static final int LAST = ColumnIndex.LASTNAME.ordinal();

    /** Other tests share this program: leave no division tabs behind. */
    @AfterEach
    void removeDivisionTabs() throws Exception {
        AppFixture.removeDivisions();
    }

    @Test
    void createRaceGroupTakesSexAgeAndEventAndPlacesByAdjustedTime() throws Exception {
        TorlaLorView v = view();
        edt(() -> {
            // Best is slowest on the clock but fastest once its 3 minute start offset is taken off.
            runner(v, "GaBest", "F", "25", "GrpA5K", "00:22:00.000", "00:03:00");
            runner(v, "GaAnn", "F", "30", "GrpA5K", "00:20:00.000", "");
            // Edge, aged 39, shows that the upper age bound is inclusive; 20:30 less 30 s is
            // 20:00, which ties Ann.
            runner(v, "GaEdge", "F", "39", "GrpA5K", "00:20:30.000", "00:00:30");
            // Index of the next added row, taken before the DNF runner is added; that runner is
            // 20, the inclusive lower bound, and its adjusted time is then forced to 10:00 so that
            // only its DNF status keeps it from a place.
            int dnf = v.GetAllRunnersTableModel().getRowCount();
            runner(v, "GaDnf", "F", "20", "GrpA5K", "DNF", "");
            v.GetAllRunnersTableModel().setValueAt("00:10:00.000", dnf, ColumnIndex.ADJUSTED_RACE_TIME.ordinal());
            // Man, Old at 40, Young at 19 and Ten in another event each fail one of the group's
            // conditions.
            runner(v, "GaMan", "M", "30", "GrpA5K", "00:15:00.000", "");
            runner(v, "GaOld", "F", "40", "GrpA5K", "00:15:00.000", "");
            runner(v, "GaYoung", "F", "19", "GrpA5K", "00:15:00.000", "");
            runner(v, "GaTen", "F", "30", "GrpA10K", "00:15:00.000", "");
        });
        edt(() -> AppFixture.menuItem("raceViewMenuItem").doClick());
        Window w = AppFixture.waitWindow("Create Race Group", 5000);
        edt(() -> {
            // The name field is the only plain JTextField; the spinners' editors use subclasses,
            // which the exact class test skips.
            find(w, JTextField.class, f -> f.getClass() == JTextField.class).setText("Women 20-39");
            find(w, AbstractButton.class, b -> "Male".equals(b.getText())).setSelected(false);
            // The first spinner is taken as the minimum age and the second as the maximum.
            List<JSpinner> ages = AppFixture.all(w, JSpinner.class);
            ages.get(0).setValue(20);
            ages.get(1).setValue(39);
            find(w, JList.class, l -> true).setSelectedValue("GrpA5K", false);
            find(w, AbstractButton.class, b -> "Create".equals(b.getText())).doClick(0);
        });
        settle();
        UndoableTableModel m = edt(() -> {
            // The new division is the last panel in the filter map.
            filteredRunnerViewPanel p = v.GetFilterMap().lastElement();
            assertEquals("Women 20-39", v.GetTabTitle(v.GetMyTab(p)));
            return p.GetTableModel();
        });
        // Rows come in place order: Best at 19:00, then Ann and Edge tied at 20:00, then the DNF
        // runner.
        assertEquals(List.of("GaBest", "GaAnn", "GaEdge", "GaDnf"), column(m, LAST));
        List<String> places = column(m, ColumnIndex.PLACE.ordinal());
        // The tied times share place 2, and the DNF row has an empty place.
        assertEquals(List.of(1, 2, 2), List.of(Integer.parseInt(places.get(0)),
                Integer.parseInt(places.get(1)), Integer.parseInt(places.get(2))));
        assertEquals("", places.get(3));
    }

    @Test
    void runnerDeletedThroughTheViewLeavesItsDivision() throws Exception {
        TorlaLorView v = view();
        UndoableTableModel m = edt(() -> {
            runner(v, "GbGone", "M", "30", "GrpB", "", "");
            runner(v, "GbStays", "F", "30", "GrpB", "", "");
            // A division for both sexes, ages 0 to 120, on GrpB, so both runners join it.
            v.AddDivisionTab("GrpB all", true, true, 0, 120, new String[] {"GrpB"});
            return v.GetFilterMap().lastElement().GetTableModel();
        });
        assertEquals(List.of("GbGone", "GbStays"), column(m, LAST));
        edt(() -> {
            JTable t = v.GetAllRegistrationsTable();
            // The selection is made in view rows, converted from the runner's model row.
            int viewRow = t.convertRowIndexToView(rowOf(v, "GbGone"));
            t.setRowSelectionInterval(viewRow, viewRow);
            AppFixture.menuItem("deleteRunnerMenuItem").doClick();
        });
        assertEquals(-1, edt(() -> rowOf(v, "GbGone")));
        // The division's own model drops the runner too, not only the main table.
        assertEquals(List.of("GbStays"), column(m, LAST));
    }

    @Test
    void saveThenOpenKeepsDivisionTabsAndHiddenColumns() throws Exception {
        TorlaLorView v = view();
        edt(() -> {
            runner(v, "GcWoman", "F", "30", "GrpC", "00:30:00.000", "");
            runner(v, "GcMan", "M", "30", "GrpC", "00:29:00.000", "");
            // By the expected string below, the arguments are name, male, female, minimum age,
            // maximum age and events; Everyone has no event filter.
            v.AddDivisionTab("GrpC women", false, true, 10, 50, new String[] {"GrpC"});
            v.AddDivisionTab("Everyone", true, true, 0, 120, new String[0]);
            AppFixture.menuItem("editTableViewMenuItem").doClick();
        });
        Window tv = AppFixture.waitWindow("Edit Table View", 5000);
        edt(() -> {
            // Clicking Team in Edit Table View hides that column, which shows as a false entry in
            // the column filter array.
            find(tv, AbstractButton.class, b -> "Team".equals(b.getText())).doClick(0);
            find(tv, AbstractButton.class, b -> "Close".equals(b.getText())).doClick(0);
        });
        settle();
        assertFalse(edt(() -> v.GetColumnFilterArray()[ColumnIndex.TEAM.ordinal()]));
        List<String> before = edt(() -> divisions(v));
        // Search results are showing while the race is reopened.
        type(v, "GcWoman");
        File file = File.createTempFile("divisions", ".mad");
        file.deleteOnExit();
        edt(() -> v.DoSave(file));
        edt(() -> v.OpenRaceFile(file));
        settle();
        // The name, filters and members of every division match those from before the save; the
        // women-only GrpC tab keeps only GcWoman.
        assertEquals(before, edt(() -> divisions(v)));
        assertTrue(before.contains("GrpC women|GrpC|10|50|false|true|[GcWoman]"), before.toString());
        assertFalse(edt(() -> v.GetColumnFilterArray()[ColumnIndex.TEAM.ordinal()]));
        edt(() -> {
            // Turns Team back on so that later tests see every column.
            v.GetColumnFilterArray()[ColumnIndex.TEAM.ordinal()] = true;
            v.InitializeColumnView();
        });
    }

    @Test
    void searchTabEditAndSelectionReachTheRightRunner() throws Exception {
        TorlaLorView v = view();
        JTable runners = v.GetAllRegistrationsTable();
        edt(() -> {
            runner(v, "Qsearch", "F", "30", "GrpD", "", "");
            runner(v, "Qsearch", "M", "31", "GrpD", "", "");
            runner(v, "Zother", "M", "31", "GrpD", "", "");
            // Sorted so that view rows differ from model rows.
            runners.getRowSorter().setSortKeys(List.of(new RowSorter.SortKey(LAST, SortOrder.DESCENDING)));
        });
        // Lower-case text finds both Qsearch runners, so the search ignores case.
        type(v, "qsearch");
        JTable search = edt(() -> find(v.getFrame(), JTable.class, t -> "searchTable".equals(t.getName())));
        String second = edt(() -> {
            UndoableTableModel all = v.GetAllRunnersTableModel();
            assertEquals(2, search.getRowCount());
            // Selecting the second search row must select the same runner in the main table, the
            // one aged 31, even though the main table's view rows are sorted differently.
            search.setRowSelectionInterval(1, 1);
            int picked = runners.convertRowIndexToModel(runners.getSelectedRow());
            assertEquals("31", all.getValueAt(picked, ColumnIndex.AGE.ordinal()));
            // The edit goes through the search table's view column index; the UUID returned here
            // is compared below to confirm the edit reached that runner's model row.
            search.setValueAt("Robert", 1, search.convertColumnIndexToView(ColumnIndex.FIRSTNAME.ordinal()));
            return String.valueOf(all.getValueAt(picked, ColumnIndex.UUID.ordinal()));
        });
        edt(() -> {
            UndoableTableModel all = v.GetAllRunnersTableModel();
            int robert = -1;
            for (int r = 0; r < all.getRowCount(); r++) {
                if ("Robert".equals(all.getValueAt(r, ColumnIndex.FIRSTNAME.ordinal()))) robert = r;
            }
            assertEquals(second, all.getValueAt(robert, ColumnIndex.UUID.ordinal()));
            assertEquals("31", all.getValueAt(robert, ColumnIndex.AGE.ordinal()));
            // Clears the sort here, and the search next, so later tests start unsorted and
            // unfiltered.
            runners.getRowSorter().setSortKeys(null);
        });
        type(v, "");
    }

    @Test
    void searchAndReplaceChangesOnlyTheCellsAsked() throws Exception {
        TorlaLorView v = view();
        List<String> uuids = edt(() -> {
            runner(v, "Smith", "F", "30", "GrpE", "", "");
            runner(v, "smithers", "F", "30", "GrpE", "", "");
            runner(v, "SMITH", "F", "30", "GrpE", "", "");
            // An email that holds smith and a first name that holds -4 test the all-columns
            // passes.
            v.AddNewRunner("Mail", "Q-4Q", "GrpE", "smith@example.com", "", "F", "", "", "", "", "",
                    "", "", "", "", "", "", "");
            List<String> ids = new ArrayList<>();
            // UUIDs are recorded to show later that the replaces edit rows in place rather than
            // adding new ones.
            for (String last : new String[] {"Smith", "smithers", "SMITH", "Mail"}) {
                ids.add(String.valueOf(v.GetAllRunnersTableModel().getValueAt(rowOf(v, last), ColumnIndex.UUID.ordinal())));
            }
            AppFixture.menuItem("searchAndReplaceMenuItem").doClick();
            return ids;
        });
        Window w = AppFixture.waitWindow("Search & Replace", 5000);
        // Match case, part of a cell, last name only: Smith becomes Smyth, while smithers and
        // SMITH differ in case and stay.
        replace(w, "Smith", "Smyth", "Last Name", true, false);
        // Any case, whole cell, all columns: SMITH becomes Jones, while smithers and the email
        // only contain smith and stay.
        replace(w, "smith", "Jones", "All Columns", false, true);
        // Part of a cell in all columns: Q-4Q becomes Q+Q.
        replace(w, "-4", "+", "All Columns", false, false);
        edt(() -> {
            UndoableTableModel all = v.GetAllRunnersTableModel();
            // No last name still reads Smith after the three passes.
            assertEquals(-1, rowOf(v, "Smith"));
            int mail = rowOf(v, "Mail");
            assertTrue(rowOf(v, "Smyth") >= 0 && rowOf(v, "smithers") >= 0 && rowOf(v, "Jones") >= 0);
            assertEquals("smith@example.com", all.getValueAt(mail, ColumnIndex.EMAIL.ordinal()));
            assertEquals("Q+Q", all.getValueAt(mail, ColumnIndex.FIRSTNAME.ordinal()));
            for (String last : new String[] {"Smyth", "smithers", "Jones", "Mail"}) {
                assertTrue(uuids.contains(String.valueOf(all.getValueAt(rowOf(v, last), ColumnIndex.UUID.ordinal()))));
            }
            // Hides the window so the next test finds no leftover Search & Replace.
            w.setVisible(false);
        });
    }

    // ------------------------------------------------------------------ helpers

    private static void replace(Window w, String find, String with, String column, boolean matchCase,
            boolean whole) throws Exception {
        edt(() -> {
            // The first text field takes the search text and the second the replacement.
            List<JTextField> fields = AppFixture.all(w, JTextField.class);
            fields.get(0).setText(find);
            fields.get(1).setText(with);
            find(w, JComboBox.class, c -> true).setSelectedItem(column);
            find(w, AbstractButton.class, b -> "Match case".equals(b.getText())).setSelected(matchCase);
            find(w, AbstractButton.class, b -> "Whole cell only".equals(b.getText())).setSelected(whole);
            find(w, AbstractButton.class, b -> "Replace All".equals(b.getText())).doClick(0);
        });
    }

    /** Adds a runner through the view, sets its age, time and start offset, and lets the view
     *  work out its adjusted time. */
    private static String runner(TorlaLorView v, String last, String sex, String age, String event,
            String time, String offset) {
        // As Race Settings does on closing: the new event reaches the other windows too.
        if (v.GetRaceSettings().AddRaceType(event)) v.UpdateSettings();
        // Every other field is left empty; the start offset is the last argument.
        int r = v.AddNewRunner(last, "First", event, "", "", sex, "", "", "", "", "", "", "", "", "", "", "", offset);
        UndoableTableModel m = v.GetAllRunnersTableModel();
        // Age and race time are set on the model after the add, and ApplyPenalty then works out
        // the adjusted time.
        m.setValueAt(age, r, ColumnIndex.AGE.ordinal());
        m.setValueAt(time, r, ColumnIndex.RACE_TIME.ordinal());
        v.ApplyPenalty(r, true);
        return last;
    }

    private static int rowOf(TorlaLorView v, String last) {
        UndoableTableModel m = v.GetAllRunnersTableModel();
        for (int r = 0; r < m.getRowCount(); r++) {
            // The first row with that last name wins, and -1 means none was found.
            if (last.equals(m.getValueAt(r, LAST))) return r;
        }
        return -1;
    }

    /** Each division as name|events|min|max|male|female|[last names of its runners]. */
    private static List<String> divisions(TorlaLorView v) {
        List<String> out = new ArrayList<>();
        // One entry per division panel in filter map order, so two lists are equal only when
        // order, filters and members all match.
        for (filteredRunnerViewPanel p : v.GetFilterMap()) {
            out.add(p.GetFilterName() + "|" + p.GetEventFilterString() + "|" + p.GetMinAge() + "|"
                    + p.GetMaxAge() + "|" + p.isMale() + "|" + p.isFemale() + "|" + column(p.GetTableModel(), LAST));
        }
        return out;
    }

    private static List<String> column(UndoableTableModel m, int c) {
        List<String> out = new ArrayList<>();
        // String.valueOf turns a null cell into the text null instead of failing.
        for (int r = 0; r < m.getRowCount(); r++) out.add(String.valueOf(m.getValueAt(r, c)));
        return out;
    }

    /** Types into the search box as a user does: the text, then the key release. */
    private static void type(TorlaLorView v, String text) throws Exception {
        edt(() -> {
            JTextField box = find(v.getFrame(), JTextField.class, f -> "searchBoxTextField".equals(f.getName()));
            box.setText(text);
            // The release event carries an undefined key code and character, so no real key is
            // implied.
            box.dispatchEvent(new KeyEvent(box, KeyEvent.KEY_RELEASED, System.currentTimeMillis(), 0,
                    KeyEvent.VK_UNDEFINED, KeyEvent.CHAR_UNDEFINED));
        });
    }

    /** Lets posted component events (a window hiding) run. */
    private static void settle() throws Exception {
        // Three empty edt calls, so that events posted by the previous step, and the events they
        // post in turn, get to run.
        for (int i = 0; i < 3; i++) edt(() -> { });
    }

    private static <T extends Component> T find(Container root, Class<T> type, Predicate<T> test) {
        for (T c : AppFixture.all(root, type)) {
            if (test.test(c)) return c;
        }
        // Fails the test at once when nothing matches, so a missing control shows as a clear error
        // rather than a later null.
        throw new AssertionError("no " + type.getSimpleName() + " found");
    }
}
