/*
 * Builds every web page as one HTML string. page wraps a handler's body in a header with the race
 * name and date, plus the menu for a logged-in session, then appends inline styles and a click
 * script. The script also filters: a data-team-filter button shows only rows whose data-team
 * matches, a second click on it or a data-clear-filters button shows all again, and a row with
 * class rnone appears only when no row is left. The remaining helpers read parameters as UTF-8
 * with missing ones as "", escape text, send HTML and redirect.
 */
package torlalor.servlets;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import torlalor.RaceSettings;
import torlalor.TorlaLorView;

/** The page shell and small helpers shared by the web pages. */
final class WebUi {
    private WebUi() {
    }

    /** The race's name and date, read on the event thread. */
    static final class RaceInfo {
        String name;
        String date;

        static RaceInfo read(final TorlaLorView view) throws ServletException {
            // Both values are read in one event-thread call, so the header never mixes a name and
            // a date from two different moments.
            return Edt.call(() -> {
                RaceInfo i = new RaceInfo();
                i.name = view.GetRaceSettings().GetRaceName();
                i.date = view.GetRaceSettings().GetRaceDate();
                return i;
            });
        }
    }

    /**
     * Inlined into every page's style element, so a page needs no second request. Under 700px
     * wide, the results grids fall to one column and the team and gap columns hide.
     */
    private static final String CSS = "body{margin:0;font:15px/1.4 system-ui,sans-serif;color:#1d2430;"
        + "background:#f3f5f8}header{background:#1f3a5f;color:#fff;padding:10px 20px;display:flex;"
        + "flex-wrap:wrap;gap:16px;align-items:center}header a{color:#cfe0f5;text-decoration:none}"
        + "header a.active{color:#fff;font-weight:600}.race{font-weight:600;margin-right:auto}"
        + "main{max-width:1100px;margin:0 auto;padding:16px}a{color:#1f5fa8}"
        + ".panel{background:#fff;border:1px solid #dde2ea;border-radius:8px;padding:16px;margin:0 0 16px}"
        + ".panel-head,.rdiv-head{display:flex;flex-wrap:wrap;gap:12px;align-items:baseline;"
        + "justify-content:space-between}h1,h2,h3{margin:0 0 10px}.results-sub{font-size:15px}"
        + ".muted{color:#667085}.small{font-size:13px}.center{text-align:center}.rnum{text-align:right}"
        + ".table{border-collapse:collapse;width:100%}.table th,.table td{padding:5px 8px;"
        + "border-bottom:1px solid #e6e9ef;text-align:left}.table th.rnum,.table td.rnum{text-align:right}"
        + ".table-wrap{overflow-x:auto}th[data-sort],th button{cursor:pointer}th button{border:0;"
        + "background:none;font:inherit;font-weight:600;padding:0}.row-muted{color:#667085}"
        + ".row-dns{color:#98a2b3}.badge{font-size:12px;padding:1px 6px;border-radius:8px;background:#e6e9ef}"
        + ".results-grid,.rdiv-top{display:grid;grid-template-columns:1fr 2fr;gap:16px}"
        + "@media(max-width:700px){.results-grid,.rdiv-top{grid-template-columns:1fr}.rcol-team,.rcol-gap"
        + "{display:none}}.rname-team{display:block;font-size:12px;color:#667085}"
        + ".rstats{display:flex;gap:12px;flex-wrap:wrap;margin-bottom:16px}.rstat{background:#fff;"
        + "border:1px solid #dde2ea;border-radius:8px;padding:10px 16px;min-width:110px}"
        + ".rstat-num{display:block;font-size:24px;font-weight:700}.rstat-bar,.rbar,.rteam-bar,.rgap-bar"
        + "{display:block;height:4px;background:#e6e9ef;border-radius:2px;min-width:60px}"
        + ".rstat-bar span,.rbar span,.rteam-bar span,.rgap-bar span{display:block;height:4px;"
        + "background:#2f80ed;border-radius:2px}.podium{display:flex;align-items:flex-end;gap:8px}"
        + ".podium-step{flex:1;text-align:center}.podium-step span{display:block}.podium-medal{font-weight:700}"
        + ".podium-block{background:#dbe7f7;height:30px;margin-top:4px}.podium-1 .podium-block{height:60px}"
        + ".podium-2 .podium-block{height:45px}.podium-team,.podium-time{font-size:12px;color:#667085}"
        + ".rteam-list{list-style:none;padding:0;margin:0}.rteam{display:grid;grid-template-columns:2em 1fr"
        + " auto;gap:4px 8px;width:100%;border:1px solid #dde2ea;background:#fff;border-radius:6px;"
        + "padding:6px;margin-bottom:4px;cursor:pointer;text-align:left;font:inherit}.rteam.active{"
        + "border-color:#2f80ed;background:#eef4fd}.rteam-bar{grid-column:1/4}.medal-1{color:#b8860b}"
        + ".medal-2{color:#708090}.medal-3{color:#a0522d}.medal{font-weight:700}.rgap-lead{color:#137333}"
        + ".linkish{border:0;background:none;color:#1f5fa8;text-decoration:underline;cursor:pointer}"
        + ".empty{text-align:center;padding:40px;color:#667085}.results-empty-icon{font-size:40px}"
        + ".form-grid{display:grid;grid-template-columns:repeat(auto-fill,minmax(220px,1fr));gap:12px}"
        + ".field{display:block;margin-bottom:10px}.field-label{display:block;font-size:13px;color:#475467}"
        + ".field input,.field select{width:100%;box-sizing:border-box;padding:6px;font:inherit}"
        + ".birthday{display:flex;gap:6px}.radio-row,.check-row{display:flex;gap:16px;margin:8px 0}"
        + ".form-actions{display:flex;gap:10px;margin-top:12px}.btn{display:inline-block;padding:7px 14px;"
        + "border-radius:6px;border:1px solid #1f5fa8;font:inherit;text-decoration:none;cursor:pointer}"
        + ".btn-primary{background:#1f5fa8;color:#fff}.btn-secondary{background:#fff;color:#1f5fa8}"
        + ".alert{padding:10px 14px;border-radius:6px;margin-bottom:12px}.alert-error{background:#fdecea;"
        + "color:#8a1c1c}.alert-ok{background:#e7f6ec;color:#137333}";

