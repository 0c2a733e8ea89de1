/*
 * Turns a race view into HTML results pages. read builds a Snapshot by passing a Callable to
 * Edt.call; inside it a provisional meet sheet is built and each of its divisions becomes a Div
 * carrying copied rows, a finisher count, a tab number and the shared meet. The static render
 * methods then only read that snapshot and return HTML strings. divisionPanel combines teamsTable,
 * racersTable and detailsTable into a plain panel. interactivePanel adds summary stats and one
 * interactiveDivision per Div; that division view has a podium, team bars and a racer table whose
 * data-* attributes carry raw values for sorting and filtering in the page.
 */
package torlalor.servlets;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.Callable;

import javax.servlet.ServletException;

import torlalor.NaturalRowSorter;
import torlalor.RaceSettings;
import torlalor.TorlaLorView;
import torlalor.export.MeetSheetBuilder;
import torlalor.export.MeetSheetExporter;
import torlalor.export.MeetSheetPdf;

/**
 * Results-page building blocks.
 */
final class ResultsView {

    /**
     * A private constructor, so the class cannot be instantiated and only its static helpers are
     * used.
     */
    private ResultsView() {
    }

    /**
     * One division's rows as captured by read; the render methods read these fields and never
     * change them.
     */
    static final class Div {
        /**
         * Tab index used by find: 1-based when the view has filters, otherwise 0 for every
         * division.
         */
        int tab;
        String name;
        List<MeetSheetExporter.SkierRow> skiers;
        List<MeetSheetExporter.TeamLine> teams;
        /**
         * Count of skier rows with a non-null place, worked out once in read so the render methods
         * do not recount it.
         */
        int finishers;
        /**
         * The whole meet this division came from, shared by every Div of one snapshot;
         * detailsTable reads its extra columns from it.
         */
        MeetSheetExporter.Meet meet;
    }

    /**
     * The full set of division data read in one call, so every renderer works from the same data.
     */
    static final class Snapshot {
        final List<Div> divisions = new ArrayList<Div>();
        /** Team scorers -- teams score the best (lowest) N Counter places. */
        int scorers;
        /** Whether teams are scored. */
        boolean hasTeams;
    }

    /**
     * The building and copying happen inside the Callable, and the result comes back through
     * Edt.call; a failure there reaches the caller as the declared ServletException.
     */
    static Snapshot read(final TorlaLorView rtv) throws ServletException {
        return Edt.call(new Callable<Snapshot>() {
            @Override
            public Snapshot call() {
                Snapshot out = new Snapshot();
                out.scorers = RaceSettings.getSignificant();
                out.hasTeams = WebUi.hasTeams(rtv.GetRaceSettings());
                MeetSheetExporter.Meet meet =
                        MeetSheetBuilder.build(rtv, MeetSheetExporter.Mode.PROVISIONAL);
                // If the filter map is non-empty, divisions get tabs 1..n in meet order; if it is
                // empty, every division gets tab 0, so find(snap, 0) returns the first one.
                int tabBase = rtv.GetFilterMap().size() > 0 ? 1 : 0;
                for (int i = 0; i < meet.divisions.size(); i++) {
                    MeetSheetExporter.Division src = meet.divisions.get(i);
                    Div d = new Div();
                    d.tab = tabBase != 0 ? i + 1 : 0;
                    d.name = src.name;
                    // The lists are copied, so later changes to the meet's lists do not resize
                    // these; the row objects themselves are still shared.
                    d.skiers = new ArrayList<MeetSheetExporter.SkierRow>(src.skiers);
                    d.teams = new ArrayList<MeetSheetExporter.TeamLine>(src.teams);
                    d.meet = meet;
                    // Only rows with a place count as finishers, so on-course, DNF and DNS rows
                    // are all left out.
                    for (MeetSheetExporter.SkierRow row : src.skiers) {
                        if (row.place != null) {
                            d.finishers++;
                        }
                    }
                    out.divisions.add(d);
                }
                return out;
            }
        });
    }

