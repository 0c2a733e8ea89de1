/*
 * Exercises the Tools windows, race clock, CSV export, results printing, e-mail and LAN discovery
 * against the shared running view. Most tests start a race with newRace, which also empties the
 * time table, score hash, volunteer, receipt and sponsor tables, then add runners with runner, all
 * in event 5K. Private clock buttons and the sponsor window are reached by reflection through
 * field. Clock times are cleared after each test so other classes find none.
 */
package torlalor;

import static org.junit.jupiter.api.Assertions.*;
import static torlalor.AppFixture.*;

import java.awt.Graphics;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.mail.internet.MimeMessage;
import javax.swing.AbstractButton;
import javax.swing.DebugGraphics;
import javax.swing.JCheckBox;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import torlalor.TorlaLorView.ColumnIndex;

/** Tools windows, race clock, results printing, e-mail and LAN discovery, driven through the running view. */
class ToolsTest {
    private static TorlaLorView view;

    @BeforeAll
    static void start() throws Exception {
        view = AppFixture.view();
    }

    /** Other tests share this program: leave no clock times behind. */
    @AfterEach
    void clearClockTimes() throws Exception {
        edt(() -> {
            view.GetTimeTable().RemoveAll();
            view.raceClock._scoreHash.clear();
        });
    }

    @Test
    void typedBibTimeReachesItsRunnerAndBiblessCrossingReachesNobody() throws Exception {
        newRace("Clock Test");
        runner("Nobib", "Ann", "", "", "S");
        runner("Swift", "Bo", "7", "", "M");
        RaceClock clock = view.raceClock;
        // takeTimeButton and the other clock buttons are private fields of RaceClock, fetched by
        // reflection.
        AbstractButton take = clockButton("takeTimeButton");
        ResultsTableModel times = view.GetTimeTable();
        edt(() -> {
            // The clock is shown and started before any time is taken.
            clock.setVisible(true);
            clockButton("playButton").doClick();
        });
        // Clicked as the user does: the click sound may fail on a machine without audio after the time is taken.
        SwingUtilities.invokeLater(take::doClick);                // a crossing nobody claimed
        // No bib had been typed, so this first crossing is recorded without reaching a runner.
        until(() -> times.getRowCount() == 1);
        edt(() -> {
            // The digit goes straight to the button's own key listeners, so the next click takes a
            // time for bib 7.
            KeyEvent seven = new KeyEvent(take, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_7, '7');
            for (java.awt.event.KeyListener l : take.getKeyListeners()) l.keyPressed(seven);
        });
        SwingUtilities.invokeLater(take::doClick);
        until(() -> times.getRowCount() == 2);
        edt(() -> {
            // Time table columns 1 and 2 hold time and bib; the second crossing's time becomes
            // Swift's race time, row 1 of the runners, and he takes place 2 as the second
            // crossing.
            assertEquals("7", times.getValueAt(1, 2));
            assertEquals(times.getValueAt(1, 1), cell(1, ColumnIndex.RACE_TIME));
            assertEquals(view.GetPlaceString(2), cell(1, ColumnIndex.PLACE));
            // Nobib, row 0, got nothing from the crossing without a bib.
            assertEquals("", cell(0, ColumnIndex.RACE_TIME));
            // Delete Time takes the time back from the runner.
            clock.GetResultsTable().setRowSelectionInterval(1, 1);
            // Deleting the selected row 1 also clears Swift's race time.
            clockButton("deleteTimeButton").doClick();
            assertEquals("", cell(1, ColumnIndex.RACE_TIME));
            clock.setVisible(false);
        });
    }

    @Test
    void exportCsvKeepsNameInOneField(@TempDir Path dir) throws Exception {
        newRace("Export Test");
        runner("Smith", "Jo", "5", "", "M");
        // takeTimeWithBib records a time for bib 5 without clicking the button.
        edt(() -> view.raceClock.takeTimeWithBib("5"));
        File csv = dir.resolve("times.csv").toFile();
        // invokeLater because the export opens a modal file chooser, which chooseFile then
        // answers.
        SwingUtilities.invokeLater(() -> clockButton("exportToCsvButton").doClick());
        chooseFile(csv);
        until(() -> csv.length() > 0);
        try (BufferedReader in = new BufferedReader(new FileReader(csv))) {
            // CsvUtil.readRecord parses one CSV record; the header's fourth field is NAME.
            assertEquals("NAME", CsvUtil.readRecord(in)[3]);
            String[] row = CsvUtil.readRecord(in);
            assertEquals(11, row.length);
            // Eleven fields, with "Smith, Jo" kept as one quoted field instead of split at its
            // comma.
            assertEquals("Smith, Jo", row[3]);
        }
    }

