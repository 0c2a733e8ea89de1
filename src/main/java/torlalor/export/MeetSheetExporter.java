package torlalor.export;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

/**
 * Renders a meet as a styled, multi-sheet .xlsx using XlsxWriter, one
 * worksheet per division.
 *
 * Each sheet has a fixed 10-column layout (A-J):
 *   A=Name  B=C(ounter flag)  C=Team  D=Bib  E=Time Out  F=Time In  G=Total
 *   H=gap   I=Place  J=Team Score
 * followed, outside START mode, by dynamic columns from column L: one per
 * leg, then Shooting, Penalty and Members when enabled.
 *
 * Times are written as fractions of a day with [h] formats so they can
 * exceed 24 hours; unknown times are blank. Skiers without a place may show
 * "DNS" or "DNF" in Total.
 */
public final class MeetSheetExporter
{
	/**
	 * START writes a start list with no times, places or dynamic columns. PROVISIONAL and FINAL
	 * differ only in the caption and in how an unplaced, unmarked skier is shown.
	 */
	public enum Mode
	{
		START, PROVISIONAL, FINAL
	}

	// ================= Data model =================

	/** One skier row as shown in the GUI tables. */
	public static final class SkierRow
	{
		public String name = "";
		public String uuid = "";
		/** First and last name. */
		public String first = "";
		public String last = "";
		/** Counts toward the team score (shown as "x" in column C). */
		public boolean counter;
		public String team = "";
		public String bib = "";
		/** Time columns in seconds; null = blank. */
		public Double timeOut;
		public Double timeIn;
		public Double total;
		/** Overall place. 1..N = finished; null = none / DNS / DNF. */
		public Integer place;
		/** Team-score position when counting this skier (else null). */
		public Integer counterPlace;
		/** Did not start: shows "DNS" in Total. */
		public boolean dns;
		/** Did not finish: shows "DNF" in Total. */
		public boolean dnf;
		/** Leg times, one per leg (element null = leg not timed). */
		public Double[] legs = new Double[0];
		/** Penalty in seconds, or null when none. */
		public Double penalty;
		/** Biathlon shooting string. */
		public String shooting = "";
		/** Relay team member names. */
		public List<String> members = new ArrayList<String>();
	}

	/** A team's line for the left block: code + its computed team score. */
	public static final class TeamLine
	{
		public String team;
		/** Team score; null in START mode (no race yet). */
		public Integer total;

		public TeamLine(String team, Integer total)
		{
			this.team = team;
			this.total = total;
		}
	}

	/** One division = one worksheet. */
	public static final class Division
	{
		public String name = "";
		public final List<SkierRow> skiers = new ArrayList<SkierRow>();
		public final List<TeamLine> teams = new ArrayList<TeamLine>();
	}

	/** Meet-wide metadata. */
	public static final class Meet
	{
		public String raceName = "";
		public String hostedBy = "";
		public Date raceDate = null;
		public Date generatedAt = new Date();
		public Mode mode = Mode.FINAL;
		public final List<Division> divisions = new ArrayList<Division>();
		/** Scoring problems found while building, prefixed with the division name. */
		public final List<String> warnings = new ArrayList<String>();
		/** Leg names; one dynamic column per leg. Empty -> no leg columns. */
		public List<String> legNames = new ArrayList<String>();
		/** Shooting column shown. */
		public boolean showShooting;
		/** Penalty column shown; true when any row has a penalty. */
		public boolean showPenalty;
		/** Members column shown (relay races). */
		public boolean relay;

		/**
		 * Headers for the dynamic columns: the legs, then Shooting, Penalty
		 * and Members when enabled.
		 */
		public List<String> extraHeaders()
		{
			List<String> headers = new ArrayList<String>();
			for (String name : legNames)
			{
				headers.add(name);
			}
			if (showShooting)
			{
				headers.add("Shooting");
			}
			if (showPenalty)
			{
				headers.add("Penalty");
			}
			if (relay)
			{
				headers.add("Members");
			}
			return headers;
		}

