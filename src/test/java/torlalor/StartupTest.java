/*
 * Checks the running program's frame, help windows, results socket, a second launch and the exit
 * and save prompts, all against the one shared view. The socket tests talk to the results server
 * on local port 19999 a line at a time, then check the time table and the runners model.
 * onNextDialog answers a modal dialog before it opens, so a menu click that opens one can run
 * inside edt without stalling.
 */
package torlalor;

import static org.junit.jupiter.api.Assertions.*;
import static torlalor.AppFixture.*;

import java.awt.Component;
import java.awt.Window;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.nio.file.Path;
import javax.swing.AbstractButton;
import javax.swing.JEditorPane;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import torlalor.TorlaLorView.ColumnIndex;

/** The start, the help windows, the results socket, a second start and the exit and save prompts. */
class StartupTest {
    private static TorlaLorView view;

    @BeforeAll
    static void start() throws Exception {
        view = AppFixture.view();
    }

    @Test
    void mainWindowHasMenusToolbarIconsAndStatusBar() throws Exception {
        edt(() -> {
            JMenuBar bar = view.getFrame().getJMenuBar();
            for (String menu : new String[] {"File", "Edit", "Tools", "Help"}) {
                boolean found = false;
                // Each menu title must appear among the bar's top-level menus.
                for (int i = 0; i < bar.getMenuCount(); i++) found |= menu.equals(bar.getMenu(i).getText());
                assertTrue(found, menu);
            }
            AbstractButton save = (AbstractButton) find(view.getFrame().getContentPane(), "saveButton");
            assertNotNull(save.getIcon());
            assertTrue(find(view.getFrame().getContentPane(), "statusLabel").isShowing());
            // The frame title has to carry the Free Trial text.
            assertTrue(view.getFrame().getTitle().contains("Free Trial"));
        });
    }

    @Test
    void aboutAndRaceTypesGuideOpen() throws Exception {
        // Registered before the click because the About dialog opens during doClick and has to
        // close for the edt call to return.
        AppFixture.onNextDialog(Window::dispose);
        edt(() -> menuItem("aboutMenuItem").doClick());
        edt(() -> menuItem("raceTypesGuideMenuItem").doClick());
        Window guide = AppFixture.waitWindow("Race Types Guide", 5000);
        edt(() -> {
            assertTrue(((JEditorPane) find(guide, "helpGuide")).getText().contains("Biathlon"));
            guide.dispose();
        });
    }

