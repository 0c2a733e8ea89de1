package torlalor.servlets;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import torlalor.TorlaLorView;
import torlalor.TorlaLorView.ColumnIndex;

/** The registrations list: every runner, each linking to its edit form. */
public class AdminWebServerHandler extends HttpServlet {
    private static final ColumnIndex[] OPTIONAL = { ColumnIndex.AGE, ColumnIndex.EVENT,
        ColumnIndex.TEAM, ColumnIndex.PAID, ColumnIndex.WAIVER };
    private final TorlaLorView rtv;

    public AdminWebServerHandler(TorlaLorView rtv) {
        this.rtv = rtv;
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException {
        WebAuth.Session session = LoginWebServerHandler.require(request, response, rtv,
            "registrations");
        if (session == null) {
            return;
        }
        Racers r = Racers.read(rtv);
        StringBuilder s = new StringBuilder("<section class=\"panel\"><div class=\"panel-head\">"
            + "<h1 class=\"page-title\">Registrations</h1><span class=\"muted small\">")
            .append(r.rows.size()).append(" racers</span><a class=\"btn btn-primary\" "
            + "href=\"/servlets/newregistration\">New registration</a></div><div class=\"table-wrap\">"
            + "<table class=\"table sortable\"><thead><tr><th class=\"rnum\" data-sort>Bib</th>"
            + "<th data-sort>Name</th><th data-sort>Sex</th>");
        for (ColumnIndex c : OPTIONAL) {
            if (WebFields.shows(c)) {
                s.append("<th data-sort>").append(WebUi.esc(rtv.columnNames[c.ordinal()]))
                    .append("</th>");
            }
        }
        s.append("</tr></thead><tbody>");
        for (Object[] row : r.rows) {
            s.append("<tr><td class=\"rnum\">").append(WebUi.esc(Racers.get(row, ColumnIndex.BIB_NUMBER)))
                .append("</td><td><a href=\"/servlets/register?id=")
                .append(WebUi.esc(ResultsView.urlPart(Racers.get(row, ColumnIndex.UUID)))).append("\">")
                .append(WebUi.esc((Racers.get(row, ColumnIndex.FIRSTNAME) + " "
                    + Racers.get(row, ColumnIndex.LASTNAME)).trim())).append("</a></td><td>")
                .append(WebUi.esc(Racers.get(row, ColumnIndex.SEX))).append("</td>");
            for (ColumnIndex c : OPTIONAL) {
                if (WebFields.shows(c)) {
                    s.append("<td>").append(c == ColumnIndex.PAID || c == ColumnIndex.WAIVER
                        ? (Racers.isTrue(row[c.ordinal()]) ? "\u2713" : "")
                        : WebUi.esc(Racers.get(row, c))).append("</td>");
                }
            }
            s.append("</tr>");
        }
        s.append("</tbody></table></div></section>");
        WebUi.send(response, WebUi.page(WebUi.RaceInfo.read(rtv), "Registrations", "registrations",
            session, s.toString()));
    }
}
