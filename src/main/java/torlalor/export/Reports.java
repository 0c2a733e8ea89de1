/*
 * Builds four race reports (leg times, shooting, penalties and relay) as a Report of titled
 * sections, each with headers, rows and notes. build takes a provisional meet snapshot from
 * MeetSheetBuilder, fills in the title and subtitle, then adds one section per division from the
 * chosen builder; the penalty report instead puts the whole meet in one section. The builders
 * share helpers that pick and rank finishers by total, list non-finishers after them by name, and
 * format times, statuses and percentages. build does not check the race format, so a caller would
 * use unavailable first to explain why a kind does not fit. Format settings such as legs, stages,
 * relay and penalty rules are read from RaceFormat as each section is built.
 */
package torlalor.export;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import torlalor.TorlaLorView;
import torlalor.multisport.RaceFormat;

/**
 * Race reports built from the same {@link MeetSheetExporter.Meet} as the meet sheet.
 */
public final class Reports {

  /** Targets per stage in a biathlon. */
  static final int TARGETS = 5;

  /**
   * Only static methods are used, so the constructor is private and no instance is ever made.
   */
  private Reports() {}

  /** Which report to build. */
  public enum Kind {
    LEGS("Leg Times Report"),
    SHOOTING("Shooting Report"),
    PENALTIES("Penalty Report"),
    RELAY("Relay Report");

    /** The report's written-out name, used as its title. */
    public final String title;

    Kind(String title) {
      this.title = title;
    }
  }

  /** Why the report can't be built for this race, or null when it can. */
  public static String unavailable(Kind kind) {
    // PENALTIES has no case and falls through to default, so it is available for every race
    // format; the other three kinds each need one RaceFormat condition to be true.
    switch (kind) {
      case LEGS:
        return RaceFormat.hasLegs() ? null
            : "This race has no legs. Set them in Tools → Race Format (e.g. Triathlon: Swim, T1, Bike, T2, Run).";
      case SHOOTING:
        return RaceFormat.isBiathlon() ? null
            : "This race isn't a biathlon. Pick a biathlon format in Tools → Race Format.";
      case RELAY:
        return RaceFormat.isRelay() ? null
            : "This race isn't a relay. Pick relay legs and tick Relay in Tools → Race Format.";
      default:
        return null;
    }
  }

  /** Builds the chosen report from the race's current scores. */
  public static Report build(TorlaLorView view, Kind kind) {
    // PROVISIONAL mode means the report reflects whatever scores are entered now, not only
    // confirmed results.
    MeetSheetExporter.Meet meet =
        MeetSheetBuilder.build(view, MeetSheetExporter.Mode.PROVISIONAL);
    Report report = new Report();
    report.title = kind.title;
    // The date becomes a " · " segment with the full month name, day and year in US English; a
    // missing date adds nothing, so the subtitle never ends in a separator. A null race name with
    // a date present leaves the subtitle starting with " · ".
    String date = meet.raceDate == null ? ""
        : " · " + new SimpleDateFormat("MMMM d, yyyy",
            Locale.US).format(meet.raceDate);
    report.subtitle = (meet.raceName == null ? "" : meet.raceName) + date
        + (meet.hostedBy == null || meet.hostedBy.isEmpty() ? ""
            : " · Hosted by " + meet.hostedBy);
    // Every Kind constant has a case here, so no default is needed; a new constant would otherwise
    // get a report with a title and no sections.
    switch (kind) {
      case LEGS:
        for (MeetSheetExporter.Division division : meet.divisions)
          report.sections.add(legs(meet, division));
        break;
      case SHOOTING:
        for (MeetSheetExporter.Division division : meet.divisions)
          report.sections.add(shooting(division));
        break;
      case PENALTIES:
        report.sections.add(penalties(meet));
        break;
      case RELAY:
        for (MeetSheetExporter.Division division : meet.divisions)
          report.sections.add(relay(meet, division));
        break;
    }
    return report;
  }

