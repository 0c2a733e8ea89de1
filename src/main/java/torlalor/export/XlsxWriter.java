/*
 * Builds a workbook in memory and writes it as a zip of XML parts. Each Style is turned into XML
 * fragments for a font, fill, border and number format; identical fragments share one index, and
 * their combination becomes a cellXfs entry whose index is what cell writes take. Sheets keep each
 * cell as finished XML in row and column maps, so write order does not matter. write then emits
 * the content types, relationships, workbook, styles and each sheet, numbering sheets 1 to n the
 * same way across those parts.
 */
package torlalor.export;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * A small .xlsx (OOXML) writer: styled text, number and blank cells on any
 * number of sheets, column widths, row heights and page setup. Rows and
 * columns are 1-based; cells may be written in any order and the last write
 * to a cell wins.
 */
public final class XlsxWriter
{
	public enum HAlign { LEFT, CENTER }

	public enum Bottom { DOUBLE }

	/** A cell look; register it with {@link XlsxWriter#style(Style)}. */
	public static final class Style
	{
		String fontName = "Calibri", numFmt, fill;
		double size = 11;
		boolean bold, italic, box;
		HAlign align;
		Bottom bottom;

		public Style font(String name, double points) { fontName = name; size = points; return this; }
		public Style bold() { bold = true; return this; }
		public Style italic() { italic = true; return this; }
		public Style align(HAlign a) { align = a; return this; }
		public Style numFmt(String code) { numFmt = code; return this; }
		/** Solid fill, "RRGGBB". */
		public Style fill(String rgb) { fill = rgb; return this; }
		/** Thin border on all four sides. */
		public Style box() { box = true; return this; }
		public Style bottom(Bottom b) { bottom = b; return this; }

		/**
		 * Gives an independent Style to vary; style() keeps only the XML built at call time, so
		 * changing a Style after registering it does not affect cells already given its index.
		 */
		public Style copy()
		{
			Style s = new Style().font(fontName, size);
			s.numFmt = numFmt; s.fill = fill; s.bold = bold; s.italic = italic;
			s.box = box; s.align = align; s.bottom = bottom;
			return s;
		}
	}

	/** One worksheet. */
	public final class Sheet
	{
		final String name;
		public boolean landscape;
		/**
		 * Row number to column number to finished cell XML; the TreeMaps keep rows and cells in
		 * ascending order, which the sheet XML needs.
		 */
		final TreeMap<Integer, TreeMap<Integer, String>> rows = new TreeMap<>();
		final TreeMap<Integer, Double> heights = new TreeMap<>();
		final TreeMap<Integer, Double> widths = new TreeMap<>();
		int fitHeight = -1; // -1 = no fitting, 0 = any number of pages tall

		Sheet(String name) { this.name = name; }

		public void colWidth(int col, double width) { widths.put(col, width); }
		public Sheet rowHeight(int row, double points) { heights.put(row, points); return this; }
		public void fitToOnePage() { fitHeight = 1; }
		public void fitToOnePageWide() { fitHeight = 0; }

		public Sheet text(int row, int col, String text, int style)
		{
			// Inline strings keep the text in the sheet itself, so no shared-string table is
			// written; xml:space preserve keeps leading and trailing spaces.
			return put(row, col, style, " t=\"inlineStr\"><is><t xml:space=\"preserve\">" + esc(text) + "</t></is></c>");
		}

		public Sheet number(int row, int col, double value, int style)
		{
			// The value is written in Double.toString form, e.g. 12.5 as 12.5 and 3 as 3.0.
			return put(row, col, style, "><v>" + value + "</v></c>");
		}

		public Sheet blank(int row, int col, int style) { return put(row, col, style, "/>"); }

		private Sheet put(int row, int col, int style, String tail)
		{
			// A second write to the same cell replaces the earlier XML.
			rows.computeIfAbsent(row, r -> new TreeMap<>())
				.put(col, "<c r=\"" + ref(row, col) + "\" s=\"" + style + "\"" + tail);
			return this;
		}

