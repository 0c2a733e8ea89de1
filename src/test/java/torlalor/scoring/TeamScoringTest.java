/*
 * Checks team scoring of a division table. Rows built from team, counter and place cells go
 * through DivisionScoring.score, and the result's standings, per-row counter flags, counter places
 * and warnings are compared with hand-worked numbers. Parsing of place, time and counter cells is
 * checked separately. The helpers build the table and flatten standings into strings like
 * "Alpha=4[1, 3]", so one equality checks both team order and scored places.
 */
package torlalor.scoring;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.DefaultTableModel;

import org.junit.jupiter.api.Test;

import torlalor.TorlaLorView.ColumnIndex;

/** Team scores of a division table as DivisionScoring reads it (the path of sheets, reports and Team Scores). */
class TeamScoringTest
{
	/**
	 * Only the team, counter and place columns are filled and every other cell stays null, so the
	 * scorer is given nothing else.
	 */
	static DefaultTableModel table(Object[]... rows)
	{
		DefaultTableModel m = new DefaultTableModel(0, ColumnIndex.SIZEOF.ordinal());
		for (Object[] r : rows)
		{
			Object[] row = new Object[ColumnIndex.SIZEOF.ordinal()];
			row[ColumnIndex.TEAM.ordinal()] = r[0];
			row[ColumnIndex.COUNTER.ordinal()] = r[1];
			row[ColumnIndex.PLACE.ordinal()] = r[2];
			m.addRow(row);
		}
		return m;
	}

	static Object[] r(String team, String counter, Object place) { return new Object[] {team, counter, place}; }

	static List<String> standings(TeamScorer.Result res)
	{
		List<String> out = new ArrayList<>();
		// Each team prints as its name, total and list of scored places; Alpha with places 1 and 3
		// gives "Alpha=4[1, 3]".
		for (TeamScorer.TeamResult t : res.teams) out.add(t.team + "=" + t.total + t.places);
		return out;
	}

	@Test
	void bestCounterPlacesScoreAndOnlyCountersTakeCounterPlaces()
	{
		TeamScorer.Result res = DivisionScoring.score(table(
			r("Alpha", "X", "001"),
			r("Bravo", "X", "002"),
			r("Alpha", "", "003"),       // not a counter: takes no counter place
			r("Alpha", "X", "004"),
			r("bravo ", "yes", "005"),   // same team, other spelling
			r("Alpha", "X", "006"),      // third Alpha counter: outside the best 2
			r("Bravo", "X", "DNS"),
			r("", "X", "007")), 2, 3);   // no team: not scored

		// Counter places skip the non-counter at place 3, so Alpha scores 1 + 3 = 4 and beats
		// Bravo's 2 + 4 = 6. Alpha's third counter, at place 6, still takes counter place 5 but is
		// not scored.
		assertEquals(List.of("Alpha=4[1, 3]", "Bravo=6[2, 4]"), standings(res));
		assertEquals(1, res.get(0).counterPlace);
		assertNull(res.get(2).counterPlace);
		assertFalse(res.get(2).counter);
		assertEquals(5, res.get(5).counterPlace);
		assertNull(res.get(6).counterPlace);
		assertNull(res.get(7).counterPlace);
		assertNull(res.get(99));
		assertTrue(res.warnings.isEmpty());
	}

	@Test
	void tiedPlacesShareACounterPlaceAndTiedTotalsGoByName()
	{
		TeamScorer.Result res = DivisionScoring.score(table(
			r("Yak", "X", "1"),
			r("Xen", "X", "2"),
			r("Yak", "X", "2"),
			r("Xen", "X", "4")), 2, 5);
		// Places 1, 2, 2, 4 give counter places 1, 2, 2, 4; below, equal totals go by name.
		assertEquals(List.of("Yak=3[1, 2]", "Xen=6[2, 4]"), standings(res));
		// Integer places 1, 1, 4, 4 give counter places 1, 1, 3, 3: the tie shares 1 and the next
		// counter is third. Both teams total 4, so Xen sorts before Yak by name.
		res = DivisionScoring.score(table(
			r("Yak", "X", 1), r("Xen", "X", 1), r("Yak", "X", 4), r("Xen", "X", 4)), 2, 5);
		assertEquals(List.of("Xen=4[1, 3]", "Yak=4[1, 3]"), standings(res));
	}

	@Test
	void teamsShortOfScorersRankAfterFullTeamsAndATeamWithoutFinishersIsLastWithZero()
	{
		TeamScorer.Result res = DivisionScoring.score(table(
			r("Solo", "X", "001"),
			r("Full", "X", "002"),
			r("Full", "X", "003"),
			r("None", "X", "DNS"),
			r("None", "X", "")), 2, 3);
		// Full ranks first with 5 even though Solo's single place totals 1. None, with only a DNS
		// and a blank place, comes last at 0.
		assertEquals(List.of("Full=5[2, 3]", "Solo=1[1]", "None=0[]"), standings(res));
	}

	@Test
	void counterLimitAndUnmarkedTeams()
	{
		TeamScorer.Result res = DivisionScoring.score(table(
			r("Many", "X", "1"),
			r("Many", "X", "2"),
			r("Many", "X", "5"),     // third marked counter of a team allowed two
			r("Open", "", "3"),      // nobody marked: the best finishers count
			r("Open", "", "4"),
			r("Open", "", "6")), 3, 2);
		assertEquals(List.of("Many=3[1, 2]", "Open=7[3, 4]"), standings(res));
		assertFalse(res.get(2).counter);
		assertNull(res.get(2).counterPlace);
		assertTrue(res.get(3).counter);
		assertFalse(res.get(5).counter);
		assertEquals(List.of("Many: 3 counters marked, only the best 2 count."), res.warnings);
	}

	@Test
	void placeTimeAndCounterCellsParse()
	{
		assertEquals(7, DivisionScoring.parsePlace("007"));
		assertEquals(12, DivisionScoring.parsePlace(12));
		assertEquals(3, DivisionScoring.parsePlace(" 3 "));
		for (Object none : new Object[] {"DNS", "DNF", "", "  ", null, "0", "2nd"})
			assertNull(DivisionScoring.parsePlace(none), String.valueOf(none));

		// The hours, minutes and seconds add up as 3600 + 120 + 3.5 = 3723.5. Below, "1:75:00" is
		// refused because its minutes field is 75.
		assertEquals(3723.5, DivisionScoring.parseSeconds("01:02:03.500"));
		assertEquals(65.0, DivisionScoring.parseSeconds("1:05"));
		for (Object none : new Object[] {"DNS", "DNF", "", null, "1:75:00"})
			assertNull(DivisionScoring.parseSeconds(none), String.valueOf(none));

		for (Object yes : new Object[] {"X", "x", " Yes ", "TRUE", "1", Boolean.TRUE})
			assertTrue(TeamScorer.isCounterValue(yes), String.valueOf(yes));
		for (Object no : new Object[] {"", null, "No", "false", "0"})
			assertFalse(TeamScorer.isCounterValue(no), String.valueOf(no));
		assertEquals("X", TeamScorer.normalizeCounter("y"));
		assertEquals("", TeamScorer.normalizeCounter(null));
	}
}