  // =====================================================================
  // Shared helpers
  // =====================================================================

  /** A division's finishers, fastest first. */
  static List<MeetSheetExporter.SkierRow> finishers(MeetSheetExporter.Division division) {
    // A row counts as a finisher only when both place and total are set, so DNF, DNS and unscored
    // rows drop out. List.sort is stable, so equal totals keep their division order.
    List<MeetSheetExporter.SkierRow> list = new ArrayList<>();
    for (MeetSheetExporter.SkierRow row : division.skiers)
      if (row.place != null && row.total != null) list.add(row);
    list.sort(Comparator.comparingDouble(row -> row.total));
    return list;
  }

  /** Place number per finisher, with ties sharing a place the way 1, 1, 3 happens in sport. */
  static Map<MeetSheetExporter.SkierRow, Integer> places(
      List<MeetSheetExporter.SkierRow> finishers) {
    Map<MeetSheetExporter.SkierRow, Integer> out = new HashMap<>();
    for (int i = 0; i < finishers.size(); i++) {
      int place = i + 1;
      // Totals closer than 0.0005 s share the previous racer's place, so totals 60.0, 60.0, 61.2
      // get places 1, 1, 3. Only neighbours are compared, so a run of such small gaps shares the
      // first place of the run.
      if (i > 0 && Math.abs(finishers.get(i).total - finishers.get(i - 1).total) < 0.0005)
        place = out.get(finishers.get(i - 1));
      out.put(finishers.get(i), place);
    }
    return out;
  }

  /** A division's racers in report order: place order, then name order for everyone who didn't
      finish. */
  static List<MeetSheetExporter.SkierRow> ordered(MeetSheetExporter.Division division) {
    List<MeetSheetExporter.SkierRow> finishers = finishers(division);
    List<MeetSheetExporter.SkierRow> rest = new ArrayList<>();
    for (MeetSheetExporter.SkierRow row : division.skiers)
      if (!finishers.contains(row)) rest.add(row);
    // Names are compared by their lower-case form, so "anna" and "Anna" sort together; a null name
    // would throw here.
    rest.sort(Comparator.comparing(row -> row.name.toLowerCase(Locale.ROOT)));
    finishers.addAll(rest);
    return finishers;
  }

  /** "DNF"/"DNS" for racers who have no result, otherwise a dash. */
  static String status(MeetSheetExporter.SkierRow row) {
    // DNF is tested first, so a row flagged both DNF and DNS shows "DNF"; a non-finisher with
    // neither flag gets the dash.
    return row.dnf ? "DNF" : row.dns ? "DNS" : "–";
  }

  /** Seconds as the report writes them, with a zero hour dropped. */
  static String t(Double seconds) {
    if (seconds == null) return "";
    String full = MeetSheetPdf.hms(seconds, true);
    // When the hms text starts "0:", the hour is cut off and then one leading zero before a single
    // digit and a colon, so "0:04:55.3" becomes "4:55.3" and "0:14:02.0" becomes "14:02.0".
    return full.startsWith("0:") ? full.substring(2).replaceFirst("^0(\\d:)", "$1") : full;
  }

  /** A whole-percent figure, or a blank when there's nothing to divide by. */
  static String pct(int hits, int targets) {
    // With zero targets the division would give NaN, so the cell is left blank instead. 17 hits
    // out of 20 give "85%", and 2 of 3 rounds to "67%".
    if (targets == 0) return "";
    return String.format(Locale.ROOT, "%.0f%%", 100.0 * hits / targets);
  }