		String xml()
		{
			StringBuilder b = new StringBuilder(HEAD).append("<worksheet xmlns=\"").append(MAIN)
				.append("\" xmlns:r=\"").append(REL).append("\">");
			// Elements follow the fixed order the sheet schema requires: sheet properties,
			// columns, data, margins, page setup.
			if (fitHeight >= 0) b.append("<sheetPr><pageSetUpPr fitToPage=\"1\"/></sheetPr>");
			if (!widths.isEmpty())
			{
				b.append("<cols>");
				widths.forEach((c, w) -> b.append("<col min=\"").append(c).append("\" max=\"").append(c)
					.append("\" width=\"").append(w).append("\" customWidth=\"1\"/>"));
				b.append("</cols>");
			}
			b.append("<sheetData>");
			// Rows that have only a height and no cells still get a row element, so their height
			// applies.
			TreeMap<Integer, Boolean> all = new TreeMap<>();
			rows.keySet().forEach(r -> all.put(r, true));
			heights.keySet().forEach(r -> all.put(r, true));
			for (int r : all.keySet())
			{
				b.append("<row r=\"").append(r).append('"');
				if (heights.containsKey(r)) b.append(" ht=\"").append(heights.get(r)).append("\" customHeight=\"1\"");
				b.append('>');
				rows.getOrDefault(r, new TreeMap<>()).values().forEach(b::append);
				b.append("</row>");
			}
			b.append("</sheetData><pageMargins left=\"0.5\" right=\"0.5\" top=\"0.75\" bottom=\"0.75\" header=\"0.3\" footer=\"0.3\"/>")
				.append("<pageSetup orientation=\"").append(landscape ? "landscape" : "portrait").append('"');
			// fitToWidth 1 with fitToHeight 0 means one page wide and as many tall as needed; with
			// fitToHeight 1 the whole sheet fits one page.
			if (fitHeight >= 0) b.append(" fitToWidth=\"1\" fitToHeight=\"").append(fitHeight).append('"');
			return b.append("/></worksheet>").toString();
		}
	}

	static final String HEAD = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\n";
	static final String MAIN = "http://schemas.openxmlformats.org/spreadsheetml/2006/main";
	static final String REL = "http://schemas.openxmlformats.org/officeDocument/2006/relationships";
	static final String PKG = "http://schemas.openxmlformats.org/package/2006/";

	private final List<Sheet> sheets = new ArrayList<>();
	private final List<String> sheetNames = new ArrayList<>();
	// Parts of styles.xml; index 0 of each is the default every cell without a style uses.
	private final List<String> fonts = new ArrayList<>(List.of("<font><sz val=\"11\"/><name val=\"Calibri\"/></font>"));
	/**
	 * The first two fills are the reserved pair (none and gray125), so the first solid fill gets
	 * index 2.
	 */
	private final List<String> fills = new ArrayList<>(List.of("<fill><patternFill patternType=\"none\"/></fill>",
		"<fill><patternFill patternType=\"gray125\"/></fill>"));
	private final List<String> borders = new ArrayList<>(List.of("<border><left/><right/><top/><bottom/><diagonal/></border>"));
	/**
	 * Custom formats only; entry i gets id 164 + i, the first id free for custom formats.
	 */
	private final List<String> numFmts = new ArrayList<>();
	private final List<String> xfs = new ArrayList<>(List.of("<xf numFmtId=\"0\" fontId=\"0\" fillId=\"0\" borderId=\"0\" xfId=\"0\"/>"));

