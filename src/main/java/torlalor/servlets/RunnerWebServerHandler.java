/*
 * Shows one runner found by bib number: first the fields the current sport shows, then one row for
 * every division in the results snapshot where that runner appears. The runner row comes from a
 * Racers copy and the divisions from a separate ResultsView read, and the two are joined by the
 * runner's UUID.
 */
package torlalor.servlets;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import torlalor.TorlaLorView;
import torlalor.TorlaLorView.ColumnIndex;
import torlalor.export.MeetSheetExporter;

/** One runner (runner?bib=): details and the result in each division the runner is in. */
public class RunnerWebServerHandler extends HttpServlet {
    /**
     * Fields listed in the details table, in this order; any the sport hides are skipped.
     */
    private static final ColumnIndex[] SHOWN = { ColumnIndex.BIB_NUMBER, ColumnIndex.SEX,
        ColumnIndex.AGE, ColumnIndex.EVENT, ColumnIndex.TEAM };
    private final TorlaLorView rtv;

    public RunnerWebServerHandler(TorlaLorView rtv) {
        this.rtv = rtv;
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException {
        WebAuth.Session session = LoginWebServerHandler.require(request, response, rtv, "results");
        if (session == null) {
            return;
        }
        String bib = WebUi.param(request, "bib").trim();
        Object[] row = null;
        // A linear scan that stops at the first match. Both sides are trimmed, so bib " 12 " finds
        // a cell holding "12 ". An empty bib never matches and gives 404.
        for (Object[] r : Racers.read(rtv).rows) {
            if (!bib.isEmpty() && Racers.get(r, ColumnIndex.BIB_NUMBER).trim().equals(bib)) {
                row = r;
                break;
            }
        }
        if (row == null) {
            response.sendError(404, "No racer has this bib.");
            return;
        }
        // Trimming removes the joining space when one name part is empty, so a runner with only a
        // last name gets no leading space.
        String name = (Racers.get(row, ColumnIndex.FIRSTNAME) + " "
            + Racers.get(row, ColumnIndex.LASTNAME)).trim();
        StringBuilder s = new StringBuilder("<p><a href=\"/servlets/results\">\u2190 Results</a></p>"
            + "<section class=\"panel\"><h1 class=\"page-title\">").append(WebUi.esc(name))
            .append("</h1><table class=\"table\"><tbody>");
        for (ColumnIndex c : SHOWN) {
            if (WebFields.shows(c)) {
                // The header text comes from the view's column names, indexed by the same ordinal
                // used for the row cell.
                s.append("<tr><th>").append(WebUi.esc(rtv.columnNames[c.ordinal()]))
                    .append("</th><td>").append(WebUi.esc(Racers.get(row, c))).append("</td></tr>");
            }
        }
        s.append("</tbody></table><h2 class=\"results-sub\">Results</h2><table class=\"table\">"
            + "<thead><tr><th>Division</th><th class=\"rnum\">Place</th><th class=\"rnum\">Time</th>"
            + "<th class=\"rnum\">Team pts</th></tr></thead><tbody>");
        String uuid = Racers.get(row, ColumnIndex.UUID);
        for (ResultsView.Div d : ResultsView.read(rtv).divisions) {
            for (MeetSheetExporter.SkierRow skier : d.skiers) {
                // A runner entered in several divisions gets one row for each.
                if (skier.uuid.equals(uuid)) {
                    // Place shows the number when placed, otherwise DNF, then DNS, then an en
                    // dash. Time needs a place, and team points need both a place and a counter
                    // place.
                    s.append("<tr><td><a href=\"/servlets/results?tab=").append(d.tab).append("\">")
                        .append(WebUi.esc(d.name)).append("</a></td><td class=\"rnum\">")
                        .append(skier.place != null ? String.valueOf(skier.place)
                            : skier.dnf ? "DNF" : skier.dns ? "DNS" : "\u2013")
                        .append("</td><td class=\"rnum\">")
                        .append(skier.place != null ? WebUi.esc(ResultsView.time(skier.total)) : "")
                        .append("</td><td class=\"rnum\">")
                        .append(skier.place != null && skier.counterPlace != null ? skier.counterPlace : "")
                        .append("</td></tr>");
                }
            }
        }
        s.append("</tbody></table></section>");
        WebUi.send(response, WebUi.page(WebUi.RaceInfo.read(rtv), name, "results", session,
            s.toString()));
    }
}
