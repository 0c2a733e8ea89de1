/*
 * Turns the timing view into the data model that MeetSheetExporter writes out. It first collects
 * the divisions, one for each filter tab that has a table model, or the all-runners table if none
 * do. Each division is scored once through DivisionScoring, and each table row is then read into a
 * SkierRow by its column index. Scoring warnings are gathered into the meet's single warnings
 * list, each prefixed with its tab title. Team results become TeamLines, and the row data can also
 * switch on the shooting and penalty columns.
 */
package torlalor.export;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.table.TableModel;

import torlalor.FinishStatus;
import torlalor.RaceSettings;
import torlalor.TorlaLorView;
import torlalor.TorlaLorView.ColumnIndex;
import torlalor.UndoableTableModel;
import torlalor.multisport.RaceFormat;
import torlalor.scoring.DivisionScoring;
import torlalor.scoring.TeamScorer;

/**
 * Builds a MeetSheetExporter.Meet from the timing view: one division per
 * filter tab, falling back to the all-runners table when no filter tab has
 * a model. Per-skier and per-team scores come from DivisionScoring.
 */
public final class MeetSheetBuilder
{
	private MeetSheetBuilder() {}

	/** A division as it will appear as a worksheet: its tab title and table. */
	public static final class DivisionTab
	{
		public final String name;
		public final TableModel model;

		DivisionTab(String name, TableModel model)
		{
			this.name = name;
			this.model = model;
		}
	}

	/** The filter tabs that currently have a table model. */
	public static List<DivisionTab> divisions(TorlaLorView gui)
	{
		// Filter views are refreshed first so that the tab models read below match the current
		// filters.
		gui.RefreshFilterViews();

		List<DivisionTab> tabs = new ArrayList<DivisionTab>();
		int filters = gui.GetFilterMap().size();
		// Filter tabs are numbered from 1 to the size of the filter map, and tab 0 is only used as
		// the fallback.
		for (int i = 1; i <= filters; i++)
		{
			UndoableTableModel model = gui.GetTableModelFromTab(i);
			if (model != null)
			{
				tabs.add(new DivisionTab(gui.GetTabTitle(i), model));
			}
		}

		// The fallback means the result is never empty, so build always makes at least one
		// division.
		if (tabs.isEmpty())
		{
			tabs.add(new DivisionTab(gui.GetTabTitle(0), gui.GetAllRunnersTableModel()));
		}

		return tabs;
	}

	public static MeetSheetExporter.Meet build(TorlaLorView gui,
		MeetSheetExporter.Mode mode)
	{
		RaceSettings settings = gui.GetRaceSettings();

		MeetSheetExporter.Meet meet = new MeetSheetExporter.Meet();
		meet.mode = mode;
		meet.raceName = settings.GetRaceName();
		meet.hostedBy = settings.GetHostedBy();
		// This is null when the date text is blank or does not parse.
		meet.raceDate = parseRaceDate(settings.GetRaceDate());
		meet.generatedAt = new java.util.Date();
		meet.legNames = new ArrayList<String>(RaceFormat.legs());
		meet.showShooting = RaceFormat.isBiathlon();
		meet.relay = RaceFormat.isRelay();

		int significant = RaceSettings.getSignificant();
		int maxCounters = settings.GetMaxCounters();

		for (DivisionTab tab : divisions(gui))
		{
			// Every division appends to the same meet.warnings list.
			meet.divisions.add(buildDivision(gui, tab, mode, significant, maxCounters, meet.warnings));
		}

		// Also show the shooting/penalty columns when any skier has data for them.
		for (MeetSheetExporter.Division d : meet.divisions)
		{
			for (MeetSheetExporter.SkierRow s : d.skiers)
			{
				// The flags are combined with OR, so the rows can only turn a column on and never
				// turn one off.
				meet.showShooting |= !s.shooting.isEmpty();
				meet.showPenalty |= s.penalty != null && s.penalty > 0;
			}
		}

		return meet;
	}