  /** Place on one leg per racer; only racers with a time on that leg rank, and ties share a
      place. */
  static Map<MeetSheetExporter.SkierRow, Integer> legRanks(
      List<MeetSheetExporter.SkierRow> order, int leg) {
    List<MeetSheetExporter.SkierRow> done = new ArrayList<>();
    for (MeetSheetExporter.SkierRow row : order)
      if (leg < row.legs.length && row.legs[leg] != null) done.add(row);
    done.sort(Comparator.comparingDouble(row -> row.legs[leg]));
    Map<MeetSheetExporter.SkierRow, Integer> out = new HashMap<>();
    for (int i = 0; i < done.size(); i++) {
      int place = i + 1;
      // Same half-millisecond tie rule as places: a leg time this close to the one before takes
      // that racer's leg rank.
      if (i > 0
          && Math.abs(done.get(i).legs[leg] - done.get(i - 1).legs[leg]) < 0.0005)
        place = out.get(done.get(i - 1));
      out.put(done.get(i), place);
    }
    return out;
  }

  // =====================================================================
  // Leg Times Report
  // =====================================================================

  static Report.Section legs(MeetSheetExporter.Meet meet, MeetSheetExporter.Division division) {
    // The section has one row per racer in report order, one time column per leg name, and notes
    // naming the fastest racer on each leg.
    Report.Section sec = new Report.Section();
    sec.name = division.name;

    List<String> header = new ArrayList<>();
    header.add("Place");
    header.add("Bib");
    // In a relay the name column holds the team and the fourth column lists its members; otherwise
    // they hold the racer and the team.
    header.add(meet.relay ? "Team" : "Name");
    header.add(meet.relay ? "Members" : "Team");
    header.addAll(meet.legNames);
    header.add("Penalty");
    header.add("Total");
    header.add("Behind");
    sec.headers = header.toArray(new String[0]);
    // The two text columns, Name/Team or Team/Members, are recorded by their zero-based index.
    sec.leftColumns.add(2);
    sec.leftColumns.add(3);

    List<MeetSheetExporter.SkierRow> order = ordered(division);
    List<MeetSheetExporter.SkierRow> finishers = finishers(division);
    Map<MeetSheetExporter.SkierRow, Integer> places = places(finishers);
    // The winner's total is the basis of the Behind column; it is null when the division has no
    // finishers.
    Double winner = finishers.isEmpty() ? null : finishers.get(0).total;

    // Each leg's own ranking, and the fastest clocking that wins its note.
    List<Map<MeetSheetExporter.SkierRow, Integer>> legRanks = new ArrayList<>();
    for (int leg = 0; leg < meet.legNames.size(); leg++) {
      Map<MeetSheetExporter.SkierRow, Integer> ranks = legRanks(order, leg);
      legRanks.add(ranks);
      MeetSheetExporter.SkierRow best = null;
      // Among the rank-1 racers on this leg the name that sorts first (case-sensitive) is chosen,
      // so a tie gives one note whatever the HashMap's order.
      for (Map.Entry<MeetSheetExporter.SkierRow, Integer> entry : ranks.entrySet())
        if (entry.getValue() == 1
            && (best == null || entry.getKey().name.compareTo(best.name) < 0))
          best = entry.getKey();
      if (best != null) {
        // For a relay the note names the member who skied that leg, with the team in brackets; an
        // empty member name leaves only the team name.
        String member =
            meet.relay ? RaceFormat.memberForLeg(best.members, leg) : "";
        String who = member.isEmpty() ? best.name : member + " (" + best.name + ")";
        sec.notes.add("Fastest " + meet.legNames.get(leg) + ": " + who + " "
            + t(best.legs[leg]));
      }
    }

    for (MeetSheetExporter.SkierRow row : order) {
      List<String> cells = new ArrayList<>();
      Integer place = places.get(row);
      // A non-finisher gets its status in the Place column instead of a number.
      cells.add(place == null ? status(row) : String.valueOf(place));
      cells.add(row.bib);
      cells.add(row.name);
      cells.add(meet.relay ? String.join(" / ", row.members) : row.team);
      for (int leg = 0; leg < meet.legNames.size(); leg++) {
        // The leg array can be shorter than the list of leg names; missing legs show as blank
        // cells.
        Double time = leg < row.legs.length ? row.legs[leg] : null;
        // "4:55.3 (2)": the leg time with its rank on that leg.
        cells.add(time == null ? ""
            : t(time) + " (" + legRanks.get(leg).get(row) + ")");
      }
      // Only a positive penalty is shown, as "+" and the time; zero or null leaves the cell blank.
      cells.add(row.penalty != null && row.penalty > 0 ? "+" + t(row.penalty) : "");
      cells.add(place == null ? "" : t(row.total));
      // A total within 0.0005 s of the winner's reads "Winner", so tied winners all get it; with a
      // winner at 3600.0 and a total of 3642.5 the cell is "+" followed by t(42.5).
      cells.add(place == null || winner == null ? ""
          : (row.total - winner < 0.0005 ? "Winner" : "+" + t(row.total - winner)));
      sec.rows.add(cells.toArray(new String[0]));
    }
    // This note follows the fastest-leg notes, so it is always last.
    sec.notes.add("Leg times in brackets: the rank on that leg. Total includes transitions"
        + (meet.showPenalty ? " and penalties." : "."));
    return sec;
  }

