/*
 * Builds a fixed field of five runners in two teams before each test, then drives the export,
 * report, team score and pursuit menus through run, which clicks a menu item and answers each
 * modal dialog it opens, in order. Workbooks are checked by reading sheet1.xml out of the .xlsx
 * zip, and PDFs only by their %PDF header. Places and times are written straight into the runners
 * model at the row each runner was added at, so row i always holds racer i.
 */
package torlalor;

import static org.junit.jupiter.api.Assertions.*;
import static torlalor.AppFixture.edt;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.MenuElement;
import javax.swing.SwingUtilities;
import javax.swing.table.TableModel;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import torlalor.TorlaLorView.ColumnIndex;
import torlalor.export.Report;
import torlalor.export.Reports;
import torlalor.multisport.RaceFormat;

/** Start and results sheets, reports, team scores and pursuit starts, as the menus start them. */
class SheetsJobsTest
{
	/**
	 * Shared running view, set once in start.
	 */
	static TorlaLorView view;
	/**
	 * A fresh temporary folder for each test, as the field is not static.
	 */
	@TempDir
	Path dir;

	@BeforeAll
	static void start() throws Exception
	{
		view = AppFixture.view();
	}

	/** A fresh field: RHS scores 1 + 3, WHS 2 + 4; Dahl has no result. */
	@BeforeEach
	void race() throws Exception
	{
		// Divisions left by other tests are removed so results depend only on the fields set here.
		AppFixture.removeDivisions();
		edt(() -> {
			// Four counting places and up to six counters, so every placed runner counts toward
			// its team.
			RaceSettings.setSignificant(4);
			view.GetRaceSettings().SetMaxCounters(6);
			view.GetRaceSettings().SetRaceName("Sheets Cup");
			TableModel m = view.GetAllRunnersTableModel();
			((javax.swing.table.DefaultTableModel) m).setRowCount(0);
			String[][] racers = {{"Nowak", "Łukasz", "RHS", "001", "00:20:00.000"}, {"Ångström", "Zoë", "WHS", "002", "00:20:30.000"},
				{"Berg", "Ann", "RHS", "003", "00:21:00.000"}, {"Lund", "Bo", "WHS", "004", "00:21:10.000"}, {"Dahl", "Cy", "RHS", "", ""}};
			for (int i = 0; i < racers.length; i++)
			{
				String[] r = racers[i];
				// Bibs run 101 to 105 by position; every runner gets the same sex, 00:00:00 value
				// and X.
				view.AddNewRunner(r[0], r[1], "", "", "", "F", String.valueOf(101 + i), "", "", "", "", "", "", "", "", "",
					r[2], "", "00:00:00", "X");
				// Place, race time and adjusted time are set directly in the model; Dahl gets
				// empty strings, which leaves one runner without a result.
				m.setValueAt(r[3], i, ColumnIndex.PLACE.ordinal());
				m.setValueAt(r[4], i, ColumnIndex.RACE_TIME.ordinal());
				m.setValueAt(r[4], i, ColumnIndex.ADJUSTED_RACE_TIME.ordinal());
			}
			// The direct model writes are followed by a refresh of the filtered views, so the
			// exports see all five rows.
			view.RefreshFilterViews();
		});
	}

	@Test
	void startSheetAsWorkbookAndPdf() throws Exception
	{
		File xlsx = dir.resolve("start.xlsx").toFile(), pdf = dir.resolve("start.pdf").toFile();
		// Each step answers one dialog in turn: the format choice, the file chooser, then No to
		// the question that follows saving.
		run("Export Start Sheet (Excel)...", click("Excel (.xlsx)"), save(xlsx), click("No"));
		String sheet = sheetXml(xlsx);
		// Names are written first name first, as Łukasz Nowak, which also shows that non-ASCII
		// text reaches the sheet; >WHS< is the team code as the whole text of a cell.
		assertTrue(sheet.contains("START LIST") && sheet.contains("Łukasz Nowak") && sheet.contains(">WHS<"), sheet);
		assertFalse(sheet.contains("DNS"));
		run("Export Start Sheet (Excel)...", click("PDF (.pdf)"), save(pdf), click("No"));
		// Read as ISO-8859-1 so each byte maps to one char and the header check does not depend on
		// how the rest decodes.
		assertTrue(new String(Files.readAllBytes(pdf.toPath()), StandardCharsets.ISO_8859_1).startsWith("%PDF"));
	}