		/**
		 * Cell values for one row, parallel to {@link #extraHeaders()}: a leg
		 * column holds its time (null = blank), the shooting column holds the
		 * shooting string, the penalty column holds the seconds (null = blank)
		 * and the members column the names joined by " / ".
		 */
		public List<Object> extraCells(SkierRow row)
		{
			List<Object> cells = new ArrayList<Object>();
			for (int i = 0; i < legNames.size(); i++)
			{
				// A row with fewer leg times than legNames gets blanks for the remaining legs.
				cells.add(i < row.legs.length ? row.legs[i] : null);
			}
			if (showShooting)
			{
				cells.add(row.shooting == null ? "" : row.shooting);
			}
			if (showPenalty)
			{
				cells.add(row.penalty != null && row.penalty > 0 ? row.penalty : null);
			}
			if (relay)
			{
				// String.join throws on a null list, so members must be non-null.
				cells.add(String.join(" / ", row.members));
			}
			return cells;
		}
	}

	// ================= Layout constants =================

	static final double[] WIDTHS = {24.86, 1.86, 11.14, 6.29, 12.14, 15.14, 12.00, 0.50, 9.71, 15.71};
	/**
	 * Parallel to WIDTHS, so entry c-1 is column c. Column H is the unlabeled gap.
	 */
	static final String[] HEADERS = {
		"Name", "C", "Team", "Bib #", "Time Out", "Time In", "Total", "", "Place", "Team Score"
	};
	// Time Out / Time In / Total are elapsed durations; [h] lets them exceed 24h.
	static final String FMT_OUT = "[h]:mm:ss";
	static final String FMT_TIME = "[h]:mm:ss.0";

	/** Columns (1-based) of the left block, for readable cell writes. */
	static final int COL_NAME = 1, COL_C = 2, COL_TEAM = 3, COL_BIB = 4,
	    COL_OUT = 5, COL_IN = 6, COL_TOTAL = 7, COL_GAP = 8, COL_PLACE = 9,
	    COL_SCORE = 10;

	private MeetSheetExporter() {}

	/** Writes the workbook to a file. */
	public static void write(File file, Meet meet) throws IOException
	{
		// The stream is closed even when writing fails, and a failed write can leave a partial
		// file.
		OutputStream out = new java.io.BufferedOutputStream(new java.io.FileOutputStream(file));
		try
		{
			write(out, meet);
		}
		finally
		{
			out.close();
		}
	}

	/** Writes the workbook as .xlsx to any stream. */
	public static void write(OutputStream out, Meet meet) throws IOException
	{
		XlsxWriter wb = new XlsxWriter();
		Styles s = new Styles(wb);

		// A workbook needs at least one sheet. The placeholder is added to the caller's meet and
		// stays there afterwards.
		if (meet.divisions.isEmpty())
		{
			Division placeholder = new Division();
			placeholder.name = "Results";
			meet.divisions.add(placeholder);
		}
		for (Division division : meet.divisions)
		{
			writeDivision(wb, s, meet, division);
		}

		wb.write(out);
	}

	// ================= Styles (one set per workbook) =================

	static final class Styles
	{
		/**
		 * Each style is registered once per workbook and referenced by the index that wb.style
		 * returns.
		 */
		final int title, hostedBy, teamCode, teamTotal, date, note, header;
		/** Per-column data styles, indexed by column (1-based, 1..10). */
		final int[] data = new int[11];
		final int[] dataLast = new int[11]; // double bottom border for the last row
		final int dataTotalText, dataTotalTextLast; // centered text for DNS/DNF

