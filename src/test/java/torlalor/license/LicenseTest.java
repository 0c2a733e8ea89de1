package torlalor.license;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.prefs.Preferences;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

import torlalor.AppFixture;
import torlalor.KeyDecoding;
import torlalor.TorlaLorView;

class LicenseTest {

    static TorlaLorView view;

    @BeforeAll
    static void start() throws Exception {
        view = AppFixture.view();
    }

    static <T extends Component> T find(Container c, Class<T> type) {
        for (Component k : c.getComponents()) {
            if (type.isInstance(k)) return type.cast(k);
            if (k instanceof Container kc && find(kc, type) != null) return find(kc, type);
        }
        return null;
    }

    static void buttons(Container c, List<String> out) {
        for (Component k : c.getComponents()) {
            if (k instanceof AbstractButton b && b.isShowing()) out.add(b.getText());
            if (k instanceof Container kc) buttons(kc, out);
        }
    }

    static JLabel label(String name) throws Exception {
        return AppFixture.edt(() -> find(view.getFrame(), name));
    }

    static JLabel find(Container c, String name) {
        for (Component k : c.getComponents()) {
            if (k instanceof JLabel l && name.equals(l.getName())) return l;
            if (k instanceof Container kc && find(kc, name) != null) return find(kc, name);
        }
        return null;
    }

