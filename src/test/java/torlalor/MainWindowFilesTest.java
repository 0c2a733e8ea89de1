/*
 * Drives the shared running view the way a user does, through menus, dialogs and file choosers, to
 * check adding and editing runners, saving and reopening races, the unsaved-changes prompts and
 * CSV import. Each test starts its own race with newRace, which walks File → New through the sport
 * picker and the wizard and then asserts the runners table is empty, so no test depends on
 * another's rows. Components are found by their names. Table cells are read from the model by
 * ColumnIndex ordinal, or from the displayed table by header name where hidden columns change
 * positions. The sport and column filter, which other test classes rely on, are captured before
 * all tests and put back after them.
 */
package torlalor;

import static org.junit.jupiter.api.Assertions.*;
import static torlalor.AppFixture.*;

import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.table.TableModel;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import torlalor.TorlaLorView.ColumnIndex;

/** File menu, race settings, runner window and CSV import, driven through the running view. */
class MainWindowFilesTest {
    /**
     * Set once in start and shared by every test; AppFixture.view() hands back the running view
     * that the other test classes also use.
     */
    private static TorlaLorView view;

    /**
     * Sport and column filter as found before any test runs, so restore can put them back.
     */
    private static Sport sportBefore;
    private static boolean[] shownColumns;

    @BeforeAll
    static void start() throws Exception {
        view = AppFixture.view();
        sportBefore = Sport.current();
        // Cloned because the tests write into view.myTableColumnFilter in place; keeping the
        // reference would only keep the edited array.
        shownColumns = view.myTableColumnFilter.clone();
    }

    /** Other test classes share the running view: leave its sport and columns as found. */
    @AfterAll
    static void restore() throws Exception {
        edt(() -> {
            view.SetSport(sportBefore);
            // Copied back into the view's own array rather than replacing it. InitializeColumnView
            // then rebuilds the displayed columns from it; without that call the table would keep
            // showing the columns the last test chose.
            System.arraycopy(shownColumns, 0, view.myTableColumnFilter, 0, shownColumns.length);
            view.InitializeColumnView();
        });
    }

    @Test
    void addedAndEditedRunnerShowsInRunnersTable() throws Exception {
        // Left over from the last race, race ages (race year minus birth year) would give 25 below.
        edt(() -> torlalor.multisport.RaceFormat.setRaceAge(true));
        // No teams and two race types, so the EVENT combo in the registration dialog offers 5K and
        // 10K.
        newRace("Add Test", "1/31/2025", "", "5K\n10K");
        press("addRunnerButton");
        // waitFor blocks until a window with this title is showing; the dialog is found by its
        // title and its fields by component name.
        Window reg = waitFor(w -> "Register Runner".equals(title(w)));
        edt(() -> {
            text(reg, "LASTNAME").setText("Quill");
            text(reg, "FIRSTNAME").setText("Ada");
            text(reg, "BIB_NUMBER").setText("7");
            ((JComboBox<?>) find(reg, "EVENT")).setSelectedItem("10K");
            // Birthday one day after the race day's month ends: still 24 on 1/31/2025.
            ((JSpinner) find(reg, "BIRTHDAY")).setValue(new SimpleDateFormat("M/d/yyyy").parse("2/1/2000"));
            AppFixture.click(reg, "Register");
        });
        // Fetched once and then polled: Register completes apart from this thread, so until waits
        // for the row instead of reading it straight away.
        TableModel m = view.GetAllRunnersTableModel();
        until(() -> m.getRowCount() == 1);
        // The age cell reads 24, not the 25 a race-year age would give, because setRaceAge(true)
        // was applied above; the birthday keeps its M/d/yyyy text.
        assertEquals(List.of("Quill", "Ada", "7", "10K", "24", "2/1/2000"), cells(m, 0, ColumnIndex.LASTNAME,
                ColumnIndex.FIRSTNAME, ColumnIndex.BIB_NUMBER, ColumnIndex.EVENT, ColumnIndex.AGE, ColumnIndex.BIRTHDAY));
        // Read from the displayed JTable by header name, which shows the row reached the view and
        // not only the model.
        assertEquals("Quill", edt(() -> shown(view.GetAllRegistrationsTable(), 0, "Last Name")));

        // Edit acts on the selected registration row, so row 0 is selected before the button is
        // pressed.
        edt(() -> view.GetAllRegistrationsTable().setRowSelectionInterval(0, 0));
        press("editButton");
        Window edit = waitFor(w -> "Edit Runner".equals(title(w)));
        edt(() -> {
            assertEquals("Quill", text(edit, "LASTNAME").getText());
            // Read from the combo's editor item, the text the dialog shows, to prove the dialog
            // opened with the runner's saved event.
            assertEquals("10K", ((JComboBox<?>) find(edit, "EVENT")).getEditor().getItem());
            text(edit, "FIRSTNAME").setText("Ada Mae");
            text(edit, "BIB_NUMBER").setText("8");
            AppFixture.click(edit, "Save");
        });
        // The bib turning to 8 shows Save has gone through; the row count staying at 1 then shows
        // the edit replaced the row rather than adding one.
        until(() -> "8".equals(m.getValueAt(0, ColumnIndex.BIB_NUMBER.ordinal())));
        assertEquals(1, m.getRowCount());
        assertEquals(List.of("Quill", "Ada Mae", "10K", "2/1/2000"),
                cells(m, 0, ColumnIndex.LASTNAME, ColumnIndex.FIRSTNAME, ColumnIndex.EVENT, ColumnIndex.BIRTHDAY));
        assertEquals("Ada Mae", edt(() -> shown(view.GetAllRegistrationsTable(), 0, "First Name")));
    }