	@Test
	void resultsSheetsProvisionalAndFinal() throws Exception
	{
		File prov = dir.resolve("prov.xlsx").toFile(), fin = dir.resolve("final.xlsx").toFile(), pdf = dir.resolve("final.pdf").toFile();
		run("Export Results Sheet (Excel)...", click("Provisional"), click("Excel (.xlsx)"), save(prov), click("No"));
		String sheet = sheetXml(prov);
		assertTrue(sheet.contains("PROVISIONAL RESULTS"));
		// Team scores beside the team codes: RHS 1 + 3, WHS 2 + 4; the unplaced racer is blank while provisional.
		assertTrue(sheet.contains(">RHS</t></is></c><c r=\"D3\" s=\"3\"><v>4.0</v>"), sheet);
		assertTrue(sheet.contains(">WHS</t></is></c><c r=\"D4\" s=\"3\"><v>6.0</v>"), sheet);
		// Times are stored as fractions of a day: 20 minutes is 1200 / 86400 = 0.0138..., and the
		// expected text is Java's own rendering of that double.
		assertTrue(sheet.contains("<v>" + 20 * 60 / 86400.0 + "</v>"));
		assertFalse(sheet.contains("DNS"));
		run("Export Results Sheet (Excel)...", click("Final"), click("Excel (.xlsx)"), save(fin), click("No"));
		// Final marks the runner without a result as DNS, where the provisional sheet left the
		// cell blank.
		assertTrue(sheetXml(fin).contains(">DNS<"));
		run("Export Results Sheet (Excel)...", click("Final"), click("PDF (.pdf)"), save(pdf), click("No"));
		assertTrue(new String(Files.readAllBytes(pdf.toPath()), StandardCharsets.ISO_8859_1).startsWith("%PDF"));
	}

	@Test
	void reportsAsPdfAndWorkbook() throws Exception
	{
		// The Reports menu holds one item per kind; a saved report is opened on the desktop, so each
		// report is built and written here the way ReportsMenu does, without that last step.
		edt(() -> {
			// Two relay legs, relay mode and an individual biathlon are switched on so that
			// Reports.unavailable returns null for every kind; the finally block resets the format
			// so later tests see a plain race.
			RaceFormat.setLegs(List.of("Leg 1", "Leg 2"));
			RaceFormat.setRelay(true);
			RaceFormat.setBiathlon(RaceFormat.Biathlon.INDIVIDUAL, 4, 60);
		});
		try
		{
			for (Reports.Kind kind : Reports.Kind.values())
			{
				// Each kind must have a menu item titled with the kind's title plus "...".
				assertNotNull(edt(() -> menuItem(kind.title + "...")));
				assertNull(Reports.unavailable(kind));
				Report report = edt(() -> Reports.build(view, kind));
				File xlsx = dir.resolve(kind + ".xlsx").toFile(), pdf = dir.resolve(kind + ".pdf").toFile();
				report.write(xlsx);
				report.write(pdf);
				String sheet = sheetXml(xlsx);
				// Every report carries its kind's title; all except the penalties report list
				// runners, so Nowak's name is required in those.
				assertTrue(sheet.contains(kind.title) && (kind == Reports.Kind.PENALTIES || sheet.contains("Nowak")), sheet);
				assertTrue(new String(Files.readAllBytes(pdf.toPath()), StandardCharsets.ISO_8859_1).startsWith("%PDF"));
			}
		}
		finally
		{
			edt(RaceFormat::reset);
		}
	}

