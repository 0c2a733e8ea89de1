/*
 * Drives the program's embedded web server end to end. The shared view from AppFixture is started,
 * a web password is set through the real Tools menu dialog, and an HttpClient with a cookie jar
 * logs in once so every test reuses that session. The tests then post forms and read HTML,
 * checking redirects to login, refusal of bad form tokens, registrations and edits landing in the
 * runners table, and the order of results. The runners table is only read or changed on the Swing
 * event thread through AppFixture.edt, and private view state is reached by reflection.
 */
package torlalor.servlets;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import torlalor.AppFixture;
import torlalor.TorlaLorView;
import torlalor.TorlaLorView.ColumnIndex;
import torlalor.WebPasswordDialog;

/** The local web server, driven over HTTP on loopback against the running program. */
class WebServerTest {
    private static final String PASSWORD = "relay-Tent-42";
    private static TorlaLorView view;
    private static String base;
    private static HttpClient browser;

    @BeforeAll
    static void start() throws Exception {
        view = AppFixture.view();
        base = "http://127.0.0.1:" + port();
        // Tools → Web Server Password, answered with the same password twice.
        AppFixture.onNextDialog(d -> {
            for (JPasswordField f : fields(d, new ArrayList<>())) {
                f.setText(PASSWORD);
            }
            AppFixture.click(d, "OK");
        });
        JMenuItem item = AppFixture.edt(() -> find(view.getFrame().getJMenuBar().getSubElements(),
            "Web Server Password..."));
        // The click is queued on the event thread and not run here, because the dialog it opens
        // would hold this thread until closed. The handler armed above fills in and confirms the
        // dialog.
        SwingUtilities.invokeLater(item::doClick);
        // Polls up to 200 times at 50 ms, about 10 s, until the dialog's password is in effect;
        // the login below depends on it.
        for (int i = 0; i < 200 && !WebPasswordDialog.matches(PASSWORD); i++) {
            Thread.sleep(50);
        }
        // The cookie manager keeps the session cookie from this login, so later requests made
        // through browser are signed in.
        browser = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
        HttpResponse<String> r = post(browser, "/servlets/login", "password=" + PASSWORD
            + "&next=/servlets/admin");
        // A correct password answers with a redirect to the page named in next.
        assertEquals(302, r.statusCode());
        assertTrue(location(r).endsWith("/servlets/admin"));
    }

    @Test
    void everyPageWantsALoginAndAWrongPasswordGetsNone() throws Exception {
        // A client built without a cookie handler never carries a session.
        HttpClient anon = HttpClient.newHttpClient();
        for (String page : new String[] { "/servlets/admin", "/servlets/newregistration",
            "/servlets/register?id=x", "/servlets/results", "/servlets/runner?bib=1" }) {
            HttpResponse<String> r = get(anon, page);
            assertEquals(302, r.statusCode(), page);
            assertTrue(location(r).contains("/servlets/login?next="), page);
        }
        // A POST from the anonymous client is redirected as well, and the unchanged row count
        // shows nothing was added.
        int before = rows();
        assertEquals(302, post(anon, "/servlets/newregistration", "lastname=Sneak&firstname=In")
            .statusCode());
        assertEquals(before, rows());

        CookieManager jar = new CookieManager();
        HttpClient guesser = HttpClient.newBuilder().cookieHandler(jar).build();
        // A wrong password returns 403 and sets no cookie, so the next admin request is still sent
        // to login.
        assertEquals(403, post(guesser, "/servlets/login", "password=wrong").statusCode());
        assertTrue(jar.getCookieStore().getCookies().isEmpty());
        assertEquals(302, get(guesser, "/servlets/admin").statusCode());
    }

