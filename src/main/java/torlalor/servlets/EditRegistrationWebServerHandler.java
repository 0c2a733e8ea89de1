package torlalor.servlets;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.swing.table.TableModel;

import torlalor.TorlaLorView;
import torlalor.TorlaLorView.ColumnIndex;

/** Edits one registration, found by the runner's UUID (register?id=). */
public class EditRegistrationWebServerHandler extends HttpServlet {
    private final TorlaLorView rtv;

    public EditRegistrationWebServerHandler(TorlaLorView rtv) {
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
        String id = WebUi.param(request, "id");
        Racers r = Racers.read(rtv);
        Object[] row = r.byUuid(id);
        if (row == null) {
            response.sendError(404, "No racer has this id.");
            return;
        }
        String ok = WebUi.param(request, "ok");
        String name = (Racers.get(row, ColumnIndex.FIRSTNAME) + " "
            + Racers.get(row, ColumnIndex.LASTNAME)).trim();
        WebUi.send(response, WebUi.page(WebUi.RaceInfo.read(rtv), "Edit registration",
            "registrations", session,
            "<p><a href=\"/servlets/admin\">\u2190 Registrations</a></p>"
            + (ok.equals("added") ? WebUi.alert("ok", name + " was added.")
                : ok.equals("saved") ? WebUi.alert("ok", "Changes saved.") : "")
            + "<section class=\"panel\"><h1 class=\"page-title\">" + WebUi.esc(name) + "</h1>"
            + "<form method=\"post\" action=\"/servlets/register\" class=\"form\">"
            + WebAuth.csrfField(session)
            + "<input type=\"hidden\" name=\"id\" value=\"" + WebUi.esc(id) + "\">"
            + RegistrationForm.fields(r, row)
            + "<div class=\"form-actions\"><button class=\"btn btn-primary\">Save</button>"
            + "<a class=\"btn btn-secondary\" href=\"/servlets/admin\">Back</a></div>"
            + "</form></section>"));
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException {
        WebUi.utf8(request);
        WebAuth.Session session = LoginWebServerHandler.require(request, response, rtv,
            "registrations");
        if (session == null) {
            return;
        }
        if (!WebAuth.validForm(request, session)) {
            response.sendError(403, "The form has expired. Go back, reload the page and try"
                + " again.");
            return;
        }
        String id = WebUi.param(request, "id");
        boolean found = Edt.call(() -> {
            TableModel m = rtv.GetAllRunnersTableModel();
            for (int row = 0; row < m.getRowCount(); row++) {
                if (id.equals(String.valueOf(m.getValueAt(row, ColumnIndex.UUID.ordinal())))) {
                    RegistrationForm.save(rtv, row, request);
                    rtv.RefreshFilterViews();
                    rtv.MarkUnsaved();
                    return true;
                }
            }
            return false;
        });
        if (!found) {
            response.sendError(404, "No racer has this id.");
            return;
        }
        WebUi.redirect(response, "/servlets/register?id=" + ResultsView.urlPart(id) + "&ok=saved");
    }
}
