/*
 * Drives the race clock window and the Edit, File and Race Format menus of one shared main view,
 * pressing buttons and menu items as a user would and then polling for the results. Every read or
 * change of Swing state goes through edt. Dialogs that a click will open are answered by handlers
 * armed with onNextDialog before that click, because a click that opens a modal dialog does not
 * return until the dialog closes. Tests clear or restore the runner table and the windows they
 * touch, since the view is shared with other test classes.
 */
package torlalor;

import static org.junit.jupiter.api.Assertions.*;
import static torlalor.AppFixture.*;

import java.awt.Window;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.nio.file.Path;
import javax.swing.AbstractButton;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JTextField;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import torlalor.TorlaLorView.ColumnIndex;

/** The race clock's buttons and View Results, Edit → Undo and Redo, File → Recent and Export CSV, and Race Format's age groups. */
class ClockAndMenusTest {
    /**
     * One view for every test here, taken from AppFixture, so its state carries over from test to
     * test.
     */
    private static TorlaLorView view;

    @BeforeAll
    static void start() throws Exception {
        view = AppFixture.view();
    }

    @Test
    void clockPlaysPausesResetsInsertsClearsAndStops() throws Exception {
        RaceClock clock = view.raceClock;
        edt(() -> {
            // Empties the time table first so that the single Insert Time below leaves exactly one
            // row.
            clock.GetTimeTable().RemoveAll();
            clock.setVisible(true);
            clockButton("playButton").doClick();
        });
        // Waits until the display has moved off zero, which shows the clock is running.
        until(() -> !clock.GetCurrentClockTime().startsWith("00:00:00.0"));
        edt(() -> clockButton("pauseButton").doClick());
        String paused = edt(clock::GetCurrentClockTime);
        // After Pause, the time must stay the same across 150 ms of waiting.
        Thread.sleep(150);
        assertEquals(paused, edt(clock::GetCurrentClockTime));
        // Reset Time sets the clock.
        edt(() -> clockButton("resetTimeButton").doClick());
        Window reset = waitFor(w -> "Reset Race Time".equals(title(w)));
        edt(() -> {
            // The reset window's first text field takes the new time in the displayed hh:mm:ss.mmm
            // form.
            all(reset, JTextField.class).get(0).setText("01:02:03.000");
            click(reset, "Set Time");
        });
        assertEquals("01:02:03.000", edt(clock::GetCurrentClockTime));
        edt(() -> clockButton("insertTimeButton").doClick());
        until(() -> clock.GetTimeTable().getRowCount() == 1);
        // Clear asks for confirmation, so the Yes handler is armed before the click, and the row
        // count is 0 once the click returns.
        onNextDialog(d -> click(d, "Yes"));
        edt(() -> clockButton("clearButton").doClick());
        assertEquals(0, (int) edt(() -> clock.GetTimeTable().getRowCount()));
        edt(() -> clockButton("playButton").doClick());
        // Stop is pressed while the clock runs, and choosing to end the race puts the clock back
        // at zero.
        onNextDialog(d -> click(d, "Stop Clock (End Race)"));
        edt(() -> clockButton("stopButton").doClick());
        assertEquals("00:00:00.000", edt(clock::GetCurrentClockTime));
        edt(() -> clockButton("viewAllResults").doClick());
        Window results = waitFor(w -> w instanceof ResultsViewGUI);
        edt(results::dispose);
        edt(() -> clockButton("standaloneClockButton").doClick());
        // Checked through the inner _clock window, which the standalone button shows.
        assertTrue(edt(() -> clock._clock.isShowing()));
        // Both windows are hidden so that later tests start without them on screen.
        edt(() -> {
            clock._clock.setVisible(false);
            clock.setVisible(false);
        });
    }