	/** Registers a style (a snapshot of it) and returns its index for cell writes. */
	public int style(Style s)
	{
		int font = index(fonts, "<font>" + (s.bold ? "<b/>" : "") + (s.italic ? "<i/>" : "")
			+ "<sz val=\"" + s.size + "\"/><name val=\"" + esc(s.fontName) + "\"/></font>");
		// The "FF" prefix makes the RGB an opaque ARGB colour, e.g. "FFFF00" becomes "FFFFFF00".
		int fill = s.fill == null ? 0 : index(fills, "<fill><patternFill patternType=\"solid\"><fgColor rgb=\"FF"
			+ s.fill + "\"/><bgColor indexed=\"64\"/></patternFill></fill>");
		// thin is the tail shared by each side: a thin automatic-colour line when box is set,
		// otherwise an empty side; a double bottom replaces only the bottom side's tail.
		String thin = s.box ? " style=\"thin\"><color auto=\"1\"/></" : "></";
		String bottom = s.bottom == Bottom.DOUBLE ? " style=\"double\"><color auto=\"1\"/></" : thin;
		int border = index(borders, "<border><left" + thin + "left><right" + thin + "right><top" + thin
			+ "top><bottom" + bottom + "bottom><diagonal/></border>");
		// Example: the first custom format registered gets id 164 and a second distinct one 165;
		// registering the first again gives 164, because index() finds the same string.
		int fmt = s.numFmt == null ? 0 : 164 + index(numFmts, s.numFmt);
		// The xf XML is compared as text, so two Style objects with the same settings get the same
		// index.
		return index(xfs, "<xf numFmtId=\"" + fmt + "\" fontId=\"" + font + "\" fillId=\"" + fill
			+ "\" borderId=\"" + border + "\" xfId=\"0\"" + (fmt > 0 ? " applyNumberFormat=\"1\"" : "")
			+ " applyFont=\"1\" applyFill=\"1\" applyBorder=\"1\""
			+ (s.align == null ? "/>" : " applyAlignment=\"1\"><alignment horizontal=\""
				+ s.align.name().toLowerCase(Locale.ROOT) + "\"/></xf>"));
	}

	/** Adds a sheet; the name is made a valid sheet name, unique in the workbook. */
	public Sheet addSheet(String name)
	{
		// A null name is treated as empty before Report.sheetName makes it valid and unique
		// against sheetNames.
		Sheet s = new Sheet(Report.sheetName(name == null ? "" : name, sheetNames));
		sheets.add(s);
		return s;
	}

	public void write(OutputStream out) throws IOException
	{
		ZipOutputStream zip = new ZipOutputStream(out);
		StringBuilder types = new StringBuilder(HEAD).append("<Types xmlns=\"").append(PKG).append("content-types\">")
			.append("<Default Extension=\"rels\" ContentType=\"application/vnd.openxmlformats-package.relationships+xml\"/>")
			.append("<Default Extension=\"xml\" ContentType=\"application/xml\"/>")
			.append("<Override PartName=\"/xl/workbook.xml\" ContentType=\"application/vnd.openxmlformats-officedocument.spreadsheetml.sheet.main+xml\"/>")
			.append("<Override PartName=\"/xl/styles.xml\" ContentType=\"application/vnd.openxmlformats-officedocument.spreadsheetml.styles+xml\"/>");
		StringBuilder book = new StringBuilder(HEAD).append("<workbook xmlns=\"").append(MAIN)
			.append("\" xmlns:r=\"").append(REL).append("\"><sheets>");
		StringBuilder rels = new StringBuilder(HEAD).append("<Relationships xmlns=\"").append(PKG).append("relationships\">");
		// Sheet i is part sheet i.xml, sheetId i and relationship rIdi in all three lists, so the
		// parts refer to each other consistently.
		for (int i = 1; i <= sheets.size(); i++)
		{
			types.append("<Override PartName=\"/xl/worksheets/sheet").append(i)
				.append(".xml\" ContentType=\"application/vnd.openxmlformats-officedocument.spreadsheetml.worksheet+xml\"/>");
			book.append("<sheet name=\"").append(esc(sheets.get(i - 1).name)).append("\" sheetId=\"").append(i)
				.append("\" r:id=\"rId").append(i).append("\"/>");
			rels.append("<Relationship Id=\"rId").append(i).append("\" Type=\"").append(REL)
				.append("/worksheet\" Target=\"worksheets/sheet").append(i).append(".xml\"/>");
		}
		// The styles relationship takes the id after the last sheet, so it never clashes with a
		// sheet's id.
		rels.append("<Relationship Id=\"rId").append(sheets.size() + 1).append("\" Type=\"").append(REL)
			.append("/styles\" Target=\"styles.xml\"/></Relationships>");
		entry(zip, "[Content_Types].xml", types.append("</Types>").toString());
		entry(zip, "_rels/.rels", HEAD + "<Relationships xmlns=\"" + PKG + "relationships\"><Relationship Id=\"rId1\" Type=\""
			+ REL + "/officeDocument\" Target=\"xl/workbook.xml\"/></Relationships>");
		entry(zip, "xl/workbook.xml", book.append("</sheets></workbook>").toString());
		entry(zip, "xl/_rels/workbook.xml.rels", rels.toString());
		entry(zip, "xl/styles.xml", styles());
		for (int i = 1; i <= sheets.size(); i++) entry(zip, "xl/worksheets/sheet" + i + ".xml", sheets.get(i - 1).xml());
		// finish completes the zip without closing out, so the caller still owns the stream and
		// must close it.
		zip.finish();
	}