    /** Sorts tables by clicked headers and filters a division's racers by team. */
    private static final String SCRIPT = "document.addEventListener('click',function(e){"
        + "var b=e.target.closest('[data-sort],[data-rsort],[data-team-filter],[data-clear-filters]');"
        + "if(!b)return;var s=b.closest('section')||document.body;"
        + "if(b.hasAttribute('data-team-filter')){var v=b.getAttribute('data-team-filter').trim();"
        + "filt(s,s.dataset.team===v?'':v);return}if(b.hasAttribute('data-clear-filters')){filt(s,'');return}"
        + "var t=b.closest('table'),k=b.getAttribute('data-rsort'),i=b.closest('th').cellIndex;"
        + "if(!k&&!t.classList.contains('sortable'))return;var tb=t.tBodies[0],z=tb.querySelector('tr.rnone');"
        + "var d=t.dataset.key===String(k||i)&&t.dataset.dir==='1'?-1:1;t.dataset.key=k||i;t.dataset.dir=d;"
        + "function val(r){var c=r.cells[i];return(k?r.dataset[k]:c.dataset.value!=null?c.dataset.value"
        + ":c.textContent).trim()}var rows=[].slice.call(tb.rows).filter(function(r){return r!==z});"
        + "rows.sort(function(a,c){var x=val(a),y=val(c);if(x===''||y==='')return(x==='')-(y==='');"
        + "var n=x-y;return d*(isNaN(n)?x.localeCompare(y,undefined,{numeric:true}):n)});"
        + "rows.forEach(function(r){tb.insertBefore(r,z)})});"
        + "function filt(s,v){s.dataset.team=v;var n=0;s.querySelectorAll('tr[data-team]').forEach("
        + "function(r){r.hidden=v!==''&&r.dataset.team!==v;if(!r.hidden)n++});"
        + "var z=s.querySelector('tr.rnone');if(z)z.hidden=n>0;s.querySelectorAll('[data-team-filter]')"
        + ".forEach(function(b){b.classList.toggle('active',b.getAttribute('data-team-filter').trim()===v)})}";