    @Test
    void postedRegistrationLandsInTheRunnersTableAndMarksTheRaceUnsaved() throws Exception {
        // Each form carries a csrf value; it is read from the page and sent back with every post.
        String token = token(get(browser, "/servlets/newregistration").body());
        int before = rows();
        HttpResponse<String> missing = post(browser, "/servlets/newregistration",
            "csrf=" + token + "&lastname=&firstname=&sex=Male");
        // Blank names return the form again with status 200 and an HTML-escaped message instead of
        // a redirect, and add no row.
        assertEquals(200, missing.statusCode());
        assertTrue(missing.body().contains("Enter the racer&#39;s name."));
        assertEquals(before, rows());

        // The flag is cleared first so the check below shows that the web registration is what set
        // it.
        unsaved(false);
        String uuid = register(token, "Okafor", "Ngozi", "4711", "Harriers", "Female");
        Object[] row = row(uuid);
        assertNotNull(row);
        assertEquals("Okafor", row[ColumnIndex.LASTNAME.ordinal()]);
        assertEquals("Ngozi", row[ColumnIndex.FIRSTNAME.ordinal()]);
        assertEquals("4711", row[ColumnIndex.BIB_NUMBER.ordinal()]);
        // The event comes from the register helper, which always sends 5K.
        assertEquals("5K", row[ColumnIndex.EVENT.ordinal()]);
        assertEquals("Female", row[ColumnIndex.SEX.ordinal()]);
        assertEquals("Harriers", row[ColumnIndex.TEAM.ordinal()]);
        assertTrue(unsaved(null));
    }

    @Test
    void aBadFormTokenIsRefused() throws Exception {
        String uuid = register(token(get(browser, "/servlets/newregistration").body()), "Stale",
            "Sam", "4712", "Harriers", "Male");
        int before = rows();
        // Both the new-registration form and the edit form refuse a token that was never issued,
        // and neither changes any row.
        assertEquals(403, post(browser, "/servlets/newregistration",
            "csrf=stale&lastname=Late&firstname=Lou&sex=Male").statusCode());
        assertEquals(403, post(browser, "/servlets/register",
            "csrf=stale&id=" + uuid + "&lastname=Changed").statusCode());
        assertEquals(before, rows());
        assertEquals("Stale", row(uuid)[ColumnIndex.LASTNAME.ordinal()]);
    }

    @Test
    void anEditChangesOnlyThatRunnerAndTheListShowsEveryone() throws Exception {
        String token = token(get(browser, "/servlets/newregistration").body());
        String a = register(token, "Alpha", "Ann", "4721", "Harriers", "Female");
        String b = register(token, "Beta", "Ben", "4722", "Harriers", "Male");
        String form = get(browser, "/servlets/register?id=" + a).body();
        assertTrue(form.contains("value=\"Alpha\""));
        // The race date is changed only for this post and is put back right after it, before any
        // assertion can fail, so later tests see the view's own date.
        String date = AppFixture.edt(() -> view.GetRaceSettings().GetRaceDate());
        AppFixture.edt(() -> view.GetRaceSettings().SetDate("1/31/2025"));
        HttpResponse<String> r = post(browser, "/servlets/register", "csrf=" + token(form) + "&id="
            + a + "&lastname=Edited&firstname=Ann&bib=4731&event=10K&sex=Female&team=Gulls"
            + "&month=2&day=1&year=2000");
        AppFixture.edt(() -> view.GetRaceSettings().SetDate(date));
        assertEquals(302, r.statusCode());
        // Born the day after the race day's month ends: still 24.
        assertEquals("24", row(a)[ColumnIndex.AGE.ordinal()]);
        assertTrue(location(r).contains("ok=saved"));
        Object[] edited = row(a);
        assertEquals("Edited", edited[ColumnIndex.LASTNAME.ordinal()]);
        assertEquals("4731", edited[ColumnIndex.BIB_NUMBER.ordinal()]);
        assertEquals("Gulls", edited[ColumnIndex.TEAM.ordinal()]);
        Object[] other = row(b);
        assertEquals("Beta", other[ColumnIndex.LASTNAME.ordinal()]);
        assertEquals("4722", other[ColumnIndex.BIB_NUMBER.ordinal()]);
        assertEquals("Harriers", other[ColumnIndex.TEAM.ordinal()]);

        String list = get(browser, "/servlets/admin").body();
        // The admin list links once to every runner row, so the number of edit links must equal
        // the number of table rows.
        assertEquals(rows(), count(list, "/servlets/register?id="));
        assertTrue(list.contains("Ann Edited") && list.contains("Ben Beta"));
    }