	@Test
	void teamScoresFollowResultsAndScoringSettings() throws Exception
	{
		run("Team Scores...");
		Window w = AppFixture.waitWindow("Team Scores", 5000);
		// The first JTable found in the Team Scores window holds the standings.
		JTable table = edt(() -> (JTable) find(w, JTable.class::isInstance));
		assertEquals(List.of("RHS 4", "WHS 6"), edt(() -> standings(table)));

		// Results change: Nowak loses his place, so RHS has only Berg's counter place 2 and goes below
		// WHS (1 + 3), which has two scorers.
		edt(() -> view.GetAllRunnersTableModel().setValueAt("", 0, ColumnIndex.PLACE.ordinal()));
		// The open window follows changes to the runners table, so the new order appears without
		// reopening it; until polls because the update may come later.
		until(() -> List.of("WHS 4", "RHS 2").equals(standings(table)));

		// The private unsavedChanges flag is cleared by reflection so that the check below shows
		// the scoring change sets it again.
		java.lang.reflect.Field unsaved = TorlaLorView.class.getDeclaredField("unsavedChanges");
		unsaved.setAccessible(true);
		unsaved.set(view, false);
		run("Team Scoring Settings...", d -> {
			((JSpinner) find(d, k -> "scoringPlaces".equals(k.getName()))).setValue(1);
			AppFixture.click(d, "OK");
		});
		// The setting lands in the static significant value of RaceSettings, the same one race()
		// set to 4.
		assertEquals(1, RaceSettings.getSignificant());
		assertTrue((Boolean) unsaved.get(view));
		// With one scoring place only each team's best place counts: WHS has place 1 and RHS place
		// 2.
		assertEquals(List.of("WHS 1", "RHS 2"), edt(() -> standings(table)));
		edt(() -> w.setVisible(false));
	}

	@Test
	void pursuitStartsFromASavedSprintWithAccentedNames() throws Exception
	{
		File sprint = dir.resolve("sprint.mad").toFile();
		// The current field is saved as the sprint race that the pursuit tool then reads back.
		edt(() -> view.DoSave(sprint));
		// The file chooser is given that same sprint file, and the two confirmations that follow
		// are accepted.
		run("Pursuit Starts From Sprint Results...", save(sprint), click("OK"), click("OK"));
		TableModel m = view.GetAllRunnersTableModel();
		// Offsets are each runner's time behind the winner: 20:00, 20:30, 21:00 and 21:10 give 0,
		// 30, 60 and 70 seconds; Dahl, who has no time, is not checked.
		assertEquals(List.of("00:00:00", "00:00:30", "00:01:00", "00:01:10"), edt(() -> {
			List<Object> offsets = new ArrayList<>();
			for (int r = 0; r < 4; r++) offsets.add(m.getValueAt(r, ColumnIndex.PARTICIPANT_START_TIME_OFFSET.ordinal()));
			return offsets;
		}));
	}

	// ---------------------------------------------------------------- helpers

	/**
	 * Clicks a menu item on the EDT and answers the modal dialogs it opens, one step each in order;
	 * returns once the menu action is over. A dialog left unanswered fails the test.
	 */
	@SafeVarargs
	static void run(String menuText, Consumer<JDialog>... steps) throws Exception
	{
		// Snapshot of the windows already open, held by identity, so only dialogs that appear
		// after the click count as steps.
		Set<Window> seen = Collections.newSetFromMap(new IdentityHashMap<>());
		seen.addAll(List.of(Window.getWindows()));
		AtomicBoolean over = new AtomicBoolean();
		JMenuItem item = edt(() -> menuItem(menuText));
		// Posted rather than awaited because the action stays inside its modal dialogs until the
		// steps below answer them; over is set in finally so a failing action still ends the wait.
		SwingUtilities.invokeLater(() -> {
			try { item.doClick(0); } finally { over.set(true); }
		});
		for (Consumer<JDialog> step : steps)
		{
			// Up to 20 seconds for each dialog; nextDialog marks it seen, so the next step waits
			// for a new one.
			JDialog d = nextDialog(seen, 20000);
			assertNotNull(d, "no dialog for the next step of " + menuText);
			edt(() -> step.accept(d));
		}
		long end = System.currentTimeMillis() + 20000;
		// Any modal dialog that shows while the action is still running was not expected; it is
		// disposed before failing so it does not hold up the event thread for later tests.
		while (!over.get())
		{
			JDialog extra = nextDialog(seen, 100);
			if (extra != null)
			{
				String text = edt(() -> message(extra));
				edt(extra::dispose);
				fail("unexpected dialog: " + text);
			}
			assertTrue(System.currentTimeMillis() < end, menuText + " did not finish");
		}
	}