    @Test
    void exportCsvThatCannotBeWrittenSaysSo(@TempDir Path dir) throws Exception {
        File plain = dir.resolve("plain.txt").toFile();
        assertTrue(plain.createNewFile());
        SwingUtilities.invokeLater(() -> clockButton("exportToCsvButton").doClick());
        // plain is a regular file, so a path beneath it cannot be created and the export shows its
        // error window.
        chooseFile(new File(plain, "times.csv"));
        Window error = waitFor(x -> "Export CSV".equals(title(x)));
        edt(error::dispose);
    }

    @Test
    void editedSplitTimeReachesTheRunnersSplits() throws Exception {
        newRace("Split Test");
        runner("Splitter", "Sam", "9", "", "M");
        ResultsTableModel times = view.GetTimeTable();
        edt(() -> {
            // Two times for the same bib; the first is then edited in column 1 of the time table.
            view.raceClock.takeTimeWithBib("9");
            view.raceClock.takeTimeWithBib("9");
            times.setValueAt("00:10:00.000", 0, 1);
            // The runner's splits must now begin with the edited 00:10:00 time.
            assertTrue(cell(0, ColumnIndex.SPLITS).startsWith("00:10:00"), cell(0, ColumnIndex.SPLITS));
        });
    }

    @Test
    void manualResultTakesItsPlaceInTimeOrder() throws Exception {
        newRace("Manual Test");
        runner("Late", "Al", "7", "", "M");
        runner("Early", "Bea", "8", "", "M");
        press("manualResultEntry");
        Window w = waitFor(x -> "Manual Result Entry".equals(title(x)));
        // Bib and time go into the window's first two text fields, followed by Add Result each
        // time.
        for (String[] entry : new String[][] { { "7", "0:30:00" }, { "8", "00:21:05.5" } }) {
            edt(() -> {
                List<JTextField> f = all(w, JTextField.class);
                f.get(0).setText(entry[0]);
                f.get(1).setText(entry[1]);
                AppFixture.click(w, "Add Result");
            });
        }
        until(() -> view.GetTimeTable().getRowCount() == 2);
        edt(() -> {
            // 0:30:00 is normalised to 00:30:00.000 and 00:21:05.5 to 00:21:05.500; Early, entered
            // second but faster, gets place 1 and Late place 2.
            assertEquals(List.of("00:30:00.000", view.GetPlaceString(2)), List.of(cell(0, ColumnIndex.RACE_TIME), cell(0, ColumnIndex.PLACE)));
            assertEquals(List.of("00:21:05.500", view.GetPlaceString(1)), List.of(cell(1, ColumnIndex.RACE_TIME), cell(1, ColumnIndex.PLACE)));
            w.setVisible(false);
        });
    }

    @Test
    void assignBibNumbersFillsBlanksAroundWornNumbersOrRenumbersAll() throws Exception {
        newRace("Bib Test");
        runner("A", "A", "", "", "M");
        runner("B", "B", "2", "", "M");
        runner("C", "C", "", "", "M");
        press("assignBibMenuItem");
        Window w = waitFor(x -> "Assign Bib Numbers".equals(title(x)));
        // With the defaults, blanks are filled around the worn number 2: A gets 1 and C gets 3.
        edt(() -> AppFixture.click(w, "Assign"));
        // Waits on C's bib, the last one assigned.
        until(() -> "3".equals(cell(2, ColumnIndex.BIB_NUMBER)));
        edt(() -> {
            assertEquals(List.of("1", "2", "3"), bibs());
            // With the first checkbox cleared and the start set to 10, Assign renumbers everyone
            // as 10, 11, 12.
            all(w, JCheckBox.class).get(0).setSelected(false);
            all(w, JSpinner.class).get(0).setValue(10);
            AppFixture.click(w, "Assign");
        });
        until(() -> bibs().equals(List.of("10", "11", "12")));
        edt(w::dispose);
    }

