/*
 * Servlet that serves and accepts the form for adding a new racer. Both doGet and doPost first
 * require a logged-in session for the "registrations" area and stop if
 * LoginWebServerHandler.require returns null. The POST path checks the form token, validates the
 * name, collects the fields that are shown, and adds the runner inside a callable passed to
 * Edt.call. It then redirects to the register page with the new racer's UUID.
 */
package torlalor.servlets;

import java.io.IOException;
import java.util.concurrent.Callable;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import torlalor.TorlaLorView;
import torlalor.TorlaLorView.ColumnIndex;

/** Web form that registers a new racer. */
public class RegistrationWebServerHandler extends HttpServlet {
    /**
     * Shared view whose table model receives each new runner.
     */
    private final TorlaLorView rtv;

    public RegistrationWebServerHandler(TorlaLorView rtv) {
        this.rtv = rtv;
    }

    @Override
    protected void doGet(final HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException {
        WebAuth.Session session = LoginWebServerHandler.require(request, response, rtv,
            "registrations");
        if (session == null) {
            return;
        }
        // An empty alert string renders the page with no message.
        form(response, session, "");
    }

    /**
     * Also used to show the form again after a failed post. fields is given a null row, so every
     * input starts empty, and posted values are not refilled.
     */
    private void form(HttpServletResponse response, WebAuth.Session session, String alert)
        throws ServletException, IOException {
        WebUi.RaceInfo info = WebUi.RaceInfo.read(rtv);
        Racers r = Racers.read(rtv);
        WebUi.send(response, WebUi.page(info, "New registration", "registrations", session,
            "<p><a href=\"/servlets/admin\">\u2190 Registrations</a></p>" + alert
            + "<section class=\"panel\"><h1 class=\"page-title\">New registration</h1>"
            + "<form method=\"post\" action=\"/servlets/newregistration\" class=\"form\">"
            + WebAuth.csrfField(session)
            + RegistrationForm.fields(r, null)
            + "<div class=\"form-actions\"><button class=\"btn btn-primary\">Add racer</button>"
            + "<a class=\"btn btn-secondary\" href=\"/servlets/admin\">Cancel</a></div>"
            + "</form></section>"));
    }

    @Override
    protected void doPost(final HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException {
        WebUi.utf8(request);
        WebAuth.Session session = LoginWebServerHandler.require(request, response, rtv,
            "registrations");
        if (session == null) {
            return;
        }
        // A token mismatch ends the request with a 403 before any parameter is stored.
        if (!WebAuth.validForm(request, session)) {
            response.sendError(403, "The form has expired. Go back, reload the page and try"
                + " again.");
            return;
        }
        final String last = WebUi.param(request, "lastname");
        final String first = WebUi.param(request, "firstname");
        // Only one of the two names is needed, so a racer with just a first name is accepted.
        if (last.isEmpty() && first.isEmpty()) {
            form(response, session, WebUi.alert("error", "Enter the racer's name."));
            return;
        }
        final int[] birthday = RegistrationForm.birthdayParam(request);
        // A new registration stores the birthday as year-month-day without padding, for example
        // "1980-3-14". This differs from the "3/14/1980" that RegistrationForm.save writes.
        final String date = WebFields.shows(ColumnIndex.BIRTHDAY) && birthday != null
            ? birthday[2] + "-" + birthday[0] + "-" + birthday[1] : "";
        final String event = WebUi.param(request, "event");
        final String email = WebFields.shows(ColumnIndex.EMAIL) ? WebUi.param(request, "email")
            : "";
        final String sex = WebUi.param(request, "sex");
        final String bib = WebUi.param(request, "bib");
        final String shirt = WebFields.shows(ColumnIndex.SHIRT_SIZE) ? WebUi.param(request,
            "shirt") : "";
        final String paid = WebFields.shows(ColumnIndex.PAID) && request.getParameter("paid")
            != null ? "True" : "";
        final String waiver = WebFields.shows(ColumnIndex.WAIVER)
            && request.getParameter("waiver") != null ? "True" : "";
        final String team = WebUi.param(request, "team");
        final String counter = WebFields.shows(ColumnIndex.COUNTER) ? WebUi.param(request,
            "counter") : "";
        // A typed age is used only when the birthday input is hidden and the age input is shown.
        // Anything but one to three digits becomes blank, so "abc" or "1234" stores no age.
        final String ageText = !WebFields.shows(ColumnIndex.BIRTHDAY)
            && WebFields.shows(ColumnIndex.AGE) ? WebUi.param(request, "age").trim() : "";
        final String age = ageText.matches("[0-9]{1,3}") ? ageText : "";
        // Adding the runner, setting its age and reading back its UUID all happen in one callable,
        // whose return value is the UUID used in the redirect.
        String uuid = Edt.call(new Callable<String>() {
            @Override
            public String call() {
                TorlaLorView rtv = RegistrationWebServerHandler.this.rtv;
                // The returned row index addresses the same row for the age write and the UUID
                // read. The empty strings and "00:00:00" fill the remaining positional arguments.
                int row = rtv.AddNewRunner(last, first, event, email, date, sex, bib, shirt,
                    paid, waiver, "", "", "", "", "", "", team, "", "00:00:00", counter);
                if (!age.isEmpty()) {
                    rtv.GetAllRunnersTableModel().setValueAt(age, row,
                        ColumnIndex.AGE.ordinal());
                }
                return String.valueOf(rtv.GetAllRunnersTableModel().getValueAt(row,
                    ColumnIndex.UUID.ordinal()));
            }
        });
        // ResultsView.urlPart is applied to the UUID before it is placed in the redirect query
        // string.
        WebUi.redirect(response, "/servlets/register?id=" + ResultsView.urlPart(uuid) + "&ok=added");
    }
}