    @Test
    void resultsSocketTakesTimesAndBibs() throws Exception {
        edt(() -> {
            // The time table and score hash are emptied so the two new crossings become rows 0 and
            // 1.
            view.GetTimeTable().RemoveAll();
            view.raceClock._scoreHash.clear();
            view.AddNewRunner("Sock", "Al", "5K", "", "1/2/1990", "M", "41", "M", "yes", "yes",
                    "", "", "", "", "", "", "", "");
            view.AddNewRunner("Sock", "Bea", "5K", "", "1/2/1990", "F", "42", "M", "yes", "yes",
                    "", "", "", "", "", "", "", "");
        });
        try (Socket s = new Socket("127.0.0.1", 19999);
             PrintWriter out = new PrintWriter(s.getOutputStream(), true);
             BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()))) {
            // Each command is answered by a line starting with the given text; waitLine skips any
            // other lines before it.
            out.println("TIME");
            waitLine(in, "TIME ADDED");
            out.println("BIB:41");
            waitLine(in, "PASS:");
            out.println("PLUNGE:42");
            waitLine(in, "PASS:");
        }
        edt(() -> {
            assertEquals(2, view.GetTimeTable().getRowCount());
            // Column 2 of the time table holds the bib, in the order the commands arrived.
            assertEquals("41", view.GetTimeTable().getValueAt(0, 2));
            assertEquals("42", view.GetTimeTable().getValueAt(1, 2));
            // Both runners got a race time, so both the BIB and the PLUNGE command reached a
            // runner.
            assertFalse(raceTime("41").isEmpty());
            assertFalse(raceTime("42").isEmpty());
        });
    }

    @Test
    void secondStartHandsItsRaceFileToTheRunningCopy(@TempDir Path dir) throws Exception {
        File race = dir.resolve("handed.mad").toFile();
        edt(() -> {
            view.AddNewRunner("Handed", "On", "5K", "", "1/2/1990", "F", "77", "M", "yes", "yes",
                    "", "", "", "", "", "", "", "");
            view.DoSave(race);
            // Rows are cleared so bib 77 is absent until the handed race loads, which the loop
            // below waits for; the emptied race is then saved under another name.
            view.GetAllRunnersTableModel().setRowCount(0);
            view.DoSave(dir.resolve("empty.mad").toFile());
        });
        // A second start given the path relative to its own folder hands over the absolute path.
        TorlaLorApp.main(new String[] {Path.of("").toAbsolutePath().relativize(race.toPath()).toString()});
        long end = System.currentTimeMillis() + 10000;
        // raceTime returns null while no row has bib 77.
        while (raceTime("77") == null) {
            assertTrue(System.currentTimeMillis() < end, "the handed race was not opened");
            Thread.sleep(50);
        }
        java.lang.reflect.Field opened = TorlaLorView.class.getDeclaredField("myfile");
        opened.setAccessible(true);
        // myfile is the private field holding the opened race's file; it must be absolute even
        // though the second launch was given a relative path.
        assertTrue(edt(() -> ((File) opened.get(view)).isAbsolute()));
    }

    @Test
    void idleResultsClientGetsHeartbeats() throws Exception {
        try (Socket s = new Socket("127.0.0.1", 19999);
             BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()))) {
            // One-second read timeout: each heartbeat line must arrive within it, or readLine
            // throws and the test fails.
            s.setSoTimeout(1000);
            assertTrue(in.readLine().startsWith("!HBS#"));
            assertTrue(in.readLine().startsWith("!HBS#"));
        }
    }

    @Test
    void cancelledSaveAndAutosaveKeepChangesUnsaved(@TempDir Path dir) throws Exception {
        // Marked unsaved so that ConfirmUnsavedChanges asks before going on.
        edt(() -> view.MarkUnsaved());
        // Save Changes, then Cancel in the file chooser: the changes are still unsaved.
        AppFixture.onNextDialog(d -> {
            // The chooser handler is registered inside the first one because the chooser opens
            // only after Save Changes is clicked.
            AppFixture.click(d, "Save Changes");
            AppFixture.onNextDialog(chooser -> AppFixture.click(chooser, "Cancel"));
        });
        // false means the caller must not go on, since the save was cancelled.
        assertFalse(edt(() -> view.ConfirmUnsavedChanges()));
        edt(() -> view.AutoSaveTemporaryFile());
        edt(() -> {
            // The autosave copy must not show up in the recent files menu.
            for (Component c : ((JMenu) menuItem("recentMenu")).getMenuComponents())
                assertFalse(((JMenuItem) c).getText().endsWith(".autosave"));
        });
        // Exit, then Cancel: the program stays.
        AppFixture.onNextDialog(d -> AppFixture.click(d, "Cancel"));
        edt(() -> menuItem("exitMenuItem").doClick());
        // Cancel on the exit prompt leaves the frame showing.
        assertTrue(edt(() -> view.getFrame().isShowing()));
        edt(() -> view.DoSave(dir.resolve("saved.mad").toFile()));
    }

    private static String raceTime(String bib) throws Exception {
        // Scans the runners model by bib and returns the race time as text, or null when no row
        // has that bib.
        return edt(() -> {
            var m = view.GetAllRunnersTableModel();
            for (int i = 0; i < m.getRowCount(); i++)
                if (bib.equals(m.getValueAt(i, ColumnIndex.BIB_NUMBER.ordinal())))
                    return String.valueOf(m.getValueAt(i, ColumnIndex.RACE_TIME.ordinal()));
            return null;
        });
    }

    private static void waitLine(BufferedReader in, String start) throws Exception {
        // Reads until a line starts with the text; the end of the stream fails the test.
        for (String l; (l = in.readLine()) != null; ) if (l.startsWith(start)) return;
        fail("no line " + start);
    }
}