    /**
     * A linear scan that returns the first Div with this tab, or null if none has it; when every
     * tab is 0, this is always the first division.
     */
    static Div find(Snapshot snap, int tab) {
        for (Div d : snap.divisions) {
            if (d.tab == tab) {
                return d;
            }
        }
        return null;
    }

    /** Finishers first, then on-course, then DNF, then DNS. */
    static List<MeetSheetExporter.SkierRow> ordered(List<MeetSheetExporter.SkierRow> rows) {
        // Sorts a copy, so the caller's list keeps its order. Collections.sort is stable, so rows
        // that compare equal keep their input order.
        List<MeetSheetExporter.SkierRow> sorted =
                new ArrayList<MeetSheetExporter.SkierRow>(rows);
        Collections.sort(sorted, new Comparator<MeetSheetExporter.SkierRow>() {
            @Override
            public int compare(MeetSheetExporter.SkierRow a, MeetSheetExporter.SkierRow b) {
                // Group order comes first: 0 placed, 1 on course, 2 DNF, 3 DNS.
                int am = group(a);
                int bm = group(b);
                if (am != bm) {
                    return Integer.compare(am, bm);
                }
                // Only placed rows (group 0) get here with both places set, so placed rows sort by
                // place; two racers tied on place 3 stay in input order.
                if (a.place != null && b.place != null) {
                    return a.place.compareTo(b.place);
                }
                // Rows in the other groups sort by "last first" using the natural comparator; for
                // example, a DNS row named Adams comes before one named Baker.
                return NaturalRowSorter.NATURAL.compare(
                        a.last + " " + a.first, b.last + " " + b.first);
            }
        });
        return sorted;
    }

    /**
     * A place outranks the status flags, so a placed row that also has dnf set still counts as a
     * finisher; a row with both dnf and dns falls into group 2.
     */
    private static int group(MeetSheetExporter.SkierRow row) {
        if (row.place != null) {
            return 0;
        }
        if (row.dnf) {
            return 2;
        }
        if (row.dns) {
            return 3;
        }
        return 1;
    }

    /**
     * Returns an empty string for null, NaN or infinite seconds; otherwise the value is formatted
     * by MeetSheetPdf.hms.
     */
    static String time(Double seconds) {
        if (seconds == null || seconds.isNaN() || seconds.isInfinite()) {
            return "";
        }
        return MeetSheetPdf.hms(seconds, true);
    }

    /** Team-scores table for one division. */
    static String teamsTable(Div division, int scorers, boolean small) {
        StringBuilder sb = new StringBuilder();
        // An empty team list returns the note right away, with no table.
        if (division.teams.isEmpty()) {
            return "<p class=\"muted small\">No team scores yet.</p>";
        }
        sb.append("<table class=\"table compact-table results-teams\"><thead>")
                .append("<tr><th class=\"rnum\">Place</th><th>Team</th>")
                .append("<th class=\"rnum\">Points</th></tr>")
                .append("</thead><tbody>");
        int place = 0;
        Integer previous = null;
        for (int i = 0; i < division.teams.size(); i++) {
            MeetSheetExporter.TeamLine t = division.teams.get(i);
            // Ties share a place, and the next different total takes its list position: totals 10,
            // 10, 15 give places 1, 1, 3. A null total always starts a new place.
            if (previous == null || t.total == null || !t.total.equals(previous)) {
                place = i + 1;
            }
            previous = t.total;
            // Before anyone has finished, the place and points cells show a dash instead of
            // numbers.
            sb.append("<tr><td class=\"rnum\">")
                    .append(division.finishers == 0 ? "–" : String.valueOf(place))
                    .append("</td><td>").append(WebUi.esc(t.team)).append("</td>")
                    .append("<td class=\"rnum\">")
                    .append(t.total == null || division.finishers == 0 ? "–" : String.valueOf(t.total))
                    .append("</td></tr>");
        }
        sb.append("</tbody></table>");
        // The small variant leaves out the scoring footnote, which quotes the scorers count.
        if (!small) {
            sb.append("<p class=\"muted small\">Lowest total wins. Best ")
                    .append(scorers).append(" Counter places score (so far).</p>");
        }
        return sb.toString();
    }

