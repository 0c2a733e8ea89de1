/*
 * Tests that the workbooks written by MeetSheetExporter.write and Report.xlsx unzip into a valid
 * spreadsheet package and keep their cell values and styles. Book unzips the bytes and parses
 * every entry as namespace-aware XML. It checks the required parts and content types, then follows
 * each sheet's r:id through the workbook relationships to its sheet part and collects cells and
 * row numbers. style() flattens a cell's style into one string, so each test can compare a whole
 * style with a single assertEquals.
 */
package torlalor.export;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/** Workbooks from MeetSheetExporter and Report.xlsx() are real OOXML packages that keep values and styles. */
class XlsxWorkbookTest
{
	/** An unzipped workbook: parsed parts, sheet names in order, cells per sheet ("A1" -> value, style). */
	static final class Book
	{
		/**
		 * Keyed by zip entry name; every entry must parse as XML, or the constructor throws.
		 */
		final Map<String, Document> parts = new HashMap<>();
		/**
		 * The same entries as UTF-8 text, for substring checks such as the content-type overrides.
		 */
		final Map<String, String> raw = new HashMap<>();
		final List<String> sheetNames = new ArrayList<>();
		/**
		 * One map per sheet in workbook order, from a reference such as "A1" to {text content, s
		 * attribute}; s is empty when a cell has none.
		 */
		final List<Map<String, String[]>> cells = new ArrayList<>();
		/**
		 * Row r numbers per sheet in document order, so a test can check that they ascend.
		 */
		final List<List<Integer>> rowOrder = new ArrayList<>();

