package torlalor.scoring;

import javax.swing.table.TableModel;

import torlalor.TorlaLorView.ColumnIndex;
import torlalor.multisport.RaceFormat;

/** Team scoring of one division's table, and the parsing of its place and time cells. */
public final class DivisionScoring
{
	private DivisionScoring() {}

	/** Scores a division table; results are looked up by the table's model row. */
	public static TeamScorer.Result score(TableModel model, int significant, int maxCounters)
	{
		int n = model.getRowCount();
		String[] teams = new String[n];
		boolean[] counters = new boolean[n];
		Integer[] places = new Integer[n];
		for (int r = 0; r < n; r++)
		{
			Object team = model.getValueAt(r, ColumnIndex.TEAM.ordinal());
			teams[r] = team == null ? "" : String.valueOf(team);
			counters[r] = TeamScorer.isCounterValue(model.getValueAt(r, ColumnIndex.COUNTER.ordinal()));
			places[r] = parsePlace(model.getValueAt(r, ColumnIndex.PLACE.ordinal()));
		}
		return TeamScorer.score(teams, counters, places, significant, maxCounters);
	}

	/** A time cell ("HH:MM:SS.mmm", "MM:SS", seconds) in seconds; null for blank, DNS, DNF or other text. */
	public static Double parseSeconds(Object value)
	{
		return RaceFormat.seconds(value);
	}

	/** A place cell ("007" or 7) as a number from 1; null for blank, "DNS", "DNF" or other text. */
	public static Integer parsePlace(Object value)
	{
		try
		{
			int place = Integer.parseInt(value == null ? "" : String.valueOf(value).trim());
			return place > 0 ? place : null;
		}
		catch (NumberFormatException e)
		{
			return null;
		}
	}
}