    /**
     * Every racer in a division: place/status, bib, name, team, Counter marker,
     * time and team points.
     */
    static String racersTable(Div division, boolean sortable, boolean link) {
        StringBuilder sb = new StringBuilder();
        sb.append("<table class=\"table compact-table results-racers")
                .append(sortable ? " sortable" : "")
                .append("\"><thead><tr>")
                .append("<th class=\"rnum\" data-sort>Place</th>")
                .append("<th class=\"rnum\" data-sort>Bib</th>")
                .append("<th data-sort>Name</th>")
                .append("<th data-sort>Team</th>")
                .append("<th class=\"center\" title=\"Counter\">C</th>")
                .append("<th class=\"rnum\" data-sort>Time</th>")
                .append("<th class=\"rnum\" data-sort title=\"Counter place: the points this ")
                .append("racer gives the team\">Team pts</th>")
                .append("</tr></thead><tbody>");
        // Rows are rendered in the order that ordered returns, so finishers come first, by place.
        for (MeetSheetExporter.SkierRow row : ordered(division.skiers)) {
            boolean finished = row.place != null;
            // An unfinished DNS or DNF row gets row-dns, a row still on course gets row-muted, and
            // a finished row gets no class.
            String rowClass = !finished && (row.dns || row.dnf) ? "row-dns" : finished ? "" : "row-muted";
            sb.append("<tr").append(rowClass.isEmpty() ? "" : " class=\"" + rowClass + "\"").append(">");
            String placeCell = finished
                    ? String.valueOf(row.place)
                    : (row.dnf ? "<span class=\"badge badge-grey\" title=\"Did not finish\">DNF</span>"
                            : (row.dns ? "<span class=\"badge badge-grey\" title=\"Did not start\">DNS</span>" : "–"));
            // data-value is empty for unfinished racers, so a client-side sort by place has no
            // number for them.
            sb.append("<td class=\"rnum\" data-value=\"")
                    .append(finished ? String.valueOf(row.place) : "").append("\">")
                    .append(placeCell).append("</td>");
            sb.append("<td class=\"rnum\">").append(WebUi.esc(row.bib)).append("</td>");
            String name = WebUi.esc((row.first + " " + row.last).trim());
            sb.append("<td>");
            // The runner link is added only when link is set and the bib is not blank. The bib is
            // URL-encoded by urlPart and then passed through WebUi.esc for the attribute.
            if (link && !row.bib.trim().isEmpty()) {
                sb.append("<a href=\"/servlets/runner?bib=")
                        .append(WebUi.esc(urlPart(row.bib))).append("\">")
                        .append(name).append("</a>");
            } else {
                sb.append(name);
            }
            sb.append("</td>");
            sb.append("<td>").append(WebUi.esc(row.team)).append("</td>");
            sb.append("<td class=\"center\">").append(row.counter ? "✓" : "").append("</td>");
            // Time and team points are shown only for finished racers. Points come from
            // counterPlace and stay blank when it is null.
            sb.append("<td class=\"rnum\">").append(finished ? WebUi.esc(time(row.total)) : "").append("</td>");
            sb.append("<td class=\"rnum\">")
                    .append(finished && row.counterPlace != null ? String.valueOf(row.counterPlace) : "")
                    .append("</td>");
            sb.append("</tr>");
        }
        sb.append("</tbody></table>");
        return sb.toString();
    }