		Book(byte[] zip) throws Exception
		{
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			// Without namespace awareness, getAttributeNS could not read the relationship id of
			// each sheet.
			f.setNamespaceAware(true);
			try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip)))
			{
				for (ZipEntry e; (e = in.getNextEntry()) != null; )
				{
					// readAllBytes stops at the end of the current entry, so each part is read
					// separately.
					byte[] bytes = in.readAllBytes();
					raw.put(e.getName(), new String(bytes, java.nio.charset.StandardCharsets.UTF_8));
					parts.put(e.getName(), f.newDocumentBuilder().parse(new ByteArrayInputStream(bytes)));
				}
			}
			for (String part : List.of("[Content_Types].xml", "_rels/.rels", "xl/workbook.xml",
				"xl/_rels/workbook.xml.rels", "xl/styles.xml"))
				assertTrue(parts.containsKey(part), part);
			String types = raw.get("[Content_Types].xml");
			// The package must declare the workbook part with the spreadsheet main content type.
			assertTrue(types.contains("/xl/workbook.xml") && types.contains("spreadsheetml.sheet.main+xml"));
			NodeList sheets = parts.get("xl/workbook.xml").getElementsByTagName("sheet");
			Map<String, String> targets = new HashMap<>();
			NodeList rels = parts.get("xl/_rels/workbook.xml.rels").getElementsByTagName("Relationship");
			// Maps each relationship Id to its Target, to resolve the sheets' ids.
			for (int i = 0; i < rels.getLength(); i++)
				targets.put(((Element) rels.item(i)).getAttribute("Id"), ((Element) rels.item(i)).getAttribute("Target"));
			for (int i = 0; i < sheets.getLength(); i++)
			{
				Element s = (Element) sheets.item(i);
				sheetNames.add(s.getAttribute("name"));
				// Targets are relative to xl/, so a Target of worksheets/sheet1.xml becomes
				// xl/worksheets/sheet1.xml.
				String part = "xl/" + targets.get(s.getAttributeNS(
					"http://schemas.openxmlformats.org/officeDocument/2006/relationships", "id"));
				assertTrue(parts.containsKey(part), part);
				// Every sheet part needs its own entry in the content types.
				assertTrue(types.contains("/" + part));
				Map<String, String[]> map = new HashMap<>();
				List<Integer> order = new ArrayList<>();
				NodeList rows = parts.get(part).getElementsByTagName("row");
				for (int r = 0; r < rows.getLength(); r++)
					order.add(Integer.valueOf(((Element) rows.item(r)).getAttribute("r")));
				NodeList cs = parts.get(part).getElementsByTagName("c");
				for (int c = 0; c < cs.getLength(); c++)
				{
					Element cell = (Element) cs.item(c);
					// The value is the cell's whole text content, so tests see the literal text
					// written into the cell.
					map.put(cell.getAttribute("r"), new String[] {cell.getTextContent(), cell.getAttribute("s")});
				}
				cells.add(map);
				rowOrder.add(order);
			}
		}

		/**
		 * Throws NullPointerException when the sheet has no cell at that reference.
		 */
		String value(int sheet, String ref) { return cells.get(sheet).get(ref)[0]; }

		/** The style of a cell as "numFmt|bold|italic|size|font|fill|align|border(left,bottom)". */
		String style(int sheet, String ref)
		{
			// The s index picks a position in cellXfs; the fontId, fillId and borderId then pick
			// positions among all font, fill and border elements. A declared numFmt replaces the
			// id with its formatCode, otherwise the built-in id stays, such as "0". The size is
			// parsed as a double, so it always prints like 14.0. A missing fill colour, alignment
			// or border side becomes empty, giving "|||," for a bare cell. An empty s makes
			// parseInt throw.
			Document st = parts.get("xl/styles.xml");
			Element xf = (Element) ((Element) st.getElementsByTagName("cellXfs").item(0)).getElementsByTagName("xf")
				.item(Integer.parseInt(cells.get(sheet).get(ref)[1]));
			String fmt = xf.getAttribute("numFmtId");
			NodeList fmts = st.getElementsByTagName("numFmt");
			for (int i = 0; i < fmts.getLength(); i++)
				if (((Element) fmts.item(i)).getAttribute("numFmtId").equals(fmt)) fmt = ((Element) fmts.item(i)).getAttribute("formatCode");
			Element font = (Element) st.getElementsByTagName("font").item(Integer.parseInt(xf.getAttribute("fontId")));
			Element fill = (Element) st.getElementsByTagName("fill").item(Integer.parseInt(xf.getAttribute("fillId")));
			Element border = (Element) st.getElementsByTagName("border").item(Integer.parseInt(xf.getAttribute("borderId")));
			NodeList fg = fill.getElementsByTagName("fgColor");
			NodeList al = xf.getElementsByTagName("alignment");
			return fmt + "|" + (font.getElementsByTagName("b").getLength() > 0) + "|" + (font.getElementsByTagName("i").getLength() > 0)
				+ "|" + Double.parseDouble(((Element) font.getElementsByTagName("sz").item(0)).getAttribute("val"))
				+ "|" + ((Element) font.getElementsByTagName("name").item(0)).getAttribute("val")
				+ "|" + (fg.getLength() > 0 ? ((Element) fg.item(0)).getAttribute("rgb") : "")
				+ "|" + (al.getLength() > 0 ? ((Element) al.item(0)).getAttribute("horizontal") : "")
				+ "|" + ((Element) border.getElementsByTagName("left").item(0)).getAttribute("style")
				+ "," + ((Element) border.getElementsByTagName("bottom").item(0)).getAttribute("style");
		}
	}

	/**
	 * Three teams of 17 each. The DNS skier is added before the finisher, so the exporter's sort
	 * must swap them. The finisher's name holds XML special characters to test escaping.
	 */
	static MeetSheetExporter.Division division(String name)
	{
		MeetSheetExporter.Division d = new MeetSheetExporter.Division();
		d.name = name;
		for (String t : new String[] {"RHS", "WHS", "ELK"}) d.teams.add(new MeetSheetExporter.TeamLine(t, 17));
		MeetSheetExporter.SkierRow a = new MeetSheetExporter.SkierRow();
		a.name = "Zoë <Ångström> & Co";
		a.team = "RHS";
		a.bib = "12";
		a.counter = true;
		a.timeOut = 30.0;
		a.timeIn = 5430.0;
		// total equals timeIn minus timeOut: 5430 − 30 = 5400 seconds.
		a.total = 5400.0;
		a.place = 1;
		a.counterPlace = 1;
		MeetSheetExporter.SkierRow b = new MeetSheetExporter.SkierRow();
		b.name = "Bo Lund";
		b.team = "WHS";
		b.bib = "A7";
		b.dns = true;
		d.skiers.add(b);
		d.skiers.add(a);
		return d;
	}

	/**
	 * Two of the division names differ only by "/", and the third is made of characters that sheet
	 * names forbid.
	 */
	@Test
	void meetSheetKeepsValuesStylesAndMakesValidUniqueSheetNames() throws Exception
	{
		MeetSheetExporter.Meet meet = new MeetSheetExporter.Meet();
		meet.mode = MeetSheetExporter.Mode.FINAL;
		meet.raceName = "Snow Cup";
		meet.raceDate = new GregorianCalendar(2025, 0, 18).getTime();
		for (String name : new String[] {"14 & Under/Open", "14 & Under Open", "[Varsity]: Boys?*"})
			meet.divisions.add(division(name));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		MeetSheetExporter.write(out, meet);
		Book book = new Book(out.toByteArray());

		assertEquals(3, book.sheetNames.size());
		Set<String> seen = new HashSet<>();
		for (String n : book.sheetNames)
		{
			// Sheet names must be 1 to 31 characters long and contain none of [ ] : * ? / \;
			// uniqueness is checked ignoring case.
			assertFalse(n.isEmpty() || n.length() > 31 || n.matches(".*[\\[\\]:*?/\\\\].*"), n);
			assertTrue(seen.add(n.toLowerCase()), "duplicate sheet name " + n);
		}
		// The "/" in the first name becomes a space, so the second division needs a different
		// sheet name.
		assertEquals("14 & Under Open", book.sheetNames.get(0));

		// Row 5 (date) is written after the team rows 3..5, yet rows must come out ascending.
		List<Integer> rows = book.rowOrder.get(0);
		for (int i = 1; i < rows.size(); i++) assertTrue(rows.get(i) > rows.get(i - 1), rows.toString());

		// The title cell keeps the division name unchanged, slash included.
		assertEquals("14 & Under/Open Snow Cup", book.value(0, "A1"));
		// The race date is stored as a day serial number and shown through the d-mmm-yy format.
		assertEquals(45675.0, Double.parseDouble(book.value(0, "A5")));
		assertEquals("d-mmm-yy|true|false|12.0|Arial||left|,", book.style(0, "A5"));
		assertEquals("ELK", book.value(0, "C5"));
		assertEquals(17.0, Double.parseDouble(book.value(0, "D5")));
		assertEquals("Name", book.value(0, "A11"));
		assertEquals("0|false|false|14.0|Arial|FFFFFF00|center|thin,thin", book.style(0, "A11"));
		// The finisher sorts first; the DNS racer is last and carries the double bottom border.
		assertEquals("Zoë <Ångström> & Co", book.value(0, "A12"));
		assertEquals("x", book.value(0, "B12"));
		assertEquals(12.0, Double.parseDouble(book.value(0, "D12")));
		// Times are fractions of a day: 5400 / 86400 = 0.0625, shown as [h]:mm:ss.0.
		assertEquals(5400 / 86400.0, Double.parseDouble(book.value(0, "G12")), 1e-12);
		assertEquals("[h]:mm:ss.0|false|false|14.0|Arial||center|thin,thin", book.style(0, "G12"));
		// The place may be written as 1 or 1.0; stripping ".0" accepts both.
		assertEquals("1", book.value(0, "I12").replace(".0", ""));
		assertEquals("A7", book.value(0, "D13"));
		assertEquals("DNS", book.value(0, "G13"));
		assertEquals("0|false|false|14.0|Arial||center|thin,double", book.style(0, "G13"));
		assertEquals("", book.value(0, "F13"));
		assertEquals("0|false|false|14.0|Cambria||left|thin,double", book.style(0, "A13"));
	}

	@Test
	void reportWorkbookKeepsSectionsValuesAndBoldRows() throws Exception
	{
		// Both sections reduce to the same sheet name, so the second gets a " 2" suffix. Headers
		// land in row 4 and data starts in row 5.
		Report report = new Report();
		report.title = "Penalty Report";
		report.subtitle = "Snow Cup";
		for (String name : new String[] {"14 & Under/Open", "14 & Under Open"})
		{
			Report.Section s = new Report.Section();
			s.name = name;
			s.headers = new String[] {"Place", "Name", "Penalty"};
			// Column index 1 is column B, which is left-aligned while the others are centred.
			s.leftColumns.add(1);
			s.rows.add(new String[] {"1", "Ann Berg", "0:30"});
			s.rows.add(new String[] {"", "Total", null});
			// boldRows index 1 is the second data row, row 6, which also gets the light fill.
			s.boldRows.add(1);
			report.sections.add(s);
		}
		Book book = new Book(report.xlsx());

		assertEquals(List.of("14 & Under Open", "14 & Under Open 2"), book.sheetNames);
		assertEquals("Penalty Report - 14 & Under/Open", book.value(0, "A1"));
		// The title has a bold font but no fill, alignment or border, hence the empty fields.
		assertEquals("0|true|false|14.0|Arial|||,", book.style(1, "A1"));
		assertEquals("Snow Cup", book.value(1, "A2"));
		assertEquals("Penalty", book.value(1, "C4"));
		assertEquals("0|true|false|10.0|Arial|FFFFFF00|center|thin,thin", book.style(1, "C4"));
		assertEquals("Ann Berg", book.value(1, "B5"));
		assertEquals("0|false|false|10.0|Arial||left|thin,thin", book.style(1, "B5"));
		assertEquals("0:30", book.value(1, "C5"));
		assertEquals("Total", book.value(1, "B6"));
		assertEquals("0|true|false|10.0|Arial|FFEDF2FC|left|thin,thin", book.style(1, "B6"));
		// A null in the section's row becomes an empty cell.
		assertEquals("", book.value(1, "C6"));
	}
}