    @Test
    void saveThenOpenKeepsRunnersSettingsAndHiddenColumns(@TempDir Path dir) throws Exception {
        // Two teams at creation; Green is added later through Race Settings, so the saved file
        // must carry the edited team list.
        newRace("Lake Loop", "6/21/2025", "Blue\nRed", "5K\n10K");
        RaceSettings s = view.GetRaceSettings();
        // jMenuItem1 is the component name of the item that opens Race Settings; the window itself
        // is matched by its title.
        press("jMenuItem1");
        Window win = waitFor(w -> "Race Settings".equals(title(w)));
        edt(() -> {
            text(win, "hostedByField").setText("Lake Club");
            text(win, "teams").setText("Blue\nRed\nGreen");
            AppFixture.click(win, "OK");
        });
        // Waits both for the new host name and for the window to close, so the next edits are not
        // made while the dialog is still open.
        until(() -> "Lake Club".equals(s.GetHostedBy()) && !win.isShowing());
        edt(() -> {
            // These values differ from what is set before reopening (significant 1, every column
            // shown), so the assertions after Open can only pass if the file restored them.
            RaceSettings.setSignificant(3);
            s.SetMaxCounters(5);
            // The runner is on team Green, which exists only after the settings edit above.
            view.AddNewRunner("Hart", "Kim", "10K", "", "3/4/1990", "F", "12", "M", "yes", "no",
                    "", "", "", "", "", "", "Green", "");
            // Team hidden and E-mail shown, so the reopened file must bring back this exact filter
            // as well.
            view.myTableColumnFilter[ColumnIndex.TEAM.ordinal()] = false;
            view.myTableColumnFilter[ColumnIndex.EMAIL.ordinal()] = true;
            view.InitializeColumnView();
        });
        File mad = dir.resolve("lake.mad").toFile();
        press("saveAsMenuItem");
        // Chosen without an extension; the wait below on lake.mad shows that Save As adds .mad.
        chooseFile(dir.resolve("lake").toFile());
        until(mad::isFile);

        edt(() -> {
            // Reset after saving, so that only the reopened file can bring back 3 and the hidden
            // Team column.
            RaceSettings.setSignificant(1);
            Arrays.fill(view.myTableColumnFilter, true);
        });
        press("loadMenuItem");
        chooseFile(mad);
        // Waits for both the row and the race name, since the runners table alone could match
        // before the settings are read.
        until(() -> view.GetAllRunnersTableModel().getRowCount() == 1 && "Lake Loop".equals(s.GetRaceName()));
        edt(() -> {
            assertEquals(List.of("Lake Loop", "6/21/2025", "Lake Club"), List.of(s.GetRaceName(), s.GetRaceDate(), s.GetHostedBy()));
            assertEquals(List.of("Blue", "Red", "Green"), List.of(s.GetTeamNames()));
            assertEquals(List.of("5K", "10K"), List.of(s.GetRaceTypes()));
            assertEquals(3, RaceSettings.getSignificant());
            assertEquals(5, s.GetMaxCounters());
            // Sex F is shown as Female, and age 35 follows from the 3/4/1990 birthday and the
            // 6/21/2025 race date: 2025 minus 1990 is 35, and the birthday has passed by June.
            assertEquals(List.of("Hart", "Kim", "Female", "10K", "12", "Green", "35"),
                    cells(view.GetAllRunnersTableModel(), 0, ColumnIndex.LASTNAME, ColumnIndex.FIRSTNAME, ColumnIndex.SEX,
                            ColumnIndex.EVENT, ColumnIndex.BIB_NUMBER, ColumnIndex.TEAM, ColumnIndex.AGE));
            assertFalse(view.myTableColumnFilter[ColumnIndex.TEAM.ordinal()]);
            assertTrue(view.myTableColumnFilter[ColumnIndex.EMAIL.ordinal()]);
            // -1 from column means no displayed header is named Team, so the column left the
            // JTable and not just the filter array.
            assertEquals(-1, column(view.GetAllRegistrationsTable(), "Team"));
            assertTrue(column(view.GetAllRegistrationsTable(), "E-Mail") >= 0);
        });

        // An old .cow race opens, and Save writes a .mad beside it, leaving the .cow as it was.
        File cow = dir.resolve("old.cow").toFile();
        // The .cow is a byte copy of the .mad, so after Save the two can be compared byte for byte
        // to show the .cow was not rewritten.
        Files.copy(mad.toPath(), cow.toPath());
        press("loadMenuItem");
        chooseFile(cow);
        until(() -> view.GetAllRunnersTableModel().getRowCount() == 1);
        press("saveMenuItem");
        // Save on a race opened from old.cow writes old.mad in the same folder.
        until(() -> dir.resolve("old.mad").toFile().isFile());
        assertArrayEquals(Files.readAllBytes(mad.toPath()), Files.readAllBytes(cow.toPath()));
    }

