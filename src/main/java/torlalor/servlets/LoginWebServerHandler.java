/*
 * Serves the password form and turns a correct password into a session cookie, then sends the
 * browser back to the page it first asked for. Other handlers call require first. When require
 * redirects here it passes the original address as next, the form keeps that value in a hidden
 * field across the post, and doPost follows it after login.
 */
package torlalor.servlets;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import torlalor.TorlaLorView;

/** The login page every other page sends a browser to until it has logged in. */
public class LoginWebServerHandler extends HttpServlet {
    private final TorlaLorView rtv;

    public LoginWebServerHandler(TorlaLorView rtv) {
        this.rtv = rtv;
    }

    /**
     * The request's session; without one, redirects to the login page, which comes back to this
     * address, and returns null. All sections share the one password, so view and section only
     * name the caller.
     */
    static WebAuth.Session require(HttpServletRequest req, HttpServletResponse resp,
                                   TorlaLorView view, String section) throws IOException {
        WebAuth.Session s = WebAuth.session(req);
        // Callers must stop when null comes back, because the redirect has already been written to
        // the response.
        if (s == null) {
            // The query string is kept, so /servlets/runner?bib=12 leads back to the same runner
            // after logging in.
            String back = req.getRequestURI()
                + (req.getQueryString() == null ? "" : "?" + req.getQueryString());
            WebUi.redirect(resp, "/servlets/login?next=" + ResultsView.urlPart(back));
        }
        return s;
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp)
        throws ServletException, IOException {
        form(req, resp, "");
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp)
        throws ServletException, IOException {
        // Must run before the first parameter is read, or the password and next value are decoded
        // with the container's default charset.
        WebUi.utf8(req);
        if (WebAuth.login(WebUi.param(req, "password"), resp) == null) {
            // A wrong password re-renders the form with status 403. The next value survives
            // because form reads it from this post.
            resp.setStatus(403);
            form(req, resp, WebUi.alert("error", "Wrong password."));
            return;
        }
        String next = WebUi.param(req, "next");
        // Only addresses under /servlets/ are followed. An empty or outside next goes to
        // /servlets/, which is redirected to the registrations list.
        WebUi.redirect(resp, next.startsWith("/servlets/") ? next : "/servlets/");
    }

    private void form(HttpServletRequest req, HttpServletResponse resp, String alert)
        throws ServletException, IOException {
        // No session is passed, so the page shows no menu.
        WebUi.send(resp, WebUi.page(WebUi.RaceInfo.read(rtv), "Log in", "", null, alert
            + "<section class=\"panel\"><h1 class=\"page-title\">Log in</h1>"
            + "<form method=\"post\" action=\"/servlets/login\" class=\"form\">"
            + "<input type=\"hidden\" name=\"next\" value=\""
            + WebUi.esc(WebUi.param(req, "next")) + "\">"
            + "<label class=\"field\"><span class=\"field-label\">Password</span>"
            + "<input type=\"password\" name=\"password\" required autofocus></label>"
            + "<p class=\"muted small\">The password is set in the race program under Tools \u2192"
            + " Web Server Password.</p>"
            + "<div class=\"form-actions\"><button class=\"btn btn-primary\">Log in</button></div>"
            + "</form></section>"));
    }
}