    /**
     * Each entry holds the key that page's nav argument is matched against, the link address and
     * the label. All three are fixed text, so they are appended unescaped.
     */
    private static final String[][] NAV = {
        { "registrations", "/servlets/admin", "Registrations" },
        { "results", "/servlets/results", "Results" } };

    /** A whole page; the menu shows only to a logged-in session and marks the nav section. */
    static String page(RaceInfo info, String title, String nav, WebAuth.Session session,
                       String body) {
        // Title, race name and date are escaped; a title of Log in for a race named Spring Relay
        // gives "Log in – Spring Relay".
        StringBuilder s = new StringBuilder("<!DOCTYPE html><html lang=\"en\"><head>"
            + "<meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width,"
            + "initial-scale=1\"><title>").append(esc(title)).append(" \u2013 ")
            .append(esc(info.name)).append("</title><style>").append(CSS)
            .append("</style></head><body><header><span class=\"race\">").append(esc(info.name))
            .append(" <span class=\"small\">").append(esc(info.date)).append("</span></span>");
        // A null session, as on the login page, gives no menu links. Otherwise the entry whose key
        // equals nav gets the active class.
        for (String[] n : session == null ? new String[0][] : NAV) {
            s.append("<a href=\"").append(n[1]).append("\"").append(n[0].equals(nav)
                ? " class=\"active\"" : "").append(">").append(n[2]).append("</a>");
        }
        // The body is inserted as given, so handlers escape their own text. The script's single
        // document-wide click listener sorts the tbody when a data-rsort element, or a data-sort
        // header in a table with class sortable, is clicked. Clicking the same column again flips
        // to descending, and a third click returns to ascending. Values compare as numbers when
        // both parse, otherwise as text with numeric ordering, so 2 sorts before 10. Empty values
        // stay last in both directions, and an rnone row stays at the bottom.
        return s.append("</header><main>").append(body).append("</main><script>").append(SCRIPT)
            .append("</script></body></html>").toString();
    }

    static void send(HttpServletResponse resp, String html) throws IOException {
        // The content type with its charset must be set before getWriter, or the writer would not
        // encode as UTF-8.
        resp.setContentType("text/html;charset=UTF-8");
        resp.getWriter().write(html);
    }

    /** kind is "error" or "ok". */
    static String alert(String kind, String text) {
        // kind goes into the class attribute unescaped, so only the fixed words belong there; the
        // text itself is escaped.
        return "<div class=\"alert alert-" + kind + "\">" + esc(text) + "</div>";
    }

    static void utf8(HttpServletRequest req) throws IOException {
        // Affects only parameters read after this call, so it must come before the first param.
        req.setCharacterEncoding("UTF-8");
    }

    /** The parameter, or "" when it is missing. */
    static String param(HttpServletRequest req, String name) {
        String v = req.getParameter(name);
        // A parameter sent empty also gives "", so callers cannot tell it from a missing one.
        return v == null ? "" : v;
    }

    static void redirect(HttpServletResponse resp, String url) throws IOException {
        resp.sendRedirect(url);
    }

    /** HTML-escapes text for element content and quoted attributes; null gives "". */
    static String esc(String s) {
        if (s == null) {
            return "";
        }
        StringBuilder b = new StringBuilder(s.length());
        // Example: Tom & "Jo" becomes Tom &amp; &quot;Jo&quot;. Escaping both kinds of quote lets
        // the result sit in attributes quoted either way.
        for (char c : s.toCharArray()) {
            switch (c) {
                case '&' -> b.append("&amp;");
                case '<' -> b.append("&lt;");
                case '>' -> b.append("&gt;");
                case '"' -> b.append("&quot;");
                case '\'' -> b.append("&#39;");
                default -> b.append(c);
            }
        }
        return b.toString();
    }

    /** Teams are scored when the race lists at least one team name. */
    static boolean hasTeams(RaceSettings settings) {
        // A null list gives false, and blank names do not count: names "" and " " give false,
        // while adding "Blue" gives true.
        for (Object t : settings.GetTeamNames() == null ? new Object[0] : settings.GetTeamNames()) {
            if (t != null && !String.valueOf(t).trim().isEmpty()) {
                return true;
            }
        }
        return false;
    }
}