	static JDialog nextDialog(Set<Window> seen, long ms) throws Exception
	{
		long end = System.currentTimeMillis() + ms;
		// The do-while checks at least once even when ms is 0, then polls every 30 ms until the
		// deadline and returns null if no new showing modal JDialog appears.
		do
		{
			JDialog d = edt(() -> {
				for (Window w : Window.getWindows())
					if (w instanceof JDialog j && j.isModal() && j.isShowing() && !seen.contains(j)) return j;
				return null;
			});
			if (d != null)
			{
				seen.add(d);
				return d;
			}
			Thread.sleep(30);
		}
		while (System.currentTimeMillis() < end);
		return null;
	}

	static Consumer<JDialog> click(String button)
	{
		// AppFixture.click reports whether a button with that text was found; the failure message
		// quotes what the dialog said.
		return d -> assertTrue(AppFixture.click(d, button), "no " + button + " in: " + message(d));
	}

	static Consumer<JDialog> save(File file)
	{
		return d -> {
			// The chooser sits inside the dialog; approveSelection accepts it as if the file had
			// been chosen and confirmed.
			JFileChooser fc = (JFileChooser) find(d, JFileChooser.class::isInstance);
			fc.setSelectedFile(file);
			fc.approveSelection();
		};
	}

	static String message(Container c)
	{
		JOptionPane p = (JOptionPane) find(c, JOptionPane.class::isInstance);
		// Falls back to the container's own string when it holds no option pane.
		return p == null ? String.valueOf(c) : String.valueOf(p.getMessage());
	}

	static JMenuItem menuItem(String text)
	{
		// Breadth-first walk of the whole menu bar, submenus included.
		List<MenuElement> todo = new ArrayList<>(List.of(view.getFrame().getJMenuBar().getSubElements()));
		while (!todo.isEmpty())
		{
			MenuElement e = todo.remove(0);
			// A JMenu is itself a JMenuItem, so menus are skipped and only leaf items with exactly
			// this text match.
			if (e instanceof JMenuItem i && !(e instanceof JMenu) && text.equals(i.getText())) return i;
			todo.addAll(List.of(e.getSubElements()));
		}
		throw new AssertionError("no menu item " + text);
	}

	static Component find(Container c, Predicate<Component> match)
	{
		// Depth-first, testing each child before searching inside it; returns the first match, or
		// null.
		for (Component k : c.getComponents())
		{
			if (match.test(k)) return k;
			Component inner = k instanceof Container kc ? find(kc, match) : null;
			if (inner != null) return inner;
		}
		return null;
	}

	static List<String> standings(JTable t)
	{
		List<String> out = new ArrayList<>();
		// Columns 2 and 3 are joined with a space in display order, giving entries such as "RHS
		// 4".
		for (int r = 0; r < t.getRowCount(); r++) out.add(t.getValueAt(r, 2) + " " + t.getValueAt(r, 3));
		return out;
	}

	static void until(java.util.concurrent.Callable<Boolean> check) throws Exception
	{
		// Five-second limit, checking every 50 ms; the check runs through edt like the other Swing
		// reads.
		long end = System.currentTimeMillis() + 5000;
		while (!edt(check))
		{
			assertTrue(System.currentTimeMillis() < end, "condition not met in time");
			Thread.sleep(50);
		}
	}

	/** The first worksheet of a workbook, as XML text. */
	static String sheetXml(File xlsx) throws Exception
	{
		// The whole file is read into memory and its zip entries scanned for the first worksheet;
		// the text is decoded as UTF-8 so accented names compare as written.
		try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(Files.readAllBytes(xlsx.toPath()))))
		{
			for (ZipEntry e; (e = in.getNextEntry()) != null; )
				if (e.getName().equals("xl/worksheets/sheet1.xml")) return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		throw new AssertionError("no sheet in " + xlsx);
	}
}