    @Test
    void shirtCountsPerSizeFromRunnersAndVolunteers() throws Exception {
        newRace("Shirt Test");
        // Three sizes give the three rows of the T-Shirts table.
        edt(() -> view.GetRaceSettings().SetShirtSizes(new Object[] { "S", "M", "L" }));
        runner("A", "A", "1", "", "M");
        runner("B", "B", "2", "", "M");
        runner("C", "C", "3", "", "L");
        // The volunteer's fifth field is size M.
        edt(() -> view.GetVolunteerPtr().AddRow(new Object[] { "Vee", "Val", "", "", "M", "Water" }));
        press("tshirtManagement");
        Window w = waitFor(x -> "T-Shirts".equals(title(x)));
        edt(() -> {
            JTable t = all(w, JTable.class).get(0);
            // Each row is the size, then counts that match runners, volunteers and their sum: M
            // has 2 runners and 1 volunteer for 3, and S has none.
            assertEquals(List.of("S", 0, 0, 0), rowOf(t, 0));
            assertEquals(List.of("M", 2, 1, 3), rowOf(t, 1));
            assertEquals(List.of("L", 1, 0, 1), rowOf(t, 2));
            w.setVisible(false);
        });
    }

    @Test
    void volunteerReceiptAndSponsorRowsSurviveSaveAndOpen(@TempDir Path dir) throws Exception {
        newRace("Rows Test");
        String[] volunteer = { "Ray", "Ann", "555-1234", "", "M", "Water" };
        String[] receipt = { "6/1/2025", "Print Shop", "Bibs", "" };
        String[] sponsor = { "Bakery", "Lu", "", "lu@bakery.test", "100" };
        edt(() -> {
            view.GetVolunteerPtr().AddRow(volunteer);
            view.GetReceiptPtr().AddRow(receipt);
            // The sponsor row is added as one pushed from the web.
            view.PushSponsorFromWeb(sponsor);
        });
        File mad = dir.resolve("rows.mad").toFile();
        press("saveAsMenuItem");
        chooseFile(mad);
        until(mad::isFile);
        // Only the sponsor table is cleared before reopening, so its single row afterwards can
        // only have come back from the file.
        edt(() -> sponsorWindow().ClearTable());
        press("loadMenuItem");
        chooseFile(mad);
        until(() -> view.GetReceiptPtr().GetRowCount() == 1 && sponsorWindow().GetRowCount() == 1);
        edt(() -> {
            assertEquals(1, view.GetVolunteerPtr().GetRowCount());
            // Each row must come back field for field, empty strings included.
            assertArrayEquals(volunteer, view.GetVolunteerPtr().GetRowAt(0));
            assertArrayEquals(receipt, view.GetReceiptPtr().GetRowAt(0));
            assertArrayEquals(sponsor, sponsorWindow().GetRowAt(0));
        });
    }

    @Test
    void raceStatisticsCountTheRunnersTable() throws Exception {
        newRace("Stats Test");
        runner("A", "A", "1", "a@club.test", "M");
        runner("B", "B", "2", "", "M");
        // Runner B is marked DNF, leaving A without a result.
        edt(() -> view.GetAllRunnersTableModel().setValueAt("DNF", 1, ColumnIndex.RACE_TIME.ordinal()));
        press("generateReportItem");
        Window w = waitFor(x -> "Race Statistics - Stats Test".equals(title(x)));
        edt(() -> {
            String text = all(w, JTextArea.class).get(0).getText();
            // runner gives both runners sex F with paid and waiver yes, and only A has an e-mail;
            // with A unfinished and B DNF the tally is 0 finished, 1 DNF and 1 still out.
            assertTrue(text.contains("Runners registered: 2\n  Male: 0   Female: 2"), text);
            assertTrue(text.contains("Paid: 2   Waiver signed: 2   With e-mail: 1"), text);
            assertTrue(text.contains("Finished: 0   DNS: 0   DNF: 1   Still out: 1"), text);
            w.dispose();
        });
    }