		Styles(XlsxWriter wb)
		{
			title = wb.style(new XlsxWriter.Style().font("Arial", 14).italic());
			hostedBy = title;
			teamCode = wb.style(new XlsxWriter.Style().font("Arial", 14)); // regular
			teamTotal = wb.style(new XlsxWriter.Style().font("Arial", 14).align(XlsxWriter.HAlign.CENTER));
			date = wb.style(new XlsxWriter.Style().font("Arial", 12).bold().align(XlsxWriter.HAlign.LEFT).numFmt("d-mmm-yy"));
			note = wb.style(new XlsxWriter.Style().font("Arial", 12).bold().align(XlsxWriter.HAlign.LEFT));
			header = wb.style(new XlsxWriter.Style().font("Arial", 14)
			    .fill("FFFF00").align(XlsxWriter.HAlign.CENTER).box());

			// Base (non-last-row) data styles. Name is left-aligned, team code
			// centered, time cells use [h] number formats, Place/Score
			// centered. The gap column is 10pt with a box.
			XlsxWriter.Style[] base = new XlsxWriter.Style[11];
			base[COL_NAME] = new XlsxWriter.Style().font("Cambria", 14).align(XlsxWriter.HAlign.LEFT).box();
			base[COL_C] = new XlsxWriter.Style().font("Arial", 14).box();
			base[COL_TEAM] = new XlsxWriter.Style().font("Cambria", 14).align(XlsxWriter.HAlign.CENTER).box();
			base[COL_BIB] = new XlsxWriter.Style().font("Arial", 14).align(XlsxWriter.HAlign.CENTER).box();
			base[COL_OUT] = new XlsxWriter.Style().font("Arial", 14).align(XlsxWriter.HAlign.CENTER).numFmt(FMT_OUT).box();
			// Time In / Total share the same look with tenths of a second.
			base[COL_IN] = new XlsxWriter.Style().font("Arial", 14).align(XlsxWriter.HAlign.CENTER).numFmt(FMT_TIME).box();
			base[COL_TOTAL] = new XlsxWriter.Style().font("Arial", 14).align(XlsxWriter.HAlign.CENTER).numFmt(FMT_TIME).box();
			base[COL_GAP] = new XlsxWriter.Style().font("Arial", 10).box();
			base[COL_PLACE] = new XlsxWriter.Style().font("Arial", 14).align(XlsxWriter.HAlign.CENTER).box();
			base[COL_SCORE] = new XlsxWriter.Style().font("Arial", 14).align(XlsxWriter.HAlign.CENTER).box();

			for (int c = 1; c <= 10; c++)
			{
				data[c] = wb.style(base[c]);
				// copy() leaves the base style untouched, so data[c] gets no double border.
				dataLast[c] = wb.style(base[c].copy().bottom(XlsxWriter.Bottom.DOUBLE));
			}
			// DNS and DNF text in Total needs its own style, since the Total data style carries a
			// time format.
			XlsxWriter.Style textStyle = new XlsxWriter.Style().font("Arial", 14).align(XlsxWriter.HAlign.CENTER).box();
			dataTotalText = wb.style(textStyle);
			dataTotalTextLast = wb.style(textStyle.copy().bottom(XlsxWriter.Bottom.DOUBLE));
		}
	}

	// ================= Per-division sheet =================