    @Test
    void resultsListFinishersInPlaceOrderWithTeams() throws Exception {
        String token = token(get(browser, "/servlets/newregistration").body());
        // The names are given out of place order, so the order on the page can only come from the
        // places set below.
        String[] names = { "Cy Third", "Di First", "Ed Second" };
        int[] places = { 3, 1, 2 };
        for (int i = 0; i < names.length; i++) {
            String[] n = names[i].split(" ");
            // Bibs become 480, 481 and 482, and teams become Team3, Team1 and Team2, matching each
            // runner's place.
            String uuid = register(token, n[1], n[0], "48" + i, "Team" + places[i], "Male");
            int place = places[i];
            // Times and places are written straight into the table on the event thread. Place 1
            // gets 00:21:00.000 and place 3 gets 00:23:00.000.
            AppFixture.edt(() -> {
                var m = view.GetAllRunnersTableModel();
                int r = index(uuid);
                String time = "00:2" + place + ":00.000";
                m.setValueAt(time, r, ColumnIndex.RACE_TIME.ordinal());
                m.setValueAt(time, r, ColumnIndex.ADJUSTED_RACE_TIME.ordinal());
                m.setValueAt(view.GetPlaceString(place), r, ColumnIndex.PLACE.ordinal());
            });
        }
        String all = get(browser, "/servlets/results").body();
        String division = null;
        // The page is split on its section tags, and the last section that names all three runners
        // is taken as their division.
        for (String section : all.split("<section ")) {
            if (section.contains(names[0]) && section.contains(names[1]) && section.contains(names[2])) {
                division = section;
            }
        }
        assertNotNull(division);
        assertInOrder(division, "data-name=\"Di First\" data-team=\"Team1\"",
            "data-name=\"Ed Second\" data-team=\"Team2\"", "data-name=\"Cy Third\" data-team=\"Team3\"");
        // Every tab link on the results page is fetched. Whichever page lists Di First must show
        // all three runners in place order, each with its team cell.
        Matcher tab = Pattern.compile("results\\?tab=(\\d+)").matcher(all);
        boolean seen = false;
        while (tab.find()) {
            String page = get(browser, "/servlets/results?tab=" + tab.group(1)).body();
            if (page.contains(">Di First<")) {
                seen = true;
                assertInOrder(page, ">Di First</a></td><td>Team1<", ">Ed Second</a></td><td>Team2<",
                    ">Cy Third</a></td><td>Team3<");
            }
        }
        assertTrue(seen);

        // Bib 481 is Di First, the second registration, and the runner page must show only that
        // runner.
        String runner = get(browser, "/servlets/runner?bib=481").body();
        assertTrue(runner.contains("Di First") && runner.contains("Team1"));
        assertFalse(runner.contains("Cy Third") || runner.contains("Ed Second"));
    }

    /**
     * indexOf finds the first occurrence of each part. Starting at -1 makes a missing first part
     * fail too, and each later part must appear after the one before it.
     */
    private static void assertInOrder(String html, String... parts) {
        int at = -1;
        for (String p : parts) {
            int next = html.indexOf(p);
            assertTrue(next > at, p + " out of order");
            at = next;
        }
    }

    /**
     * Values are joined without URL encoding, so callers pass only plain letters and digits. The
     * new row's id is taken from the redirect to register?id=...&ok=added.
     */
    private static String register(String token, String last, String first, String bib,
                                   String team, String sex) throws Exception {
        HttpResponse<String> r = post(browser, "/servlets/newregistration", "csrf=" + token
            + "&lastname=" + last + "&firstname=" + first + "&bib=" + bib + "&event=5K&sex=" + sex
            + "&team=" + team);
        assertEquals(302, r.statusCode());
        Matcher m = Pattern.compile("register\\?id=([^&]+)&ok=added").matcher(location(r));
        assertTrue(m.find());
        return m.group(1);
    }

    private static String token(String html) {
        Matcher m = Pattern.compile("name=\"csrf\" value=\"([^\"]+)\"").matcher(html);
        assertTrue(m.find());
        return m.group(1);
    }

