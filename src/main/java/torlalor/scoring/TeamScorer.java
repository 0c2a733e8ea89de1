package torlalor.scoring;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Team scoring for one division. Each team's counters are its marked racers
 * (at most maxCounters of them count: the best placed); a team that marked
 * none counts its best maxCounters finishers. Counters are ranked among all
 * counters by place (equal places share a counter place: 1, 2, 2, 4), and a
 * team's total is the sum of its best {@code significant} counter places.
 */
public final class TeamScorer
{
	private TeamScorer() {}

	/** One racer's part in the team score. */
	public static final class SkierResult
	{
		/** Place among the division's counters; null when the racer does not count or has no place. */
		public Integer counterPlace;
		/** Counts for the team. */
		public boolean counter;
	}

	public static final class TeamResult
	{
		public final String team;
		/** Sum of the scoring counter places; 0 while no counter has finished. */
		public int total;
		/** The counter places that make up the total, best first. */
		public final List<Integer> places = new ArrayList<>();

		TeamResult(String team) { this.team = team; }
	}

	public static final class Result
	{
		public final List<String> warnings = new ArrayList<>();
		/** Every team: most scoring places first (a team with none is last), then lowest total, then name. */
		public final List<TeamResult> teams = new ArrayList<>();
		SkierResult[] skiers = new SkierResult[0];

		/** The result for a model row, or null for a row outside the scored table. */
		public SkierResult get(int modelRow)
		{
			return modelRow >= 0 && modelRow < skiers.length ? skiers[modelRow] : null;
		}
	}

	/** "X", "Yes", "Y", "True", "1" (any case) or Boolean.TRUE mark a counter. */
	public static boolean isCounterValue(Object value)
	{
		String s = value == null ? "" : String.valueOf(value).trim().toLowerCase(Locale.ROOT);
		return s.equals("x") || s.equals("yes") || s.equals("y") || s.equals("true") || s.equals("1");
	}

	/** The stored form of a counter cell: "X" or "". */
	public static String normalizeCounter(String value)
	{
		return isCounterValue(value) ? "X" : "";
	}

	/**
	 * Scores parallel arrays indexed by model row: team name (blank = no team),
	 * counter mark and finish place (null = no place).
	 */
	public static Result score(String[] teams, boolean[] marked, Integer[] places, int significant, int maxCounters)
	{
		Result result = new Result();
		result.skiers = new SkierResult[teams.length];
		Map<String, List<Integer>> byTeam = new LinkedHashMap<>();
		for (int r = 0; r < teams.length; r++)
		{
			result.skiers[r] = new SkierResult();
			String team = teams[r] == null ? "" : teams[r].trim();
			// Team names match ignoring case; the first spelling names the team.
			if (!team.isEmpty()) byTeam.computeIfAbsent(team.toUpperCase(Locale.ROOT), k -> new ArrayList<>()).add(r);
		}
		Comparator<Integer> byPlace = Comparator.comparing(r -> places[r]);
		List<Integer> counting = new ArrayList<>();
		Map<Integer, TeamResult> teamOf = new HashMap<>();
		for (List<Integer> rows : byTeam.values())
		{
			TeamResult team = new TeamResult(teams[rows.get(0)].trim());
			result.teams.add(team);
			List<Integer> pool = new ArrayList<>();
			for (int r : rows) if (marked[r]) pool.add(r);
			if (maxCounters > 0 && pool.size() > maxCounters)
				result.warnings.add(team.team + ": " + pool.size() + " counters marked, only the best "
					+ maxCounters + " count.");
			if (pool.isEmpty()) pool.addAll(rows);
			pool.removeIf(r -> places[r] == null);
			pool.sort(byPlace);
			for (int r : maxCounters > 0 && pool.size() > maxCounters ? pool.subList(0, maxCounters) : pool)
			{
				counting.add(r);
				teamOf.put(r, team);
				result.skiers[r].counter = true;
			}
		}
		counting.sort(byPlace);
		for (int i = 0; i < counting.size(); i++)
		{
			int r = counting.get(i);
			boolean tie = i > 0 && places[r].equals(places[counting.get(i - 1)]);
			result.skiers[r].counterPlace = tie ? result.skiers[counting.get(i - 1)].counterPlace : i + 1;
			TeamResult team = teamOf.get(r);
			// Counting rows come in place order, so a team's first places are its best.
			if (team.places.size() < significant)
			{
				team.places.add(result.skiers[r].counterPlace);
				team.total += result.skiers[r].counterPlace;
			}
		}
		result.teams.sort(Comparator.comparingInt((TeamResult t) -> -t.places.size())
			.thenComparingInt(t -> t.total)
			.thenComparing(t -> t.team, String.CASE_INSENSITIVE_ORDER));
		return result;
	}
}