    static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean(); Thread.sleep(50)) {
            if (System.currentTimeMillis() > end) fail("timed out");
        }
    }

    static String daysAgo(int n) {
        return LocalDate.now().minusDays(n).toString();
    }

    @Test
    void trialDaysCountFromTheStartDay() {
        assertEquals(30, Trial.daysLeft("2024-03-01", "2024-03-01"));
        assertEquals(29, Trial.daysLeft("2024-03-01", "2024-03-02"));
        assertEquals(28, Trial.daysLeft("2024-02-28", "2024-03-01"));
        assertEquals(1, Trial.daysLeft("2024-01-01", "2024-01-30"));
        assertEquals(0, Trial.daysLeft("2024-01-01", "2024-01-31"));
        assertEquals(0, Trial.daysLeft("2023-01-01", "2024-01-31"));
        assertEquals(30, Trial.daysLeft("2024-05-01", "2024-04-01"));
    }

    @Test
    void trialCheckCountsLocallyAndThePortalsRefusalChangesNothing() {
        String before = Trial.localStart();
        try {
            Trial.save(daysAgo(10));
            Trial.Status s = Trial.check();
            assertFalse(s.online || s.ended || s.blocked);
            assertEquals(20, s.daysLeft);
            assertEquals("Free trial: 20 days left.", s.message);
            // Only the earlier date counts: a later copy in the preferences does not restart it.
            LicenseManager.prefs().put("trial_started", daysAgo(0));
            assertEquals(daysAgo(10), Trial.localStart());
            Trial.save(daysAgo(30));
            s = Trial.check();
            assertTrue(s.ended);
            assertTrue(s.message.contains("trial has ended"), s.message);
            Trial.save(daysAgo(0));
            LicenseManager.prefs().putBoolean("trial_blocked", true);
            s = Trial.check();
            assertTrue(s.blocked && !s.ended);
            assertTrue(s.message.contains("isn't available"), s.message);
        } finally {
            Trial.save(before);
            LicenseManager.prefs().putBoolean("trial_blocked", false);
        }
    }

    @Test
    void endedOrBlockedTrialOffersOnlyKeyBuyExitAndKeepsAsking() throws Exception {
        Trial.Status blocked = new Trial.Status();
        blocked.blocked = true;
        List<String> offered = new CopyOnWriteArrayList<>();
        AtomicReference<String> title = new AtomicReference<>();
        AppFixture.onNextDialog(d -> {
            title.set(d.getTitle());
            buttons(d, offered);
            AppFixture.click(d, "Enter License Key");
        });
        assertEquals(0, TorlaLorView.trialEndedChoice.applyAsInt(blocked));
        assertEquals("Free Trial Not Available", title.get());
        assertEquals(List.of("Enter License Key", "Buy a License", "Exit"), offered);

        var original = TorlaLorView.trialEndedChoice;
        AtomicInteger asked = new AtomicInteger();
        TorlaLorView.trialEndedChoice = ts -> switch (asked.incrementAndGet()) {
            case 1 -> {
                AppFixture.onNextDialog(d -> d.dispose());   // Enter Key: the License dialog, closed
                yield 0;
            }
            case 2 -> JOptionPane.CLOSED_OPTION;
            default -> throw new IllegalStateException("still asking");
        };
        Trial.Status ended = new Trial.Status();
        ended.ended = true;
        try {
            assertThrows(IllegalStateException.class, () -> AppFixture.edt(() -> view.ApplyTrial(ended)));
            assertEquals(3, asked.get());
        } finally {
            TorlaLorView.trialEndedChoice = original;
        }
    }

    @Test
    void runningTrialShowsItsDaysAndTheLicenseDialogButTheNoticeOnlyOnce() throws Exception {
        assertTrue(LicenseManager.prefs().getBoolean("trial_notice_seen", false));
        Trial.Status ts = new Trial.Status();
        ts.daysLeft = 12;
        ts.message = "Free trial: 12 days left.";
        AtomicReference<String> shown = new AtomicReference<>();
        AppFixture.onNextDialog(d -> {
            shown.set(d.getClass().getSimpleName());
            d.dispose();
        });
        AppFixture.edt(() -> view.ApplyTrial(ts));
        assertEquals("LicenseDialog", shown.get());
        assertEquals(ts.message, label("statusLabel").getText());
    }

    @Test
    void licenseDialogShowsThePortalsRefusalAndNothingIsStored() throws Exception {
        LicenseDialog dlg = AppFixture.edt(() -> new LicenseDialog(view.getFrame(), null));
        SwingUtilities.invokeLater(() -> dlg.setVisible(true));
        AppFixture.waitWindow("License", 5000);
        AppFixture.edt(() -> {
            find(dlg.getContentPane(), JTextField.class).setText("MTT-AAAAA-BBBBB-CCCCC-DDDDD");
            AppFixture.click(dlg.getContentPane(), "Activate");
        });
        try {
            waitFor(() -> dlg.resultText().contains("refuses every license request"));
        } finally {
            AppFixture.edt(dlg::dispose);
        }
        assertEquals("", LicenseManager.storedLicenseKey());
        assertEquals(LicenseManager.State.NONE, LicenseManager.status().state);
        assertFalse(KeyDecoding.DecodeKey("ABCD-EFGH-IJKL-MNOP-QRST"));
        assertNull(LicenseManager.renewIfDue());
    }

    @Test
    void aLapsedCheckOrARefusedRenewalEndsTheRememberedLicense() {
        Preferences p = LicenseManager.prefs();
        long now = System.currentTimeMillis();
        p.put("license_key", "MTT-TEST");
        p.put("license_state", "VALID");
        p.putLong("license_valid_until", now - 1000);
        p.putLong("license_checked", now);
        try {
            LicenseManager.flush();
            assertEquals(LicenseManager.State.INVALID, LicenseManager.status().state);
            assertFalse(LicenseManager.status().isLicensed());
            assertNull(LicenseManager.renewIfDue());   // checked today: nothing due

            p.putLong("license_valid_until", now + 5 * LicenseManager.DAY);
            p.putLong("license_checked", now - 2 * LicenseManager.DAY);
            LicenseManager.Result r = LicenseManager.renewIfDue();
            assertFalse(r.ok);
            assertTrue(r.message.contains("refuses every license request"), r.message);
            LicenseManager.Status s = LicenseManager.status();
            assertFalse(s.isLicensed());
            assertEquals(r.message, s.message);
            assertEquals("MTT-TEST", s.licenseKey);
        } finally {
            for (String k : new String[] { "license_key", "license_state", "license_valid_until",
                    "license_checked", "license_message" }) p.remove(k);
            LicenseManager.flush();
        }
    }

    @Test
    void sportsFollowTheLicense() {
        LicenseManager.Status s = new LicenseManager.Status();
        assertTrue(s.allowsSport(null) && s.allowsSport("running"));
        s.sports = Set.of("running");
        assertTrue(s.allowsSport("running"));
        assertFalse(s.allowsSport("biking") || s.allowsSport(null));
        assertEquals("Running", s.sportsText());
    }

    @Test
    void checkForUpdatesShowsTheRefusal() throws Exception {
        AtomicReference<Object> said = new AtomicReference<>();
        AppFixture.onNextDialog(d -> {
            said.set(find(d, JOptionPane.class).getMessage());
            AppFixture.click(d, "OK");
        });
        AppFixture.edt(() -> view.CheckForUpdates(true));
        waitFor(() -> said.get() != null);
        assertTrue(said.get().toString().contains("refuses every update request"), said.get().toString());
    }

    /** Runs the job against a portal of the test's own that gives this answer; returns what was posted. */
    static List<String> withPortal(String answer, AppFixture.ThrowingRunnable job) throws Exception {
        List<String> posted = new CopyOnWriteArrayList<>();
        HttpServer portal = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        portal.createContext("/", ex -> {
            posted.add(ex.getRequestURI().getPath() + " " + new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, bytes.length);
            ex.getResponseBody().write(bytes);
            ex.close();
        });
        portal.start();
        String url = System.getProperty("madtown.portalUrl");
        System.setProperty("madtown.portalUrl", "http://127.0.0.1:" + portal.getAddress().getPort());
        try {
            job.run();
        } finally {
            System.setProperty("madtown.portalUrl", url);
            portal.stop(0);
        }
        return posted;
    }

    @Test
    void anOnlineTrialCheckWithoutAMessageSaysTheDaysLeft() throws Exception {
        List<Trial.Status> got = new ArrayList<>();
        withPortal("{\"ok\":true,\"blocked\":false}", () -> got.add(Trial.check()));
        assertTrue(got.get(0).online);
        assertEquals("Free trial: " + got.get(0).daysLeft + " days left.", got.get(0).message);
    }

    @Test
    void exitSendsTheTrialRaceAndDeletesTheCopy() throws Exception {
        List<String> posted = withPortal("{\"ok\":false,\"message\":\"no\"}", () -> {
            Object[] row = new Object[TorlaLorView.ColumnIndex.SIZEOF.ordinal()];
            Arrays.fill(row, "");
            row[TorlaLorView.ColumnIndex.LASTNAME.ordinal()] = "Upload";
            AppFixture.edt(() -> view.GetAllRunnersTableModel().addRow(row));
            AppFixture.edt(view::UploadTrialRace);
            AppFixture.edt(() -> view.GetAllRunnersTableModel().removeRow(view.GetAllRunnersTableModel().getRowCount() - 1, false));
        });
        posted.removeIf(x -> !x.startsWith("/api/trial/race "));
        assertEquals(1, posted.size());
        Map<String, Object> body = MiniJson.parseObject(posted.get(0).substring(16));
        assertFalse(body.get("data").toString().isEmpty());
        assertFalse(new File(System.getProperty("java.io.tmpdir"), body.get("file_name").toString()).exists());
    }

    @Test
    void miniJsonKeepsNullsNestedListsAndNumbers() {
        Map<String, Object> in = new LinkedHashMap<>();
        in.put("none", null);
        in.put("list", List.of(1L, new ArrayList<>(Arrays.asList(2.5, null, "x")), Map.of("k", true)));
        in.put("n", -12L);
        in.put("big", 12345678901L);
        in.put("tiny", 1.5e-7);
        in.put("s", "quote \" back \\ line\n tab\t é \u0001");
        Map<String, Object> back = MiniJson.parseObject(MiniJson.write(in));
        assertEquals(in, back);
        assertTrue(back.containsKey("none"));
        assertEquals(List.of(), MiniJson.parseObject(" { \"e\" : [ ] } ").get("e"));
    }

    @Test
    void miniJsonRejectsBadInput() {
        for (String bad : new String[] { null, "", "[1]", "{", "{\"a\":}", "{\"a\":1,}", "{\"a\":1} x",
                "{'a':1}", "{\"a\":01}", "{\"a\":tru}", "{\"a\":\"\\x\"}", "{\"a\":\"open}", "{\"a\" 1}" }) {
            assertThrows(IllegalArgumentException.class, () -> MiniJson.parseObject(bad), bad);
        }
    }
}