  // =====================================================================
  // Shooting Report
  // =====================================================================

  static Report.Section shooting(MeetSheetExporter.Division division) {
    Report.Section sec = new Report.Section();
    sec.name = division.name;
    // Stage count, relay flag and seconds per miss are read once and used for every row of the
    // section.
    int stages = RaceFormat.stages();
    boolean relay = RaceFormat.isRelayBiathlon();
    int secondsPerMiss = RaceFormat.secondsPerMiss();

    List<String> header = new ArrayList<>();
    header.add("Place");
    header.add("Bib");
    header.add("Name");
    for (int stage = 0; stage < stages; stage++) {
      String kind = RaceFormat.stageType(stage);
      // Relay stages come two per leg, so stage 3 of type "S" is headed "L2 S"; otherwise the
      // 1-based stage number is followed by the type when the type is not empty, as in "3 P".
      header.add(relay ? "L" + (stage / 2 + 1) + " " + kind
          : (stage + 1) + (kind.isEmpty() ? "" : " " + kind));
    }
    // In a relay the total is headed Loops, and a Spares column follows it.
    header.add(relay ? "Loops" : "Misses");
    if (relay) header.add("Spares");
    header.add("Hits");
    header.add("Hit %");
    header.add("Prone %");
    header.add("Standing %");
    header.add("Penalty");
    header.add("Ski time");
    header.add("Total");
    sec.headers = header.toArray(new String[0]);
    sec.leftColumns.add(2);

    Map<MeetSheetExporter.SkierRow, Integer> places = places(finishers(division));
    int divHits = 0;
    int divTargets = 0;
    // The three best shooters for the headline note, ties broken by time.
    List<Object[]> ranking = new ArrayList<>();
    for (MeetSheetExporter.SkierRow row : ordered(division)) {
      // A null shots array means no shooting was entered for this row: every stage cell stays
      // blank and the totals columns are blank as well.
      int[] shots = RaceFormat.shooting(row.shooting);
      int[] spares = RaceFormat.spares(row.shooting);
      List<String> cells = new ArrayList<>();
      Integer place = places.get(row);
      cells.add(place == null ? status(row) : String.valueOf(place));
      cells.add(row.bib);
      cells.add(row.name);
      int misses = 0;
      int usedSpares = 0;
      int prone = 0, standing = 0, pTargets = 0, sTargets = 0;
      for (int stage = 0; stage < stages; stage++) {
        // A stage beyond the entered shots leaves a blank cell and adds no targets, so the
        // percentages only cover the stages that were shot.
        if (shots == null || stage >= shots.length) {
          cells.add("");
          continue;
        }
        // "1 (2)": the stage's misses plus the spares used on it.
        cells.add(shots[stage] + (relay && spares != null && spares[stage] > 0
            ? " (" + spares[stage] + ")" : ""));
        misses += shots[stage];
        usedSpares += spares == null ? 0 : spares[stage];
        // Only type "S" counts as standing; every other type, the empty one included, counts as
        // prone.
        boolean isStanding = "S".equals(RaceFormat.stageType(stage));
        if (isStanding) {
          // Hits per stage are 5 minus the misses, with misses capped at 5: 2 misses give 3 hits
          // out of 5, and a value above 5 gives 0 hits, not a negative count.
          standing += TARGETS - Math.min(TARGETS, shots[stage]);
          sTargets += TARGETS;
        } else {
          prone += TARGETS - Math.min(TARGETS, shots[stage]);
          pTargets += TARGETS;
        }
      }
      // A racer has shooting as soon as the array exists, even if it is empty; in that case the
      // hits cell reads 0/0 and the percentages stay blank.
      boolean any = shots != null;
      int hits = prone + standing;
      int targets = pTargets + sTargets;
      cells.add(any ? String.valueOf(misses) : "");
      if (relay) cells.add(any ? String.valueOf(usedSpares) : "");
      cells.add(any ? hits + "/" + targets : "");
      cells.add(pct(hits, targets));
      cells.add(pct(prone, pTargets));
      cells.add(pct(standing, sTargets));
      cells.add(row.penalty != null && row.penalty > 0 ? "+" + t(row.penalty) : "");
      // Ski time: the total without time penalties.
      double skiTime = place == null ? 0
          : row.total - (row.penalty == null ? 0 : row.penalty);
      // With a total of 1500 s and a penalty of 60 s, the ski time is 1440 s; non-finishers get
      // blank ski time and total cells.
      cells.add(place == null ? "" : t(skiTime));
      cells.add(place == null ? "" : t(row.total));
      sec.rows.add(cells.toArray(new String[0]));
      divHits += hits;
      divTargets += targets;
      // Only placed racers with shooting entered can be named as best shooters; each entry holds
      // the row, its misses and its total.
      if (any && place != null) ranking.add(new Object[]{row, misses, row.total});
    }

    // Fewer misses rank first, then the lower total: 2 misses at 1500 s come before 2 misses at
    // 1520 s, and both come before 3 misses at 1400 s.
    ranking.sort((a, b) -> (int) a[1] != (int) b[1]
        ? Integer.compare((int) a[1], (int) b[1])
        : Double.compare((double) a[2], (double) b[2]));
    StringBuilder best = new StringBuilder();
    // At most three names are listed; with fewer ranked racers, all of them are listed.
    for (int i = 0; i < Math.min(3, ranking.size()); i++) {
      MeetSheetExporter.SkierRow row = (MeetSheetExporter.SkierRow) ranking.get(i)[0];
      best.append(i == 0 ? "" : ", ").append(row.name).append(" (")
          .append(ranking.get(i)[1]).append(relay ? " loops)" : " misses)");
    }
    // A time-per-miss format is described first; without one, relay biathlon gets the
    // spare-and-loop text and individual biathlon gets the loop text.
    sec.notes.add("Format: " + RaceFormat.biathlon().label + ". "
        + (secondsPerMiss > 0 ? "Each miss adds " + secondsPerMiss + " s."
            : relay ? "Up to 3 spare rounds per stage; a "
                + RaceFormat.loopMeters() + " m penalty loop for each target still standing."
                : "A " + RaceFormat.loopMeters() + " m penalty loop for each miss (in the "
                    + "ski time)."));
    // The division summary and best-shooter line appear only when at least one target was counted.
    if (divTargets > 0)
      sec.notes.add("Division shooting: " + divHits + "/" + divTargets + " hits ("
          + pct(divHits, divTargets) + ")."
          + (best.length() > 0 ? " Best shooting: " + best + "." : ""));
    sec.notes.add("Stages: P = prone, S = standing"
        + (relay ? "; spare rounds used in brackets" : "") + ". Ski time = total without time "
        + "penalties.");
    return sec;
  }

