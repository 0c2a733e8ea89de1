/*
 * Tests the program's helpers one at a time, outside the main view: the recent-saves table of the
 * embedded database, CSV reading and escaping, natural bib sorting, undo of table edits, the
 * stopwatch, the manual clock reset window, the column model that hides columns, and the race file
 * and finish status rules. Each test builds its own objects, so none depends on shared state. The
 * one test that changes the data directory restores the system property afterwards. The find
 * helper walks a container tree for the reset window test.
 */
package torlalor;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Container;
import java.io.BufferedReader;
import java.io.File;
import java.io.StringReader;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JTextField;
import javax.swing.RowSorter;
import javax.swing.SortOrder;
import javax.swing.SwingUtilities;
import javax.swing.table.TableColumn;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DataClassesTest {

    /** Adds a save the way the view's AddToSaveTable does. */
    private static void addSave(MasterDatabase db, String path, String name) {
        // Deletes any row for the same path, doubling single quotes so that the path stays one
        // string literal in the where clause, then appends the path with an id one past the count,
        // so a reopened file moves to the end.
        db.DeleteSave("recentsaves", "where fullpath='" + path.replace("'", "''") + "'");
        db.AddSave("recentsaves", db.GetNumberOfRecords("recentsaves") + 1, path, name);
    }

    private static List<String> saves(MasterDatabase db) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < db.GetNumberOfRecords("recentsaves"); i++) {
            String path = db.GetSavePath("recentsaves", i);
            // Checks that ids run from 1 to n in list order, which means a delete must close the
            // gap it leaves.
            assertEquals(path, db.GetString("recentsaves", "fullpath", "where id=" + (i + 1)));
            out.add(path);
        }
        return out;
    }

    @Test
    void recentSavesKeepOneEntryPerPathInOrder(@TempDir Path dir) {
        String old = System.getProperty("madtown.dataDir");
        // Points the data directory at the temporary folder before AppPaths.init, so the database
        // file is made there and no earlier table exists.
        System.setProperty("madtown.dataDir", dir.resolve("data").toString());
        try {
            AppPaths.init();
            MasterDatabase db = new MasterDatabase("config");
            assertFalse(db.DoesTableExist("recentsaves") || db.DoesTableExist("settings"));
            db.CreateSaveTable("recentsaves");
            addSave(db, "/r/a.mad", "A");
            addSave(db, "/r/O'Brien.mad", "B");
            addSave(db, "/r/c.mad", "C");
            addSave(db, "/r/a.mad", "A2");            // reopened: moves to newest
            // After a, O'Brien and c, the second a removes id 1, leaving O'Brien and c at ids 1
            // and 2, and adds a as id 3.
            assertEquals(List.of("/r/O'Brien.mad", "/r/c.mad", "/r/a.mad"), saves(db));
            addSave(db, "/r/O'Brien.mad", "B");       // quote in the path still matches
            addSave(db, "/r/d.mad", "D");
            // O'Brien moves from id 1 to id 3 and d becomes id 4; the reopened a, now at id 2,
            // keeps its newer name A2.
            assertEquals(List.of("/r/c.mad", "/r/a.mad", "/r/O'Brien.mad", "/r/d.mad"), saves(db));
            assertEquals("A2", db.GetString("recentsaves", "racename", "where id=2"));

            // A second instance with the same name reads the same stored rows, and the database
            // file sits at data/config.mv.db.
            MasterDatabase reopened = new MasterDatabase("config");
            assertTrue(reopened.DoesTableExist("recentsaves"));
            assertEquals(List.of("/r/c.mad", "/r/a.mad", "/r/O'Brien.mad", "/r/d.mad"), saves(reopened));
            assertTrue(new File(dir.toFile(), "data/config.mv.db").exists());
        } finally {
            if (old == null) System.clearProperty("madtown.dataDir"); else System.setProperty("madtown.dataDir", old);
        }
    }

    @Test
    void csvReadsAndEscapesQuotesCommasAndNewlines() throws Exception {
        String value = "Smith, \"Jo\"\nline2";
        // Escaping wraps a value that holds a comma, a quote or a newline in quotes and doubles
        // each inner quote.
        assertEquals("\"Smith, \"\"Jo\"\"\nline2\"", CsvUtil.escape(value));
        // Three records: the escaped fields, with null escaped to an empty field; a quoted lone
        // quote ending in CRLF; and a record of only spaces.
        String written = CsvUtil.escape("plain") + "," + CsvUtil.escape(value) + "," + CsvUtil.escape(null) + "\n"
                + "\"\"\"\",x\r\n , \n";
        BufferedReader in = new BufferedReader(new StringReader(written));
        assertArrayEquals(new String[] { "plain", value, "" }, CsvUtil.readRecord(in));
        assertArrayEquals(new String[] { "\"", "x" }, CsvUtil.readRecord(in));
        String[] blank = CsvUtil.readRecord(in);
        // A record of only spaces counts as blank, but one non-empty field makes a record not
        // blank.
        assertTrue(CsvUtil.isBlank(blank));
        assertFalse(CsvUtil.isBlank(new String[] { "", "x" }));
        // Null marks the end of input.
        assertNull(CsvUtil.readRecord(in));
        // an unclosed quote at the end of the file ends the record
        assertArrayEquals(new String[] { "a", "b" }, CsvUtil.readRecord(new BufferedReader(new StringReader("a,\"b\n"))));
    }

    @Test
    void bibsSortNaturally() {
        // Bibs that mix digits, leading zeros and letters of both cases.
        UndoableTableModel m = new UndoableTableModel(new Object[][] { { "10" }, { "2" }, { "b12" }, { "B3" }, { "1" }, { "002" } },
                new Object[] { "BIB" });
        NaturalRowSorter<UndoableTableModel> sorter = new NaturalRowSorter<>(m);
        sorter.setSortKeys(List.of(new RowSorter.SortKey(0, SortOrder.ASCENDING)));
        List<Object> order = new ArrayList<>();
        for (int i = 0; i < m.getRowCount(); i++) order.add(m.getValueAt(sorter.convertRowIndexToModel(i), 0));
        // Digit runs compare by value and letters ignore case: 2 comes before 10, B3 before b12
        // because 3 is below 12, and 002 sits next to 2, ahead of it.
        assertEquals(List.of("1", "002", "2", "10", "B3", "b12"), order);
        // Digit runs longer than a long can hold still compare by value.
        assertTrue(NaturalRowSorter.NATURAL.compare("Smith 99999999999999999999", "Smith 100000000000000000000") < 0);
    }

    @Test
    void undoAndRedoRestoreCellEditsAndRowDeletes() {
        UndoableTableModel m = new UndoableTableModel(new Object[][] { { "1", "Ann" }, { "2", "Bob" }, { "3", "Cy" } },
                new Object[] { "BIB", "NAME" });
        MyUndoManager undo = new MyUndoManager();
        m.addUndoableEditListener(undo);
        // Two edits are recorded in order, a cell change and then the delete of row 0, so undo
        // takes back the delete first and redo reapplies the cell change first.
        m.setValueAt("Bobby", 1, 1);
        m.removeRow(0);
        assertEquals("Bobby", m.getValueAt(0, 1));
        undo.undo();
        assertArrayEquals(new Object[] { "1", "Ann" }, m.getRow(0));
        assertEquals(3, m.getRowCount());
        undo.undo();
        assertEquals("Bob", m.getValueAt(1, 1));
        // With both edits undone, nothing is left to undo.
        assertFalse(undo.canUndo());
        undo.redo();
        assertEquals("Bobby", m.getValueAt(1, 1));
        undo.redo();
        assertEquals(2, m.getRowCount());
        assertArrayEquals(new Object[] { "2", "Bobby" }, m.getRow(0));
        // After two redos the redo stack is empty, and both edits can be undone again.
        assertFalse(undo.canRedo());
        assertTrue(undo.canUndo());
    }

    @Test
    void stopWatchCountsOnlyWhileRunning() throws Exception {
        StopWatchThread w = new StopWatchThread();
        // A new watch reads zero in hh:mm:ss.mmm form.
        assertEquals("00:00:00.000", w.getTime());
        w.startWatch();
        Thread.sleep(40);
        w.pauseWatch();
        String paused = w.getTime();
        // At least the 40 ms slept must show; comparing the strings works because every field has
        // a fixed width.
        assertTrue(paused.matches("\\d{2}:\\d{2}:\\d{2}\\.\\d{3}") && paused.compareTo("00:00:00.040") >= 0, paused);
        Thread.sleep(30);
        assertEquals(paused, w.getTime());
        w.startWatch();
        Thread.sleep(20);
        assertTrue(w.getTime().compareTo(paused) > 0);
        // 3723004 ms is 1 h, 2 min and 3.004 s.
        w.setElapsedMs(3723004);                   // running: goes on from the set time
        assertTrue(w.getTime().startsWith("01:02:03."), w.getTime());
        w.pauseWatch();
        // A reset made while paused stays at zero even as time passes.
        w.resetWatch();
        Thread.sleep(20);
        assertEquals("00:00:00.000", w.getTime());
        // 100 hours plus 59.999 s shows the hours field growing past two digits.
        w.setElapsedMs(100L * 3600000 + 59999);
        assertEquals("100:00:59.999", w.getTime());
        // Calling run on this paused watch brings it back to zero.
        w.run();
        assertEquals("00:00:00.000", w.getTime());
    }

    private static <T extends Component> T find(Container c, Class<T> type, String text) {
        for (Component k : c.getComponents()) {
            // A non-null text may only be passed with a button type, because the match casts to
            // AbstractButton; the search is depth first and returns the first hit.
            if (type.isInstance(k) && (text == null || text.equals(((AbstractButton) k).getText()))) return type.cast(k);
            if (k instanceof Container sub) {
                T t = find(sub, type, text);
                if (t != null) return t;
            }
        }
        return null;
    }

    @Test
    void resetWindowSetsTheClock() throws Exception {
        StopWatchThread w = new StopWatchThread();
        SwingUtilities.invokeAndWait(() -> {
            manualClockResetGUI gui = new manualClockResetGUI(w);
            // The window's controls are found before it is shown, and the whole check runs inside
            // one invokeAndWait.
            JTextField field = find(gui.getContentPane(), JTextField.class, null);
            AbstractButton set = find(gui.getContentPane(), AbstractButton.class, "Set Time");
            gui.setVisible(true);
            // Neither of the first two inputs changes the clock; only the full 01:02:03.450 value
            // is taken, and after it the window hides.
            field.setText("1:2:3");
            set.doClick();
            assertEquals("00:00:00.000", w.getTime());
            field.setText("01:02:60");
            set.doClick();
            assertEquals("00:00:00.000", w.getTime());
            field.setText("01:02:03.450");
            set.doClick();
            assertEquals("01:02:03.450", w.getTime());
            assertFalse(gui.isVisible());
            gui.dispose();
        });
    }

    @Test
    void hiddenColumnReturnsToItsPlace() {
        XTableColumnModel cm = new XTableColumnModel();
        for (int i = 0; i < 4; i++) cm.addColumn(new TableColumn(i));
        // After model column 3 is moved to the front, the view order is 3 0 1 2.
        cm.moveColumn(3, 0);                               // user drags D to the front: D A B C
        TableColumn b = cm.getColumnByModelIndex(1);
        cm.setColumnVisible(b, false);
        cm.setColumnVisible(cm.getColumnByModelIndex(3), false);
        // A hidden column can still be found by its model index, and the visible count drops to 2.
        assertSame(b, cm.getColumnByModelIndex(1));
        assertEquals(2, cm.getColumnCount());
        cm.setColumnVisible(b, true);
        // B comes back between A and C, while D stays hidden.
        assertEquals(List.of(0, 1, 2), modelOrder(cm));
        cm.setAllColumnsVisible();
        // Showing all columns puts D back at the front, where it was dragged.
        assertEquals(List.of(3, 0, 1, 2), modelOrder(cm));
    }

    private static List<Integer> modelOrder(XTableColumnModel cm) {
        List<Integer> out = new ArrayList<>();
        for (int i = 0; i < cm.getColumnCount(); i++) out.add(cm.getColumn(i).getModelIndex());
        return out;
    }

    @Test
    void raceFilesAndFinishStatus() {
        // A .COW name becomes .mad, a name with no extension gains .mad, and an upper-case .MAD is
        // kept as it is.
        assertEquals(new File("/r/x.mad"), RaceFiles.withMad(new File("/r/x.COW")));
        assertEquals(new File("/r/x.mad"), RaceFiles.withMad(new File("/r/x")));
        assertEquals(new File("/r/x.MAD"), RaceFiles.withMad(new File("/r/x.MAD")));
        PlusFileFilter f = RaceFiles.filter();
        assertTrue(f.accept(new File("a.mad")) && f.accept(new File("b.Cow")));
        // Matching looks at the extension after a dot in any case, so a file named just mad is
        // rejected.
        assertFalse(f.accept(new File("c.csv")) || f.accept(new File("mad")));
        // Null, blank, and DNS or DNF in any case or with a trailing space all count as not
        // finished; a time does not, and DNS and DNF are told apart.
        assertTrue(FinishStatus.notFinished(null) && FinishStatus.notFinished(" ") && FinishStatus.notFinished("dns ")
                && FinishStatus.notFinished("DNF"));
        assertFalse(FinishStatus.notFinished("00:21:03.120") || FinishStatus.isDns("DNF") || FinishStatus.isDnf("DNS"));
    }
}