	static MeetSheetExporter.Division buildDivision(TorlaLorView gui,
		DivisionTab tab, MeetSheetExporter.Mode mode, int significant, int maxCounters,
		List<String> warnings)
	{
		TableModel model = tab.model;
		MeetSheetExporter.Division division = new MeetSheetExporter.Division();
		division.name = tab.name;

		// Results are looked up by model row index through scoring.get(r), so the scoring has to
		// run on this same model.
		TeamScorer.Result scoring = DivisionScoring.score(model, significant, maxCounters);
		for (String warning : scoring.warnings)
		{
			warnings.add(tab.name + ": " + warning);
		}

		for (int r = 0; r < model.getRowCount(); r++)
		{
			MeetSheetExporter.SkierRow row = new MeetSheetExporter.SkierRow();
			row.first = str(model.getValueAt(r, ColumnIndex.FIRSTNAME.ordinal()));
			row.last = str(model.getValueAt(r, ColumnIndex.LASTNAME.ordinal()));
			// Trimming stops a missing part from leaving stray space, so an empty first name with
			// "Smith" gives "Smith".
			row.name = (row.first + " " + row.last).trim();
			row.uuid = str(model.getValueAt(r, ColumnIndex.UUID.ordinal()));
			row.counter = TeamScorer.isCounterValue(model.getValueAt(r, ColumnIndex.COUNTER.ordinal()));
			row.team = str(model.getValueAt(r, ColumnIndex.TEAM.ordinal()));
			row.bib = str(model.getValueAt(r, ColumnIndex.BIB_NUMBER.ordinal()));

			row.dns = FinishStatus.isDns(model.getValueAt(r, ColumnIndex.RACE_TIME.ordinal()));
			row.dnf = FinishStatus.isDnf(model.getValueAt(r, ColumnIndex.RACE_TIME.ordinal()));

			// Time Out is the event's offset plus the skier's own offset, so 300 and 15 give 315,
			// and a missing skier offset counts as 0.
			String bibEvent = str(model.getValueAt(r, ColumnIndex.EVENT.ordinal()));
			Double offset = DivisionScoring.parseSeconds(model.getValueAt(r,
				ColumnIndex.PARTICIPANT_START_TIME_OFFSET.ordinal()));
			double out = 0.0;
			if (gui.GetStartTimeOffsetsFrame() != null)
			{
				out += gui.GetStartTimeOffsetsFrame().GetEventOffsetSeconds(bibEvent);
			}
			out += (offset == null ? 0.0 : offset);
			row.timeOut = out;

			// On a start list, place, timeIn, total and counterPlace all stay null.
			if (mode != MeetSheetExporter.Mode.START)
			{
				row.place = DivisionScoring.parsePlace(model.getValueAt(r, ColumnIndex.PLACE.ordinal()));
				if (row.place != null)
				{
					row.timeIn = DivisionScoring.parseSeconds(model.getValueAt(r, ColumnIndex.RACE_TIME.ordinal()));
					row.total = DivisionScoring.parseSeconds(model.getValueAt(r, ColumnIndex.ADJUSTED_RACE_TIME.ordinal()));

					TeamScorer.SkierResult sr = scoring.get(r);
					row.counterPlace = (sr == null ? null : sr.counterPlace);
				}
			}

			row.shooting = str(model.getValueAt(r, ColumnIndex.SHOOTING.ordinal()));
			row.members = RaceFormat.members(model.getValueAt(r, ColumnIndex.RELAY_MEMBERS.ordinal()));

			// Shooting text that doesn't parse is dropped.
			if (RaceFormat.shooting(row.shooting) == null)
			{
				row.shooting = "";
			}

			double penalty = RaceFormat.penaltySeconds(
				model.getValueAt(r, ColumnIndex.PENALTY.ordinal()), row.shooting);
			// A penalty of zero or less is stored as null, so the cell is left blank.
			row.penalty = (penalty > 0 ? penalty : null);

			int legCount = RaceFormat.legs().size();
			if (legCount > 0 && mode != MeetSheetExporter.Mode.START)
			{
				// Legs are split from the net time minus the penalty, so a net of 1800 with a
				// penalty of 60 passes 1740.
				Double net = (row.place == null ? null :
					DivisionScoring.parseSeconds(model.getValueAt(r, ColumnIndex.ADJUSTED_RACE_TIME.ordinal())));
				row.legs = RaceFormat.legTimes(
					model.getValueAt(r, ColumnIndex.SPLITS.ordinal()),
					net == null ? null : net - penalty, legCount);
			}

			TeamScorer.SkierResult sr = scoring.get(r);
			// The scorer can only set the counter flag, so an "x" read from the table is never
			// cleared here.
			if (sr != null && sr.counter)
			{
				row.counter = true;
			}

			division.skiers.add(row);
		}

		if (mode == MeetSheetExporter.Mode.START)
		{
			// One line per team, sorted case-insensitively.
			java.util.TreeMap<String, String> teams = new java.util.TreeMap<String, String>();
			for (TeamScorer.TeamResult t : scoring.teams)
			{
				teams.put(t.team.toUpperCase(java.util.Locale.ROOT), t.team);
			}
			for (String t : teams.values())
			{
				division.teams.add(new MeetSheetExporter.TeamLine(t, null));
			}
		}
		else
		{
			// Team lines keep the order in which the scorer returned them.
			for (TeamScorer.TeamResult t : scoring.teams)
			{
				division.teams.add(new MeetSheetExporter.TeamLine(t.team, Integer.valueOf(t.total)));
			}
		}

		return division;
	}

	/**
	 * Parses the race date as MM/dd/yyyy; anything empty or unparseable
	 * yields null (the date cell is simply omitted).
	 */
	static Date parseRaceDate(String text)
	{
		if (text == null || text.trim().isEmpty())
		{
			return null;
		}
		try
		{
			SimpleDateFormat format = new SimpleDateFormat("MM/dd/yyyy");
			// Parsing is lenient, so out-of-range fields roll over: a month of 13 becomes January
			// of the next year.
			format.setLenient(true);
			// parse(String) reads from the start and may ignore trailing text after a valid date.
			return format.parse(text.trim());
		}
		catch (ParseException e)
		{
			return null;
		}
	}

	static String str(Object value)
	{
		// Null becomes "", so the rows never hold null strings.
		return (value == null ? "" : String.valueOf(value).trim());
	}
}