    /**
     * Trims and URL-encodes as UTF-8. Every Java platform must support UTF-8, so the trimmed raw
     * fallback is not expected to run.
     */
    static String urlPart(String s) {
        try {
            return URLEncoder.encode(s.trim(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return s.trim();
        }
    }

    /**
     * One division's full results panel: header, team standings, racer table and
     * the extra-splits sheet.
     */
    static String divisionPanel(Div division, int scorers, boolean hasTeams,
            boolean sortable, boolean link, boolean small) {
        StringBuilder sb = new StringBuilder();
        // The header compares the finisher count with all skiers in the division, for example "7
        // of 9 finished".
        sb.append("<section class=\"panel results-division\">")
                .append("<div class=\"panel-head\"><h2>").append(WebUi.esc(division.name)).append("</h2>")
                .append("<span class=\"muted small\">").append(division.finishers)
                .append(" of ").append(division.skiers.size()).append(" finished</span></div>");
        // With team scoring, the team table and racer table sit side by side in a grid; without
        // it, only the racer table is rendered.
        if (hasTeams) {
            sb.append("<div class=\"results-grid\">")
                    .append("<div><h3 class=\"results-sub\">Team scores</h3>")
                    .append(teamsTable(division, scorers, small)).append("</div>")
                    .append("<div class=\"table-wrap\">")
                    .append(racersTable(division, sortable, link)).append("</div>")
                    .append("</div>");
        } else {
            sb.append("<div class=\"table-wrap\">")
                    .append(racersTable(division, sortable, link)).append("</div>");
        }
        // The details section is always appended, and detailsTable returns an empty string when
        // there is nothing extra to show.
        sb.append(detailsTable(division));
        sb.append("</section>");
        return sb.toString();
    }

    /** Intermediate legs or shooting/penalties, when the meet has them. */
    static String detailsTable(Div division) {
        // With no meet, or a meet with no extra headers, the result is an empty string, so callers
        // can append it without checking.
        if (division.meet == null) {
            return "";
        }
        List<String> extras = division.meet.extraHeaders();
        if (extras.isEmpty()) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        // The heading reads "Leg times" when the meet has leg names, and "Shooting and penalties"
        // otherwise.
        sb.append("<h3 class=\"results-sub\">")
                .append(division.meet.legNames.isEmpty() ? "Shooting and penalties" : "Leg times")
                .append("</h3>");
        sb.append("<div class=\"table-wrap\"><table class=\"table compact-table results-details\">");
        // Relay meets label the third column Team; either way it shows row.name, not first and
        // last names.
        sb.append("<thead><tr><th class=\"rnum\">Place</th><th class=\"rnum\">Bib</th><th>")
                .append(division.meet.relay ? "Team" : "Name").append("</th>");
        for (String header : extras) {
            sb.append("<th class=\"rnum\">").append(WebUi.esc(header)).append("</th>");
        }
        sb.append("</tr></thead><tbody>");
        for (MeetSheetExporter.SkierRow row : ordered(division.skiers)) {
            boolean finished = row.place != null;
            sb.append("<tr><td class=\"rnum\">")
                    .append(finished ? String.valueOf(row.place) : (row.dnf ? "DNF" : row.dns ? "DNS" : "–"))
                    .append("</td>");
            sb.append("<td class=\"rnum\">").append(WebUi.esc(row.bib)).append("</td>");
            sb.append("<td>").append(WebUi.esc(row.name)).append("</td>");
            // The extra cells for a row come from the meet. Double values are formatted as times,
            // other objects are turned into strings, and null gives an empty cell.
            for (Object cell : division.meet.extraCells(row)) {
                sb.append("<td class=\"rnum\">");
                if (cell instanceof Double) {
                    sb.append(WebUi.esc(time((Double) cell)));
                } else if (cell != null) {
                    sb.append(WebUi.esc(String.valueOf(cell)));
                }
                sb.append("</td>");
            }
            sb.append("</tr>");
        }
        sb.append("</tbody></table></div>");
        return sb.toString();
    }

    // ------------------------------------------------------------------
    // The interactive results experience
    // ------------------------------------------------------------------

    /** The whole interactive panel: at-a-glance stats plus one section per division. */
    static String interactivePanel(Snapshot snap, boolean link) {
        StringBuilder sb = new StringBuilder();
        // With no divisions at all, an empty-state block is returned and no stats are shown.
        if (snap.divisions.isEmpty()) {
            return "<div class=\"empty results-empty\">"
                    + "<div class=\"results-empty-icon\" aria-hidden=\"true\">⏱</div>"
                    + "<p><strong>No racers yet.</strong></p></div>";
        }
        int racers = 0;
        int finishers = 0;
        // A TreeSet of trimmed, non-blank team names counts each team only once across all
        // divisions.
        Set<String> teams = new TreeSet<String>();
        for (Div d : snap.divisions) {
            racers += d.skiers.size();
            finishers += d.finishers;
            for (MeetSheetExporter.SkierRow row : d.skiers) {
                if (!row.team.trim().isEmpty()) {
                    teams.add(row.team.trim());
                }
            }
        }
        // The finish percentage is rounded: 7 of 9 gives 77.8, shown as 78. The zero check covers
        // divisions that exist but have no skiers.
        int pct = racers == 0 ? 0 : (int) Math.round(finishers * 100.0 / racers);
        // Every stat except Finished passes -1, so only Finished gets a progress bar.
        sb.append("<div class=\"rstats\" aria-label=\"Race summary\">")
                .append(stat(racers, "Racers", -1))
                .append(stat(finishers, "Finished", pct))
                .append(stat(teams.size(), "Teams", -1))
                .append(stat(snap.divisions.size(),
                        snap.divisions.size() == 1 ? "Division" : "Divisions", -1))
                .append("</div>");
        for (Div d : snap.divisions) {
            sb.append(interactiveDivision(d, snap.scorers, snap.hasTeams, link));
        }
        return sb.toString();
    }

    /**
     * One stat tile; a negative percent leaves out the bar.
     */
    private static String stat(int value, String label, int percent) {
        StringBuilder sb = new StringBuilder();
        sb.append("<div class=\"rstat\"><span class=\"rstat-num\">").append(value)
                .append("</span><span class=\"rstat-label\">").append(label).append("</span>");
        if (percent >= 0) {
            sb.append("<span class=\"rstat-bar\"><span style=\"width:").append(percent)
                    .append("%\"></span></span>");
        }
        sb.append("</div>");
        return sb.toString();
    }

    /** Medal class for the first three finishing places. */
    private static String medal(Integer place) {
        // Returns " medal medal-N" for places 1 to 3. The leading space lets it be appended
        // straight into a class attribute. Null or any other place gives "".
        if (place == null || place.intValue() < 1 || place.intValue() > 3) {
            return "";
        }
        return " medal medal-" + place;
    }

    /**
     * One division: podium, team standings and a sortable, filterable racer
     * table.
     */
    static String interactiveDivision(Div division, int scorers, boolean hasTeams, boolean link) {
        StringBuilder sb = new StringBuilder();
        List<MeetSheetExporter.SkierRow> rows = ordered(division.skiers);

        // Leader's time, for gaps.
        Double leaderTime = null;
        // The leader time is the smallest total among placed rows with a total, so it can be null
        // if no finisher has a time.
        for (MeetSheetExporter.SkierRow row : rows) {
            if (row.place != null && row.total != null
                    && (leaderTime == null || row.total < leaderTime)) {
                leaderTime = row.total;
            }
        }
        // maxGap is the largest gap behind the leader; totals 600.0, 615.5 and 660.0 give 60.0. It
        // scales the gap bars below.
        double maxGap = 0.0;
        for (MeetSheetExporter.SkierRow row : rows) {
            if (row.place != null && row.total != null && leaderTime != null) {
                maxGap = Math.max(maxGap, row.total - leaderTime);
            }
        }
        int total = division.skiers.size();
        // This rounds the same way as the summary stat, and zero skiers give 0.
        int pct = total == 0 ? 0 : (int) Math.round(division.finishers * 100.0 / total);

        sb.append("<section class=\"panel rdiv\" data-division=\"")
                .append(WebUi.esc(division.name)).append("\">");
        sb.append("<div class=\"rdiv-head\"><h2>").append(WebUi.esc(division.name)).append("</h2>")
                .append("<div class=\"rdiv-progress\">")
                .append("<span class=\"muted small\"><strong>").append(division.finishers)
                .append("</strong> of ").append(total).append(" finished</span>")
                .append("<span class=\"rbar\"><span style=\"width:").append(pct)
                .append("%\"></span></span></div></div>");

        // --- Podium + team standings -------------------------------------
        sb.append("<div class=\"rdiv-top\"")
                .append(hasTeams ? "" : " style=\"grid-template-columns:1fr\"").append(">");

        sb.append("<div class=\"podium\" aria-label=\"Top three\">");
        boolean any = false;
        // The podium steps are written as second, first, third. For each place only the first
        // matching row in sorted order is shown, so of two racers tied for first, only one
        // appears.
        for (int place : new int[]{2, 1, 3}) {
            for (MeetSheetExporter.SkierRow row : rows) {
                if (row.place != null && row.place.intValue() == place) {
                    any = true;
                    sb.append("<div class=\"podium-step podium-").append(place).append("\">")
                            .append("<span class=\"podium-medal\" aria-label=\"Place ")
                            .append(place).append("\">").append(place).append("</span>")
                            .append("<span class=\"podium-name\">")
                            .append(WebUi.esc((row.first + " " + row.last).trim())).append("</span>")
                            .append("<span class=\"podium-team\">")
                            .append(WebUi.esc(row.team)).append("</span>")
                            .append("<span class=\"podium-time\">")
                            .append(WebUi.esc(time(row.total))).append("</span>")
                            .append("<span class=\"podium-block\"></span></div>");
                    break;
                }
            }
        }
        // If no racer holds place 1, 2 or 3, a placeholder line replaces the steps.
        if (!any) {
            sb.append("<p class=\"muted small podium-empty\">The podium fills in as racers finish.</p>");
        }
        sb.append("</div>");

        if (hasTeams) {
            sb.append("<div class=\"rteams\"><h3 class=\"results-sub\">Team scores</h3>");
            if (division.teams.isEmpty()) {
                sb.append("<p class=\"muted small\">No team scores yet.</p>");
            } else {
                // best is the lowest positive team total; zero, negative and null totals are
                // skipped.
                Integer best = null;
                for (MeetSheetExporter.TeamLine t : division.teams) {
                    if (t.total != null && t.total.intValue() > 0
                            && (best == null || t.total.intValue() < best.intValue())) {
                        best = t.total;
                    }
                }
                sb.append("<ol class=\"rteam-list\">");
                int place = 0;
                Integer previous = null;
                for (int i = 0; i < division.teams.size(); i++) {
                    MeetSheetExporter.TeamLine t = division.teams.get(i);
                    // Places follow the same shared-place rule as teamsTable: totals 10, 10, 15
                    // give 1, 1, 3.
                    if (previous == null || t.total == null || !t.total.equals(previous)) {
                        place = i + 1;
                    }
                    previous = t.total;
                    // When no one has finished, the place is null, so there is no medal class and
                    // a dash is shown.
                    Integer placeOrNull = division.finishers == 0 ? null : Integer.valueOf(place);
                    // The bar is best divided by this team's total, so the leading team fills
                    // 100%. With best 12, a team on 24 gets 50. Missing or non-positive values and
                    // no finishers give 0.
                    int barPct = best == null || t.total == null || t.total.intValue() <= 0
                            || division.finishers <= 0
                            ? 0 : (int) Math.round(best.intValue() * 100.0 / t.total.intValue());
                    sb.append("<li><button type=\"button\" class=\"rteam\" data-team-filter=\"")
                            .append(WebUi.esc(t.team)).append("\" title=\"Show only ")
                            .append(WebUi.esc(t.team)).append("\">")
                            .append("<span class=\"rteam-place").append(medal(placeOrNull)).append("\">")
                            .append(placeOrNull == null ? "–" : String.valueOf(placeOrNull)).append("</span>")
                            .append("<span class=\"rteam-name\">").append(WebUi.esc(t.team)).append("</span>")
                            .append("<span class=\"rteam-pts\">")
                            .append(t.total == null || division.finishers == 0 ? "–" : String.valueOf(t.total))
                            .append("<small> pts</small></span>")
                            .append("<span class=\"rteam-bar\"><span style=\"width:").append(barPct)
                            .append("%\"></span></span>")
                            .append("</button></li>");
                }
                sb.append("</ol>");
                sb.append("<p class=\"muted small\">Lowest total wins. Best ").append(scorers)
                        .append(" Counter places score (so far). Click a team to see its racers.</p>");
            }
            sb.append("</div>");
        }
        sb.append("</div>");

        // --- Racer table --------------------------------------------------
        sb.append("<div class=\"table-wrap\"><table class=\"table rtable\"><thead><tr>")
                .append("<th class=\"rnum\"><button type=\"button\" data-rsort=\"place\">Place</button></th>")
                .append("<th class=\"rnum\"><button type=\"button\" data-rsort=\"bib\">Bib</button></th>")
                .append("<th><button type=\"button\" data-rsort=\"name\">Name</button></th>")
                .append("<th class=\"rcol-team\"><button type=\"button\" data-rsort=\"team\">Team</button></th>")
                .append("<th class=\"center\" title=\"Counter\"><button type=\"button\" data-rsort=\"counter\">C</button></th>")
                .append("<th class=\"rnum\"><button type=\"button\" data-rsort=\"time\">Time</button></th>")
                .append("<th class=\"rnum rcol-gap\"><button type=\"button\" data-rsort=\"time\" title=\"Behind the winner\">Gap</button></th>")
                .append("<th class=\"rnum\" title=\"Counter place: the points this racer gives the team\">")
                .append("<button type=\"button\" data-rsort=\"pts\">Team pts</button></th>")
                .append("</tr></thead><tbody>");

        // data-order records each row's position in the sorted list, so the page can restore the
        // server order.
        int order = 0;
        for (MeetSheetExporter.SkierRow row : rows) {
            boolean finished = row.place != null;
            boolean dnf = !finished && row.dnf;
            // DNF and DNS are mutually exclusive here; a row flagged as both counts as DNF,
            // matching group.
            boolean dns = !finished && !dnf && row.dns;
            String name = (row.first + " " + row.last).trim();
            String rowClass = dns || dnf ? "row-dns" : finished ? "" : "row-muted";
            // The gap is null unless the racer finished with a total and a leader time exists, and
            // then its cell stays empty.
            Double gap = finished && row.total != null && leaderTime != null
                    ? row.total - leaderTime : null;

            // Raw trimmed values go into data-* attributes, kept apart from the formatted cells,
            // for client-side sorting and filtering. data-out marks DNS and DNF rows.
            sb.append("<tr class=\"").append(rowClass).append("\" data-order=\"").append(order++)
                    .append("\" data-place=\"").append(finished ? String.valueOf(row.place) : "")
                    .append("\" data-bib=\"").append(WebUi.esc(row.bib.trim())).append("\"")
                    .append(" data-name=\"").append(WebUi.esc(name)).append("\"")
                    .append(" data-team=\"").append(WebUi.esc(row.team.trim())).append("\"")
                    .append(" data-counter=\"").append(row.counter ? 1 : 0).append("\"")
                    .append(" data-time=\"").append(finished && row.total != null ? String.valueOf(row.total) : "").append("\"")
                    .append(" data-pts=\"").append(finished && row.counterPlace != null ? String.valueOf(row.counterPlace) : "").append("\"")
                    .append(" data-out=\"").append(dns || dnf ? 1 : 0).append("\">");

            sb.append("<td class=\"rnum\">");
            if (finished) {
                sb.append("<span class=\"rplace").append(medal(row.place)).append("\">")
                        .append(row.place).append("</span>");
            } else if (dnf) {
                sb.append("<span class=\"badge badge-grey\" title=\"Did not finish\">DNF</span>");
            } else if (dns) {
                sb.append("<span class=\"badge badge-grey\" title=\"Did not start\">DNS</span>");
            } else {
                sb.append("<span class=\"rplace rplace-wait\" title=\"On course\">–</span>");
            }
            sb.append("</td>");

            sb.append("<td class=\"rnum\"><span class=\"rbib\">").append(WebUi.esc(row.bib))
                    .append("</span></td>");

            sb.append("<td class=\"rname\">");
            // Uses the same link rule as racersTable: a link only when link is set and the bib is
            // not blank.
            boolean haveLink = link && !row.bib.trim().isEmpty();
            if (haveLink) {
                sb.append("<a href=\"/servlets/runner?bib=").append(WebUi.esc(urlPart(row.bib))).append("\">");
            }
            sb.append("<strong>").append(WebUi.esc(name)).append("</strong>");
            if (haveLink) {
                sb.append("</a>");
            }
            // Team repeated under the name.
            sb.append("<span class=\"rname-team\">").append(WebUi.esc(row.team)).append("</span>")
                    .append("</td>");

            // The team appears twice: under the name and in its own column, the rcol-team cell.
            sb.append("<td class=\"rcol-team\">").append(WebUi.esc(row.team)).append("</td>");
            sb.append("<td class=\"center\">")
                    .append(row.counter ? "<span class=\"rcounter\" title=\"Counter\">✓</span>" : "")
                    .append("</td>");
            sb.append("<td class=\"rnum rtime\">")
                    .append(finished ? WebUi.esc(time(row.total)) : "").append("</td>");

            sb.append("<td class=\"rnum rcol-gap\">");
            if (gap != null) {
                // The bar width is the gap as a percent of maxGap, with a floor of 2: a gap of
                // 15.5 with maxGap 60 gives 26. When maxGap is 0, every width is 0.
                int g = maxGap > 0.0 ? Math.max(2, (int) Math.round(gap * 100.0 / maxGap)) : 0;
                // Gaps under 0.05 seconds show "Winner", so the leader and anyone timed within
                // that margin get the label instead of "+time".
                sb.append("<span class=\"rgap\">")
                        .append(gap.doubleValue() < 0.05 ? "<span class=\"rgap-lead\">Winner</span>"
                                : "+" + WebUi.esc(time(gap)))
                        .append("<span class=\"rgap-bar\"><span style=\"width:").append(g)
                        .append("%\"></span></span></span>");
            }
            sb.append("</td>");

            sb.append("<td class=\"rnum\">")
                    .append(finished && row.counterPlace != null
                            ? "<span class=\"rpts\">" + row.counterPlace + "</span>" : "")
                    .append("</td>");
            sb.append("</tr>");
        }

        // No-matches row, hidden by default.
        sb.append("<tr class=\"rnone\" hidden><td colspan=\"8\">")
                .append("No racers in ").append(WebUi.esc(division.name)).append(" match. ")
                .append("<button type=\"button\" class=\"linkish\" data-clear-filters>Clear filters</button>")
                .append("</td></tr>");

        sb.append("</tbody></table></div>");
        // The leg or shooting table comes after the racer table, inside the same section.
        sb.append(detailsTable(division));
        sb.append("</section>");
        return sb.toString();
    }
}