	static void writeDivision(XlsxWriter wb, Styles s, Meet meet, Division division)
	{
		XlsxWriter.Sheet ws = wb.addSheet(division.name);

		for (int c = 1; c <= WIDTHS.length; c++)
		{
			ws.colWidth(c, WIDTHS[c - 1]);
		}
		ws.fitToOnePage();

		// Row 1: title = division name + race name.
		String title = (division.name + " " + (meet.raceName == null ? "" : meet.raceName)).trim();
		ws.rowHeight(1, 18).text(1, COL_NAME, title, s.title);
		ws.rowHeight(2, 18);

		// Row 2: "HOSTED BY" line, when a host is set.
		if (meet.hostedBy != null && !meet.hostedBy.trim().isEmpty())
		{
			ws.text(2, COL_NAME, "HOSTED BY " + meet.hostedBy.trim().toUpperCase(java.util.Locale.ROOT), s.hostedBy);
		}

		// From row 3: one line per team. Team code in C; outside START the
		// team score sits in D, same row.
		int tr = 3;
		for (TeamLine team : division.teams)
		{
			ws.rowHeight(tr, 18).text(tr, COL_TEAM, team.team, s.teamCode);
			// Team scores are written only outside START, and a null total leaves column D empty.
			if (meet.mode != Mode.START && team.total != null)
			{
				ws.number(tr, COL_BIB, team.total.intValue(), s.teamTotal);
			}
			tr++;
		}

		// Row 5: race date as a real date (d-mmm-yy).
		if (meet.raceDate != null)
		{
			// With three or more teams this shares row 5 with the third team line. The date is in
			// column A and teams are in C and D, so neither overwrites the other.
			ws.rowHeight(5, 18).number(5, COL_NAME, excelDate(meet.raceDate), s.date);
		}

		// Column header row: row 11, or lower when the team lines need the room.
		int headerRow = Math.max(11, 3 + division.teams.size() + 2);

		// Row just above the header: mode caption.
		if (meet.mode == Mode.START)
		{
			ws.text(headerRow - 1, COL_NAME, "START LIST", s.note);
		}
		else if (meet.mode == Mode.PROVISIONAL)
		{
			ws.text(headerRow - 1, COL_NAME,
			    "PROVISIONAL RESULTS as of "
			        + new SimpleDateFormat("h:mm a").format(meet.generatedAt)
			        + " (not final)", s.note);
		}
		ws.rowHeight(headerRow, 24.75);
		for (int c = 1; c <= 10; c++)
		{
			ws.text(headerRow, c, HEADERS[c - 1], s.header);
		}
		// No dynamic columns on a start list.
		List<String> extraHeaders = (meet.mode == Mode.START ? new ArrayList<String>() : meet.extraHeaders());
		for (int i = 0; i < extraHeaders.size(); i++)
		{
			// Extras start at column 12 (L), and column K stays free as a separator.
			ws.colWidth(12 + i, 12.5); // durations like 1:47:23.2
			ws.text(headerRow, 12 + i, extraHeaders.get(i), s.header);
		}
		if (!extraHeaders.isEmpty())
		{
			// thin gap column separating the data block from the extras
			ws.colWidth(COL_SCORE + 1, 1.5);
		}

		// Skier rows.
		List<SkierRow> ordered = ordered(division.skiers, meet.mode);
		int row = headerRow + 1;

		for (int i = 0; i < ordered.size(); i++)
		{
			SkierRow skier = ordered.get(i);
			// Only the last skier row gets the double bottom border. A division with no skiers
			// ends at the header row.
			boolean last = (i == ordered.size() - 1);
			int[] st = (last ? s.dataLast : s.data);
			boolean finished = (skier.place != null);

			ws.rowHeight(row, 18);

			ws.text(row, COL_NAME, skier.name, st[COL_NAME]);
			ws.text(row, COL_C, skier.counter ? "x" : "", st[COL_C]);
			ws.text(row, COL_TEAM, skier.team, st[COL_TEAM]);
			putNumberOrText(ws, row, COL_BIB, skier.bib, st[COL_BIB]);
			putTime(ws, row, COL_OUT, skier.timeOut, st[COL_OUT]);

			// Time In / Total states, in priority order:
			//   DNS without a place -> In blank, Total = "DNS" (every mode).
			//   START -> In/Total/Place/Score blank.
			//   DNF without a place -> In blank, Total = "DNF".
			//   Finished -> In, Total, Place and team score.
			//   Otherwise -> In blank; Total = "DNS" in FINAL, blank in
			//     PROVISIONAL.
			if (skier.dns && !finished)
			{
				ws.blank(row, COL_IN, st[COL_IN]);
				ws.text(row, COL_TOTAL, "DNS", last ? s.dataTotalTextLast : s.dataTotalText);
				ws.blank(row, COL_PLACE, st[COL_PLACE]).blank(row, COL_SCORE, st[COL_SCORE]);
			}
			else if (meet.mode == Mode.START)
			{
				// Start list: no In/Total values yet.
				ws.blank(row, COL_IN, st[COL_IN]).blank(row, COL_TOTAL, st[COL_TOTAL])
				    .blank(row, COL_PLACE, st[COL_PLACE]).blank(row, COL_SCORE, st[COL_SCORE]);
			}
			else if (skier.dnf && !finished)
			{
				ws.blank(row, COL_IN, st[COL_IN]);
				ws.text(row, COL_TOTAL, "DNF", last ? s.dataTotalTextLast : s.dataTotalText);
				ws.blank(row, COL_PLACE, st[COL_PLACE]).blank(row, COL_SCORE, st[COL_SCORE]);
			}
			else if (finished)
			{
				// Total = net race time, read from the Adjusted Race Time cell.
				putTime(ws, row, COL_IN, skier.timeIn, st[COL_IN]);
				putTime(ws, row, COL_TOTAL, skier.total, st[COL_TOTAL]);
				ws.number(row, COL_PLACE, skier.place.intValue(), st[COL_PLACE]);
				if (skier.counterPlace != null)
				{
					ws.number(row, COL_SCORE, skier.counterPlace.intValue(), st[COL_SCORE]);
				}
				else
				{
					ws.blank(row, COL_SCORE, st[COL_SCORE]);
				}
			}
			else if (meet.mode == Mode.FINAL)
			{
				// FINAL: an unmarked skier without a place counts as DNS.
				ws.blank(row, COL_IN, st[COL_IN]);
				ws.text(row, COL_TOTAL, "DNS", last ? s.dataTotalTextLast : s.dataTotalText);
				ws.blank(row, COL_PLACE, st[COL_PLACE]).blank(row, COL_SCORE, st[COL_SCORE]);
			}
			else
			{
				// PROVISIONAL: still on the course — In/Total stay blank.
				ws.blank(row, COL_IN, st[COL_IN]);
				ws.blank(row, COL_TOTAL, st[COL_TOTAL]);
				ws.blank(row, COL_PLACE, st[COL_PLACE]).blank(row, COL_SCORE, st[COL_SCORE]);
			}

			ws.blank(row, COL_GAP, st[COL_GAP]);

			// Dynamic columns: Double values (leg times, penalty) as times,
			// other non-empty values as text, blanks otherwise.
			if (!extraHeaders.isEmpty())
			{
				List<Object> cells = meet.extraCells(skier);
				for (int c = 0; c < cells.size(); c++)
				{
					Object cell = cells.get(c);
					if (cell instanceof Double)
					{
						// Every Double extra, penalty included, uses the Total style's [h]:mm:ss.0
						// format, so a 60 s penalty shows as 0:01:00.0. Text uses the centered
						// Place style.
						putTime(ws, row, 12 + c, (Double) cell, st[COL_TOTAL]);
					}
					else if (cell == null || String.valueOf(cell).isEmpty())
					{
						ws.blank(row, 12 + c, st[COL_PLACE]);
					}
					else
					{
						ws.text(row, 12 + c, String.valueOf(cell), st[COL_PLACE]);
					}
				}
			}

			row++;
		}
	}