    private static int count(String s, String part) {
        int n = 0;
        // Searching again from i + 1 also counts overlapping matches.
        for (int i = s.indexOf(part); i >= 0; i = s.indexOf(part, i + 1)) {
            n++;
        }
        return n;
    }

    private static int rows() throws Exception {
        return AppFixture.edt(() -> view.GetAllRunnersTableModel().getRowCount());
    }

    /**
     * Must run on the event thread, as it does from inside the AppFixture.edt calls. Returns -1
     * when no row has this id.
     */
    private static int index(String uuid) {
        var m = view.GetAllRunnersTableModel();
        for (int r = 0; r < m.getRowCount(); r++) {
            if (uuid.equals(m.getValueAt(r, ColumnIndex.UUID.ordinal()))) {
                return r;
            }
        }
        return -1;
    }

    /**
     * Copies every cell of the matching row, or returns null when the id is not found.
     */
    private static Object[] row(String uuid) throws Exception {
        return AppFixture.edt(() -> {
            int r = index(uuid);
            Object[] out = new Object[ColumnIndex.SIZEOF.ordinal()];
            for (int c = 0; r >= 0 && c < out.length; c++) {
                out[c] = view.GetAllRunnersTableModel().getValueAt(r, c);
            }
            return r < 0 ? null : out;
        });
    }

    /** Sets the view's unsaved flag when given a value; returns the flag. */
    private static boolean unsaved(Boolean set) throws Exception {
        // unsavedChanges is private, so it is read and written by reflection, and both happen on
        // the event thread.
        Field f = TorlaLorView.class.getDeclaredField("unsavedChanges");
        f.setAccessible(true);
        return AppFixture.edt(() -> {
            if (set != null) {
                f.set(view, set);
            }
            return f.getBoolean(view);
        });
    }

    /** The port the view's server listens on (madtown.webPort may be 0: any free port). */
    private static int port() throws Exception {
        // Reaches the private server inside the view's web server thread and waits up to about 10
        // s for it to start, because the local port is only known once the server is bound.
        Field t = TorlaLorView.class.getDeclaredField("webServerThread");
        t.setAccessible(true);
        Field s = RaceWebServerThread.class.getDeclaredField("server");
        s.setAccessible(true);
        Server server = (Server) s.get(t.get(view));
        for (int i = 0; i < 200 && !server.isStarted(); i++) {
            Thread.sleep(50);
        }
        // The first connector's local port is the port that was actually bound.
        return ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    }

    /**
     * Recurses into every nested container, so password fields inside panels are found too.
     */
    private static List<JPasswordField> fields(java.awt.Container c, List<JPasswordField> out) {
        for (java.awt.Component k : c.getComponents()) {
            if (k instanceof JPasswordField f) {
                out.add(f);
            } else if (k instanceof java.awt.Container kc) {
                fields(kc, out);
            }
        }
        return out;
    }

    /**
     * Menus themselves are skipped, so only a clickable item with exactly this text matches. The
     * search goes depth first through sub-elements.
     */
    private static JMenuItem find(javax.swing.MenuElement[] items, String text) {
        for (javax.swing.MenuElement e : items) {
            if (e instanceof JMenuItem i && !(i instanceof JMenu) && text.equals(i.getText())) {
                return i;
            }
            JMenuItem found = find(e.getSubElements(), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static String location(HttpResponse<String> r) {
        // A missing Location header gives an empty string, so the endsWith and contains checks
        // fail instead of throwing.
        return r.headers().firstValue("Location").orElse("");
    }

    private static HttpResponse<String> get(HttpClient c, String path) throws Exception {
        return c.send(HttpRequest.newBuilder(URI.create(base + path)).build(),
            HttpResponse.BodyHandlers.ofString());
    }

    private static HttpResponse<String> post(HttpClient c, String path, String form)
        throws Exception {
        // The form string is sent as given with a form content type, so the caller must pass it
        // already encoded.
        return c.send(HttpRequest.newBuilder(URI.create(base + path))
            .header("Content-Type", "application/x-www-form-urlencoded")
            .POST(HttpRequest.BodyPublishers.ofString(form)).build(),
            HttpResponse.BodyHandlers.ofString());
    }
}