  // =====================================================================
  // Penalty Report
  // =====================================================================

  static Report.Section penalties(MeetSheetExporter.Meet meet) {
    Report.Section sec = new Report.Section();
    sec.name = "Penalties";
    // Biathlon gets nine columns; any other format replaces this with a six-column header that has
    // only the total added.
    sec.headers = new String[]{"Bib", "Name", "Team", "Division", "Time penalty",
        RaceFormat.isBiathlon() ? "Misses" : "", "Miss time", "Total added", "Result"};
    if (!RaceFormat.isBiathlon())
      sec.headers = new String[]{"Bib", "Name", "Team", "Division", "Total added", "Result"};
    // Name, Team and Division are the text columns, given by their zero-based index.
    sec.leftColumns.add(1);
    sec.leftColumns.add(2);
    sec.leftColumns.add(3);

    Set<String> seen = new HashSet<>();
    int count = 0;
    double added = 0;
    for (MeetSheetExporter.Division division : meet.divisions) {
      for (MeetSheetExporter.SkierRow row : ordered(division)) {
        int misses = RaceFormat.totalMisses(row.shooting);
        boolean hasTime = row.penalty != null && !(row.penalty <= 0);
        // Racers with no positive time penalty and no misses are not listed.
        if (!hasTime && misses == 0) continue;
        // A racer is keyed by uuid, or by bib and name when the uuid is empty, so one who appears
        // in several divisions is listed once, under the first division.
        if (!seen.add(row.uuid.isEmpty() ? row.bib + "|" + row.name : row.uuid)) continue;
        // With no seconds per miss, as in loop formats, the miss time is zero.
        double missTime = (double) misses * RaceFormat.secondsPerMiss();
        double totalAdded = row.penalty == null ? 0 : row.penalty;
        // row.penalty is treated as the full added time and the miss time is taken off it, clamped
        // at zero: 90 s added with 2 misses at 30 s gives 60 s of miss time and a 30 s time
        // penalty.
        double timePenalty = Math.max(0, totalAdded - missTime);
        // Finishers show their total time; everyone else shows DNF, DNS or a dash.
        String result = row.place != null && row.total != null ? t(row.total) : status(row);
        if (RaceFormat.isBiathlon()) {
          sec.rows.add(new String[]{row.bib, row.name, row.team, division.name,
              timePenalty > 0 ? "+" + t(timePenalty) : "", misses > 0 ? String.valueOf(misses) : "",
              missTime > 0 ? "+" + t(missTime) : "", totalAdded > 0 ? "+" + t(totalAdded) : "",
              result});
        } else {
          sec.rows.add(new String[]{row.bib, row.name, row.team, division.name,
              totalAdded > 0 ? "+" + t(totalAdded) : "", result});
        }
        // The count and summed time feed the summary note; each racer adds to them only once.
        count++;
        added += totalAdded;
      }
    }
    sec.notes.add(count == 0
        ? "No penalties in this race."
        : count + " racer" + (count == 1 ? "" : "s") + " with penalties; "
            + t(added) + " added in all.");
    // When misses are loops, the miss columns add no time, so this note explains why they stay
    // blank.
    if (RaceFormat.isBiathlon() && RaceFormat.secondsPerMiss() == 0)
      sec.notes.add("Misses in this format are penalty loops: the loop is skied, so it adds "
          + "no time here.");
    return sec;
  }