	// ================= Ordering =================

	static List<SkierRow> ordered(List<SkierRow> skiers, Mode mode)
	{
		// Sorting a copy keeps the caller's list order. Collections.sort is stable, so equal rows
		// keep their input order.
		List<SkierRow> copy = new ArrayList<SkierRow>(skiers);
		if (mode == Mode.START)
		{
			// Start list: by TimeOut (start offset) ascending; bib breaks ties.
			Collections.sort(copy, new Comparator<SkierRow>()
			{
				@Override
				public int compare(SkierRow a, SkierRow b)
				{
					int cmp = compareNullsLast(a.timeOut, b.timeOut);
					if (cmp != 0)
					{
						return cmp;
					}
					return compareBibs(a.bib, b.bib);
				}
			});
		}
		else
		{
			// FINAL / PROVISIONAL: placed skiers by Place, then the rest by
			// team then name.
			Collections.sort(copy, new Comparator<SkierRow>()
			{
				@Override
				public int compare(SkierRow a, SkierRow b)
				{
					// Skiers sharing a place keep their input order. Only unplaced skiers are
					// ordered by team, then name, ignoring case.
					int cmp = compareNullsLast(a.place, b.place);
					if (cmp == 0 && a.place == null)
					{
						cmp = a.team.compareToIgnoreCase(b.team);
						if (cmp != 0)
						{
							return cmp;
						}
						return a.name.compareToIgnoreCase(b.name);
					}
					return cmp;
				}
			});
		}
		return copy;
	}