    @Test
    void openAndSaveTellBeforeUnsavedEditsAreLost(@TempDir Path dir) throws Exception {
        newRace("Open Test", "6/21/2025", "", "5K");
        File other = dir.resolve("other.mad").toFile();
        edt(() -> {
            // Saved and then changed: the new runner leaves unsaved edits, which makes Open show
            // the warning.
            view.DoSave(other);
            view.AddNewRunner("Kept", "Kay", "5K", "", "3/4/1990", "F", "21", "M", "yes", "yes",
                    "", "", "", "", "", "", "", "");
        });
        press("loadMenuItem");
        chooseFile(other);
        Window warn = waitFor(w -> "Warning!!!".equals(title(w)));
        edt(() -> AppFixture.click(warn, "Cancel"));
        until(() -> !warn.isShowing());
        // Cancel on the warning keeps the current race, so its one runner is still there.
        assertEquals(1, (int) edt(() -> view.GetAllRunnersTableModel().getRowCount()));
        // A save that cannot write the file says so.
        File plain = dir.resolve("plain.txt").toFile();
        // A regular file used as the parent folder makes race.mad beneath it impossible to write.
        assertTrue(plain.createNewFile());
        // Posted with invokeLater rather than edt because the error is a modal dialog: a call that
        // waits would not return until the dialog closed, and the test has to find and dispose it.
        javax.swing.SwingUtilities.invokeLater(() -> view.DoSave(new File(plain, "race.mad")));
        Window error = waitFor(w -> "Save".equals(title(w)));
        edt(error::dispose);
    }