  // =====================================================================
  // Relay Report
  // =====================================================================

  static Report.Section relay(MeetSheetExporter.Meet meet, MeetSheetExporter.Division division) {
    Report.Section sec = new Report.Section();
    sec.name = division.name;
    // Biathlon relays get two extra columns for each leg's prone and standing stages.
    boolean biathlon = RaceFormat.isBiathlon();
    sec.headers = biathlon
        ? new String[]{"Place", "Bib", "Team / Leg", "Member", "Leg time", "Leg rank", "Prone",
            "Standing", "Total"}
        : new String[]{"Place", "Bib", "Team / Leg", "Member", "Leg time", "Leg rank", "Total"};
    sec.leftColumns.add(2);
    sec.leftColumns.add(3);

    List<MeetSheetExporter.SkierRow> finishers = finishers(division);
    Map<MeetSheetExporter.SkierRow, Integer> places = places(finishers);
    List<MeetSheetExporter.SkierRow> order = ordered(division);
    List<Map<MeetSheetExporter.SkierRow, Integer>> legRanks = new ArrayList<>();
    for (int leg = 0; leg < meet.legNames.size(); leg++)
      legRanks.add(legRanks(order, leg));
    Double winner = finishers.isEmpty() ? null : finishers.get(0).total;

    for (MeetSheetExporter.SkierRow team : order) {
      Integer place = places.get(team);
      // The row index is taken before the team line is added, so it points at that team line and
      // marks it bold.
      sec.boldRows.add(sec.rows.size());
      // The gap to the winner is appended to the total, as "  (+" and the time, except for the
      // winner, teams within 0.0005 s of the winner, and non-finishers.
      String behind = winner == null || place == null || team.total - winner < 0.0005 ? ""
          : "  (+" + t(team.total - winner) + ")";
      // The team's club name is added in brackets only when it is not empty and differs from the
      // team name.
      sec.rows.add(biathlon
          ? new String[]{place == null ? "" : String.valueOf(place), team.bib,
              team.name + (team.team.isEmpty() || team.team.equals(team.name) ? ""
                  : " (" + team.team + ")"),
              "", "", "", "", "", place == null ? status(team) : t(team.total) + behind}
          : new String[]{place == null ? "" : String.valueOf(place), team.bib,
              team.name + (team.team.isEmpty() || team.team.equals(team.name) ? ""
                  : " (" + team.team + ")"),
              "", "", "", place == null ? status(team) : t(team.total) + behind});
      int[] shots = RaceFormat.shooting(team.shooting);
      int[] spares = RaceFormat.spares(team.shooting);
      // Each team line is followed by one indented line per leg, so a section has (legs + 1) rows
      // per team.
      for (int leg = 0; leg < meet.legNames.size(); leg++) {
        Double time = leg < team.legs.length ? team.legs[leg] : null;
        String member = RaceFormat.memberForLeg(team.members, leg);
        Integer rank = legRanks.get(leg).get(team);
        if (biathlon) {
          // Leg n uses stages 2n and 2n+1, so leg 0 uses stages 0 and 1 and leg 1 uses stages 2
          // and 3, shown in the Prone and Standing columns.
          sec.rows.add(new String[]{"", "", "   " + meet.legNames.get(leg), member, t(time),
              rank == null ? "" : String.valueOf(rank), stage(shots, spares, 2 * leg),
              stage(shots, spares, 2 * leg + 1), ""});
        } else {
          sec.rows.add(new String[]{"", "", "   " + meet.legNames.get(leg), member, t(time),
              rank == null ? "" : String.valueOf(rank), ""});
        }
      }
    }
    sec.notes.add("Each team's line, then its legs in order: who ran it, the leg time and its "
        + "rank among the teams.");
    if (biathlon) sec.notes.add("Prone / Standing: penalty loops, with spare rounds used in "
        + "brackets (3 spares per stage).");
    return sec;
  }

  /** "1 (2)" = the stage's misses plus the spares used, blank when no shots were entered. */
  static String stage(int[] shots, int[] spares, int stage) {
    // Stages beyond the shots array are blank, and spares are checked against their own length, so
    // a shorter spares array shows just the misses.
    if (shots == null || stage >= shots.length) return "";
    return shots[stage]
        + (spares != null && stage < spares.length && spares[stage] > 0
            ? " (" + spares[stage] + ")" : "");
  }
}