	/**
	 * Nulls sort after every value, and two nulls compare equal.
	 */
	static <T extends Comparable<T>> int compareNullsLast(T a, T b)
	{
		if (a == null)
		{
			return (b == null ? 0 : 1);
		}
		return (b == null ? -1 : a.compareTo(b));
	}

	static int compareBibs(String a, String b)
	{
		// Numeric bibs compare by value, so 9 comes before 10. Both bibs must be non-null for the
		// text comparison.
		Integer ia = parseInt(a);
		Integer ib = parseInt(b);
		if (ia != null && ib != null)
		{
			return ia.compareTo(ib);
		}
		if (ia == null && ib == null)
		{
			return a.compareToIgnoreCase(b);
		}
		// Numeric sorts before non-numeric.
		return (ia != null ? -1 : 1);
	}

	static Integer parseInt(String text)
	{
		try
		{
			// Null, blank, non-numeric and out-of-int-range text all give null.
			return Integer.valueOf(text.trim());
		}
		catch (Exception e)
		{
			return null;
		}
	}

	// ================= Cell helpers =================

	/** Numeric value if the text is a whole number, else an inline string. */
	static void putNumberOrText(XlsxWriter.Sheet ws, int r, int col, String text, int style)
	{
		// Surrounding spaces are ignored for the number test, but text is written as given.
		Integer n = parseInt(text == null ? "" : text);
		if (n != null)
		{
			ws.number(r, col, n.intValue(), style);
		}
		else
		{
			ws.text(r, col, text == null ? "" : text, style);
		}
	}

	/** Elapsed seconds as a fraction of a day, or blank when null. */
	static void putTime(XlsxWriter.Sheet ws, int r, int col, Double seconds, int style)
	{
		if (seconds == null)
		{
			ws.blank(r, col, style);
		}
		else
		{
			// There are 86400 seconds per day, so 5400 s is written as 0.0625 and shows as
			// 1:30:00.0.
			ws.number(r, col, seconds / 86400.0, style);
		}
	}

	/**
	 * Excel serial date for a calendar day at midnight (1900 system). The day is
	 * read from the local calendar of {@code date} so the user's day is kept as
	 * typed, with no timezone drift.
	 */
	static double excelDate(Date date)
	{
		// The local day, month and year are copied onto a UTC midnight, so the local offset and
		// daylight-saving shifts cannot move the date by a day.
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		Calendar midnight = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
		midnight.clear();
		midnight.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
		Calendar epoch = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
		epoch.clear();
		epoch.set(1899, Calendar.DECEMBER, 30); // 0 in the 1900 date system
		double days = (midnight.getTimeInMillis() - epoch.getTimeInMillis()) / 86_400_000.0;
		// Both ends are UTC midnights, so days is whole, and rounding only drops a floating-point
		// remainder.
		return (double) Math.round(days);
	}
}