    @Test
    void emailGoesOnceToEveryRunnerWithAnAddress() throws Exception {
        // Local SMTPS server on a free port, chosen by passing 0, with authentication off so the
        // program's mail code can send to it unsigned.
        GreenMail mail = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTPS))
                .withConfiguration(GreenMailConfiguration.aConfig().withDisabledAuthentication());
        mail.start();
        try {
            // System properties point the program's mail at this server: its host, the port the
            // server really bound, trust for any certificate and TLS 1.2.
            System.setProperty("madtown.smtpHost", "127.0.0.1");
            System.setProperty("mail.smtps.port", String.valueOf(mail.getSmtps().getPort()));
            System.setProperty("mail.smtps.ssl.trust", "*");
            System.setProperty("mail.smtps.ssl.protocols", "TLSv1.2");
            newRace("Mail Test");
            runner("A", "A", "1", "a@club.test", "M");
            runner("B", "B", "2", "", "M");
            runner("C", "C", "3", "c@club.test", "M");
            press("emailNotificationMenuItem");
            Window w = waitFor(x -> "E-mail Notification".equals(title(x)));
            edt(() -> {
                all(w, JTextField.class).get(0).setText("Start moved");
                all(w, JTextArea.class).get(0).setText("We start at 9:30.");
                AppFixture.click(w, "Send");
            });
            // Waits for two messages, then pauses so a third, if one were sent, would arrive
            // before the exact count is checked.
            until(() -> mail.getReceivedMessages().length >= 2);
            Thread.sleep(300);
            MimeMessage[] got = mail.getReceivedMessages();
            assertEquals(2, got.length);
            assertEquals("Start moved", got[0].getSubject());
            List<String> inboxes = new ArrayList<>();
            // Users whose inbox holds mail are collected and sorted, showing that B, who has no
            // address, got nothing and each address got exactly one message.
            for (var u : mail.getUserManager().listUser())
                if (mail.getManagers().getImapHostManager().getInbox(u).getMessageCount() > 0) inboxes.add(u.getEmail());
            inboxes.sort(null);
            assertEquals(List.of("a@club.test", "c@club.test"), inboxes);
        } finally {
            mail.stop();
        }
    }

    @Test
    void printedResultsKeepTiedRunnersAndPageTallResults() throws Exception {
        List<String> drawn = new ArrayList<>();
        // DebugGraphics subclass that records each string passed to drawString instead of drawing
        // it.
        Graphics g = new DebugGraphics(new BufferedImage(600, 800, BufferedImage.TYPE_INT_RGB).getGraphics()) {
            @Override
            public void drawString(String s, int x, int y) { drawn.add(s); }
        };
        edt(() -> {
            // A separate model with the view's columns, holding two runners with identical times
            // to check that ties are both drawn.
            UndoableTableModel m = new UndoableTableModel();
            for (String c : view.columnNames) m.addColumn(c);
            for (String name : new String[] { "Tie", "Also" }) {
                Object[] row = new Object[view.columnNames.length];
                row[ColumnIndex.LASTNAME.ordinal()] = name;
                row[ColumnIndex.FIRSTNAME.ordinal()] = "X";
                row[ColumnIndex.RACE_TIME.ordinal()] = row[ColumnIndex.ADJUSTED_RACE_TIME.ordinal()] = "00:20:00.000";
                m.addRow(row);
            }
            ResultsGraphicsPanel panel = new ResultsGraphicsPanel(view);
            // Both tied runners must be drawn, each as last name, comma, first name.
            panel.paintEventResults(m, "5K", 40, g);
            assertTrue(drawn.contains("Tie, X") && drawn.contains("Also, X"), drawn.toString());
            // Given a 2000-pixel height, the panel prints on the default PageFormat as pages 0 to
            // 2, and index 3 returns NO_SUCH_PAGE.
            panel.setSize(500, 2000);
            PageFormat pf = new PageFormat();
            Graphics pg = new BufferedImage(700, 900, BufferedImage.TYPE_INT_RGB).getGraphics();
            assertEquals(Printable.PAGE_EXISTS, panel.print(pg, pf, 2));
            assertEquals(Printable.NO_SUCH_PAGE, panel.print(pg, pf, 3));
        });
    }

    @Test
    void discoveryAnswerGivesResultsPortAndRaceName() throws Exception {
        newRace("Lan Race");
        try (DatagramSocket s = new DatagramSocket()) {
            s.setSoTimeout(5000);
            byte[] ask = "DISCOVER".getBytes(StandardCharsets.UTF_8);
            // A DISCOVER datagram is sent to the results port on loopback; the reply must arrive
            // within the five-second timeout.
            s.send(new DatagramPacket(ask, ask.length, InetAddress.getLoopbackAddress(), view.resultsServerPort));
            DatagramPacket in = new DatagramPacket(new byte[512], 512);
            s.receive(in);
            // The reply is MADTOWN, the results port and the race name joined by #.
            assertEquals("MADTOWN#" + view.resultsServerPort + "#Lan Race",
                    new String(in.getData(), 0, in.getLength(), StandardCharsets.UTF_8));
        }
    }

    // ---- helpers

    private static void newRace(String name) throws Exception {
        press("newMenuItem");
        Window w = waitFor(x -> "Warning!!!".equals(title(x)) || "New Race: Sport".equals(title(x)));
        // The warning shows only if the current race has unsaved changes; Continue discards them
        // before the sport picker opens.
        if ("Warning!!!".equals(title(w))) {
            AppFixture.click(w, "Continue (Lose Unsaved Changes)");
            w = waitFor(x -> "New Race: Sport".equals(title(x)));
        }
        Window sport = w;
        edt(() -> {
            ((AbstractButton) find(sport, "sportPick_RUNNING")).setSelected(true);
            AppFixture.click(sport, "OK");
        });
        Window wiz = waitFor(x -> "New Race Wizard".equals(title(x)));
        edt(() -> {
            ((JTextField) find(wiz, "raceNameTextField")).setText(name);
            ((javax.swing.text.JTextComponent) find(wiz, "dateText")).setText("6/1/2025");
            ((javax.swing.text.JTextComponent) find(wiz, "racetypes-list")).setText("5K");
            AppFixture.click(wiz, "Finish");
        });
        until(() -> name.equals(view.GetRaceSettings().GetRaceName()));
        // Cleared here so every test starts with no clock times, volunteers, receipts or sponsors.
        edt(() -> {
            view.GetTimeTable().RemoveAll();
            view.raceClock._scoreHash.clear();
            view.GetVolunteerPtr().ClearTable();
            view.GetReceiptPtr().ClearTable();
            sponsorWindow().ClearTable();
        });
    }

    private static void runner(String last, String first, String bib, String email, String shirt) throws Exception {
        // Every runner is in 5K, born 3/4/1990, sex F, with both yes fields set; the remaining
        // fields are blank.
        edt(() -> view.AddNewRunner(last, first, "5K", email, "3/4/1990", "F", bib, shirt, "yes", "yes",
                "", "", "", "", "", "", "", ""));
    }

    private static String cell(int row, ColumnIndex c) {
        // String.valueOf turns empty cells into "null", so comparisons are on plain strings.
        return String.valueOf(view.GetAllRunnersTableModel().getValueAt(row, c.ordinal()));
    }

    private static List<String> bibs() {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < view.GetAllRunnersTableModel().getRowCount(); i++) out.add(cell(i, ColumnIndex.BIB_NUMBER));
        return out;
    }

    private static List<Object> rowOf(JTable t, int row) {
        List<Object> out = new ArrayList<>();
        for (int c = 0; c < t.getColumnCount(); c++) out.add(t.getValueAt(row, c));
        return out;
    }

    private static sponsorGUI sponsorWindow() throws Exception {
        // mySponsorTable is a private field of TorlaLorView, read through field.
        return (sponsorGUI) field(TorlaLorView.class, "mySponsorTable", view);
    }

    private static AbstractButton clockButton(String name) {
        try {
            return (AbstractButton) field(RaceClock.class, name, view.raceClock);
        } catch (Exception e) {
            // Checked reflection errors are wrapped so the helper can be called inside lambdas
            // such as the invokeLater clicks.
            throw new IllegalStateException(e);
        }
    }

    private static Object field(Class<?> type, String name, Object owner) throws Exception {
        java.lang.reflect.Field f = type.getDeclaredField(name);
        // setAccessible lets the private field be read.
        f.setAccessible(true);
        return f.get(owner);
    }
}