	private String styles()
	{
		StringBuilder b = new StringBuilder(HEAD).append("<styleSheet xmlns=\"").append(MAIN).append("\">");
		if (!numFmts.isEmpty())
		{
			b.append("<numFmts count=\"").append(numFmts.size()).append("\">");
			for (int i = 0; i < numFmts.size(); i++)
				b.append("<numFmt numFmtId=\"").append(164 + i).append("\" formatCode=\"").append(esc(numFmts.get(i))).append("\"/>");
			b.append("</numFmts>");
		}
		list(b, "fonts", fonts);
		list(b, "fills", fills);
		list(b, "borders", borders);
		// One base cell style, which every xf above refers to through xfId 0.
		b.append("<cellStyleXfs count=\"1\"><xf numFmtId=\"0\" fontId=\"0\" fillId=\"0\" borderId=\"0\"/></cellStyleXfs>");
		list(b, "cellXfs", xfs);
		return b.append("<cellStyles count=\"1\"><cellStyle name=\"Normal\" xfId=\"0\" builtinId=\"0\"/></cellStyles></styleSheet>").toString();
	}

	private static void list(StringBuilder b, String tag, List<String> items)
	{
		b.append('<').append(tag).append(" count=\"").append(items.size()).append("\">");
		items.forEach(b::append);
		b.append("</").append(tag).append('>');
	}

	private static int index(List<String> list, String item)
	{
		// Linear search; returns the position of an equal string or appends the new one at the
		// end.
		int i = list.indexOf(item);
		if (i >= 0) return i;
		list.add(item);
		return list.size() - 1;
	}

	private static void entry(ZipOutputStream zip, String name, String xml) throws IOException
	{
		zip.putNextEntry(new ZipEntry(name));
		zip.write(xml.getBytes(StandardCharsets.UTF_8));
		zip.closeEntry();
	}

	/** "A1"-style reference, e.g. row 3, column 28 gives "AB3". */
	static String ref(int row, int col)
	{
		String letters = "";
		// Bijective base 26: column 26 gives Z (c then becomes 0), and column 27 gives A and then
		// another A, i.e. AA.
		for (int c = col; c > 0; c = (c - 1) / 26) letters = (char) ('A' + (c - 1) % 26) + letters;
		return letters + row;
	}

	/** XML text: markup characters escaped, characters XML cannot hold dropped. */
	static String esc(String s)
	{
		// Characters outside the XML 1.0 character ranges, such as most control characters, are
		// dropped first; & is escaped before the other entities so their ampersands are not
		// escaped again.
		return s.replaceAll("[^\\x09\\x0A\\x0D\\x20-\\uD7FF\\uE000-\\uFFFD\\x{10000}-\\x{10FFFF}]", "")
			.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
