/*
 * Renders the results page for a logged-in session from one results snapshot. Without tab it links
 * each division and shows the combined interactive panel; with tab it shows only that division's
 * table. Both branches end in the shared page shell with the results menu entry marked.
 */
package torlalor.servlets;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import torlalor.TorlaLorView;

/** Results: every division (results), or one division as a sortable table (results?tab=N). */
public class ResultsWebServerHandler extends HttpServlet {
    private final TorlaLorView rtv;

    public ResultsWebServerHandler(TorlaLorView rtv) {
        this.rtv = rtv;
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException {
        WebAuth.Session session = LoginWebServerHandler.require(request, response, rtv, "results");
        if (session == null) {
            // require has already sent the login redirect.
            return;
        }
        ResultsView.Snapshot snap = ResultsView.read(rtv);
        String tab = WebUi.param(request, "tab");
        String title = "Results";
        StringBuilder body = new StringBuilder();
        if (tab.isEmpty()) {
            body.append("<p class=\"small\">");
            for (ResultsView.Div d : snap.divisions) {
                body.append("<a href=\"/servlets/results?tab=").append(d.tab).append("\">")
                    .append(WebUi.esc(d.name)).append("</a> &nbsp; ");
            }
            body.append("</p>").append(ResultsView.interactivePanel(snap, true));
        } else {
            // A tab that is not a whole number becomes -1 before the lookup; whenever find returns
            // no division, the reply is 404.
            ResultsView.Div d = ResultsView.find(snap, WebFields.toInt(tab, -1));
            if (d == null) {
                response.sendError(404, "No such division.");
                return;
            }
            // The division's name becomes the page title in place of Results.
            title = d.name;
            body.append("<p><a href=\"/servlets/results\">\u2190 All results</a></p>")
                .append(ResultsView.divisionPanel(d, snap.scorers, snap.hasTeams, true, true, false));
        }
        WebUi.send(response, WebUi.page(WebUi.RaceInfo.read(rtv), title, "results", session,
            body.toString()));
    }
}