    @Test
    void importCsvPutsEachColumnWhereChosen(@TempDir Path dir) throws Exception {
        newRace("Import Test", "6/21/2025", "", "5K");
        // Six columns, one holding a quoted value with a comma inside, so the import must keep
        // "Roe, Jr" as one field.
        File csv = dir.resolve("entries.csv").toFile();
        Files.writeString(csv.toPath(), "Surname,Given,Gender,Race,Team,Notes\n"
                + "Doe,Jane,F,10K,Blue,skip me\n\"Roe, Jr\",Rick,M,5K,,skip me\n");
        // Team is left as the dialog offers it (the column of the same name).
        Map<String, String> choice = Map.of("Surname", "Last Name", "Given", "First Name", "Gender", "Sex",
                "Race", "Event", "Notes", "(Do not import)");
        press("importMenuItem");
        chooseFile(csv);
        Set<Window> done = new HashSet<>();
        // One ImportSelectDialog opens per CSV column, six here, each after the previous one is
        // answered; done keeps dialogs already answered from being matched again.
        for (int i = 0; i < 6; i++) {
            ImportSelectDialog d = (ImportSelectDialog) waitFor(w -> w instanceof ImportSelectDialog && !done.contains(w));
            done.add(d);
            edt(() -> {
                // The header is the text between the first pair of double quotes in the dialog's
                // first label, for example Surname.
                String header = all(d, JLabel.class).get(0).getText().split("\"")[1];
                // Only headers in choice are changed, so Team keeps the column the dialog offers
                // and Notes goes to (Do not import).
                if (choice.containsKey(header)) ((JComboBox<?>) find(d, "columnChoice")).setSelectedItem(choice.get(header));
                AppFixture.click(d, "OK");
            });
        }
        TableModel m = view.GetAllRunnersTableModel();
        // Both rows must arrive; F and M then read back as Female and Male, and Rick's empty Team
        // cell stays empty.
        until(() -> m.getRowCount() == 2);
        edt(() -> {
            ColumnIndex[] cols = {ColumnIndex.LASTNAME, ColumnIndex.FIRSTNAME, ColumnIndex.SEX, ColumnIndex.EVENT, ColumnIndex.TEAM};
            assertEquals(List.of("Doe", "Jane", "Female", "10K", "Blue"), cells(m, 0, cols));
            assertEquals(List.of("Roe, Jr", "Rick", "Male", "5K", ""), cells(m, 1, cols));
            // No cell in the first row holds the Notes value, so the skipped column was written
            // nowhere.
            for (int c = 0; c < m.getColumnCount(); c++) {
                assertNotEquals("skip me", String.valueOf(m.getValueAt(0, c)));
            }
            // Importing a 10K runner adds 10K after 5K to the race types, and only Blue joins the
            // team list because Rick's team is empty.
            assertEquals(List.of("5K", "10K"), List.of(view.GetRaceSettings().GetRaceTypes()));
            assertEquals(List.of("Blue"), List.of(view.GetRaceSettings().GetTeamNames()));
        });
    }

    /** File → New through the sport picker (Running) and the wizard. */
    private static void newRace(String name, String date, String teams, String types) throws Exception {
        press("newMenuItem");
        // The unsaved-changes warning shows only when the current race has edits, so either window
        // may come first.
        Window w = waitFor(x -> "Warning!!!".equals(title(x)) || "New Race: Sport".equals(title(x)));
        if ("Warning!!!".equals(title(w))) {
            // Continue discards those edits, after which the sport picker opens.
            AppFixture.click(w, "Continue (Lose Unsaved Changes)");
            w = waitFor(x -> "New Race: Sport".equals(title(x)));
        }
        Window sport = w;
        // Running is picked so that the wizard and the runner columns are the ones these tests
        // expect.
        edt(() -> {
            ((AbstractButton) find(sport, "sportPick_RUNNING")).setSelected(true);
            AppFixture.click(sport, "OK");
        });
        Window wiz = waitFor(x -> "New Race Wizard".equals(title(x)));
        edt(() -> {
            text(wiz, "raceNameTextField").setText(name);
            text(wiz, "dateText").setText(date);
            text(wiz, "settingsBox").setText(teams);
            text(wiz, "racetypes-list").setText(types);
            AppFixture.click(wiz, "Finish");
        });
        // The race name matching shows Finish has applied the wizard's settings.
        until(() -> name.equals(view.GetRaceSettings().GetRaceName()));
        assertEquals(0, (int) edt(() -> view.GetAllRunnersTableModel().getRowCount()));
    }

    private static JTextComponent text(Container c, String name) {
        // The cast fits both single-line fields and multi-line ones such as settingsBox and
        // racetypes-list.
        return (JTextComponent) find(c, name);
    }

    private static List<String> cells(TableModel m, int row, ColumnIndex... cols) {
        // String.valueOf turns empty cells into "null", so values compare as plain strings in the
        // column order given.
        return Arrays.stream(cols).map(c -> String.valueOf(m.getValueAt(row, c.ordinal()))).toList();
    }

    private static int column(JTable t, String name) {
        // Searches the displayed headers, so the index reflects hidden and moved columns; returns
        // -1 when no header matches.
        for (int i = 0; i < t.getColumnCount(); i++) {
            if (name.equals(t.getColumnName(i))) return i;
        }
        return -1;
    }

    private static Object shown(JTable t, int row, String columnName) {
        // Reads a displayed cell by header name instead of by model index.
        return t.getValueAt(row, column(t, columnName));
    }
}