    @Test
    void undoAndRedoFromTheEditMenu() throws Exception {
        // Adds a runner with first name Una and keeps its model row for the edit and the checks
        // below.
        int row = edt(() -> view.AddNewRunner("Undo", "Una", "5K", "", "1/2/1990", "F", "301", "M", "yes", "yes",
                "", "", "", "", "", "", "", ""));
        int first = ColumnIndex.FIRSTNAME.ordinal();
        // The edit goes through the model, and the Undo and Redo menu items must take it back and
        // reapply it; each result is polled for.
        edt(() -> view.GetAllRunnersTableModel().setValueAt("Edited", row, first));
        press("undoMenuItem");
        until(() -> "Una".equals(view.GetAllRunnersTableModel().getValueAt(row, first)));
        press("redoMenuItem");
        until(() -> "Edited".equals(view.GetAllRunnersTableModel().getValueAt(row, first)));
    }

    @Test
    void recentOpensASavedRaceAndExportCsvWritesEveryRunner(@TempDir Path dir) throws Exception {
        File race = dir.resolve("recent.mad").toFile();
        edt(() -> {
            // Saves one file with a single runner and a second, empty one, so the table is empty
            // and both files are in File → Recent when the recent.mad entry is clicked; a row
            // count of 1 then shows that file was reopened.
            view.GetAllRunnersTableModel().setRowCount(0);
            view.AddNewRunner("Recent", "Ray", "5K", "", "1/2/1990", "M", "302", "M", "yes", "yes",
                    "", "", "", "", "", "", "", "");
            view.DoSave(race);
            view.GetAllRunnersTableModel().setRowCount(0);
            view.DoSave(dir.resolve("empty.mad").toFile());
        });
        edt(() -> {
            // The entry is found by its text, since the Recent menu holds both saves.
            for (var c : ((JMenu) menuItem("recentMenu")).getMenuComponents())
                if (((JMenuItem) c).getText().contains("recent.mad")) ((JMenuItem) c).doClick(0);
        });
        until(() -> view.GetAllRunnersTableModel().getRowCount() == 1);
        File csv = dir.resolve("runners.csv").toFile();
        press("exportMenuItem");
        chooseFile(csv);
        // Export writes only after the file chooser is answered, so the test waits for content
        // before reading.
        until(() -> csv.length() > 0);
        try (BufferedReader in = new BufferedReader(new FileReader(csv))) {
            // Expects a header record as wide as the view's columns, then one runner with last
            // name Recent, then end of file.
            assertEquals(view.columnNames.length, CsvUtil.readRecord(in).length);
            assertEquals("Recent", CsvUtil.readRecord(in)[ColumnIndex.LASTNAME.ordinal()]);
            assertNull(CsvUtil.readRecord(in));
        }
    }

    @Test
    void raceFormatAddsAgeGroupTabs() throws Exception {
        edt(() -> {
            view.GetAllRunnersTableModel().setRowCount(0);
            view.GetRaceSettings().AddRaceType("AG10K");
            view.UpdateSettings();
            // Birth years 1950 and 1990 put the two runners into different age groups, so turning
            // on age group tabs must yield two AG10K Men tabs.
            view.AddNewRunner("Young", "Al", "AG10K", "", "1/2/1990", "M", "311", "M", "yes", "yes",
                    "", "", "", "", "", "", "", "");
            view.AddNewRunner("Old", "Bo", "AG10K", "", "1/2/1950", "M", "312", "M", "yes", "yes",
                    "", "", "", "", "", "", "", "");
        });
        // Inside Race Format, a handler for the follow-up message is armed before the age group
        // checkbox is clicked, that message is closed with OK, and Cancel then closes Race Format.
        onNextDialog(format -> {
            onNextDialog(told -> click(told, "OK"));
            ((AbstractButton) find(format, "ageGroupTabs")).doClick(0);
            click(format, "Cancel");
        });
        // Posted with invokeLater so that the modal Race Format dialog does not hold up this
        // thread while the handlers run.
        javax.swing.SwingUtilities.invokeLater(menuItem("raceFormatMenuItem")::doClick);
        try {
            until(() -> view.DivisionTabNames().stream().filter(n -> n.startsWith("AG10K Men")).count() == 2);
        } finally {
            // Removes the created tabs even when the wait fails, because other tests share the
            // view.
            removeDivisions();
        }
    }

    /**
     * Looks up a clock button by its component name in the clock window.
     */
    private static AbstractButton clockButton(String name) {
        return (AbstractButton) find(view.raceClock.getContentPane(), name);
    }
}
