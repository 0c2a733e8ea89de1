/*
 * Tests how race data is kept in step with the website. WebDnsSync compares the website's DNS ids
 * with the runners table, LiveResults turns a meet into a JSON payload, and WebRaceSync and
 * WebFinal report a missing license. The later tests open a saved race through the shared view and
 * replace the static ask, onDone and onEvent hooks with recorders. They always restore those hooks
 * in finally, because the view and the hooks are shared with other tests. Background work is
 * awaited by polling the recorders.
 */
package torlalor.web;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.table.DefaultTableModel;

import org.junit.jupiter.api.Test;

import torlalor.AppFixture;
import torlalor.TorlaLorView;
import torlalor.TorlaLorView.ColumnIndex;
import torlalor.export.MeetSheetExporter;
import torlalor.license.MiniJson;

class WebSyncTest {

    static Object[] runner(String uuid, String first, String bib, String time) {
        Object[] row = new Object[ColumnIndex.SIZEOF.ordinal()];
        // Cells start as empty strings rather than null, so rows differ only in id, names, bib and
        // time.
        Arrays.fill(row, "");
        row[ColumnIndex.UUID.ordinal()] = uuid;
        row[ColumnIndex.FIRSTNAME.ordinal()] = first;
        row[ColumnIndex.LASTNAME.ordinal()] = "Test";
        row[ColumnIndex.BIB_NUMBER.ordinal()] = bib;
        row[ColumnIndex.RACE_TIME.ordinal()] = time;
        return row;
    }

    /** Saves these runners as a race file and opens it the way File → Open does. */
    static TorlaLorView openRace(Object[]... rows) throws Exception {
        TorlaLorView view = AppFixture.view();
        // The race goes through a real save and reopen, so whatever opening a race starts, such as
        // the DNS check, runs as it does from the menu.
        File f = File.createTempFile("web-sync", ".mad");
        f.deleteOnExit();
        AppFixture.edt(() -> {
            var m = view.GetAllRunnersTableModel();
            while (m.getRowCount() > 0) m.removeRow(0, false);
            for (Object[] r : rows) m.addRow(r);
            view.DoSave(f);
            view.OpenRaceFile(f);
        });
        return view;
    }

    static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        // Polls every 50 ms and fails once 15 s have passed.
        for (long end = System.currentTimeMillis() + 15000; !done.getAsBoolean(); Thread.sleep(50)) {
            if (System.currentTimeMillis() > end) fail("timed out");
        }
    }

    static String text(Object message) {
        // A JScrollPane message is read from the JTextArea it shows; any other message goes
        // through String.valueOf.
        return message instanceof JScrollPane s ? ((JTextArea) s.getViewport().getView()).getText()
                : String.valueOf(message);
    }

    /**
     * Searches nested containers depth first for a label with this component name and returns null
     * when none is found.
     */
    static JLabel label(Container c, String name) {
        for (Component k : c.getComponents()) {
            if (k instanceof JLabel l && name.equals(l.getName())) return l;
            if (k instanceof Container kc && label(kc, name) != null) return label(kc, name);
        }
        return null;
    }

    @Test
    void dnsCheckMarksOnlyRunnersTheWebsiteHasDnsAndWhoHaveNoResult() {
        DefaultTableModel m = new DefaultTableModel(0, ColumnIndex.SIZEOF.ordinal());
        m.addRow(runner("a", "Ann", "1", ""));            // web DNS, blank: marked
        m.addRow(runner("b", "Bo", "2", "0:21:04.1"));    // web DNS, has a time: left
        m.addRow(runner("c", "Cy", "", "DNS"));           // DNS only here
        m.addRow(runner("d", "Di", "4", ""));             // nothing anywhere
        m.addRow(runner("e", "Ed", "5", "dns"));          // DNS both sides
        m.addRow(runner("", "Flo", "6", ""));             // no id
        m.addRow(runner("g", "Gus", "7", "DNF"));         // web DNS, DNF here: left
        // Flo has no id, so only the six rows that have an id are listed.
        assertEquals(List.of("a", "b", "c", "d", "e", "g"), WebDnsSync.uuids(m));

        // The web list includes zz, which matches no row and is ignored. Only Ann, DNS on the web
        // with a blank time, is marked. Bo and Gus keep their time or DNF and are reported. Cy's
        // DNS exists only here and is reported with row 2. Ed's lower-case dns matches and needs
        // nothing.
        WebDnsSync.Result r = WebDnsSync.apply(m, List.of("a", "b", "e", "g", "zz"));
        assertEquals(List.of("Ann Test (#1)"), r.marked);
        assertEquals(List.of("Bo Test (#2)", "Gus Test (#7)"), r.haveTime);
        assertEquals(List.of("Cy Test"), r.appOnly);
        assertEquals(List.of(2), r.appOnlyRows);
        int t = ColumnIndex.RACE_TIME.ordinal();
        assertEquals(List.of("DNS", "0:21:04.1", "DNS", "", "dns", "", "DNF"),
                Arrays.asList(m.getValueAt(0, t), m.getValueAt(1, t), m.getValueAt(2, t), m.getValueAt(3, t),
                        m.getValueAt(4, t), m.getValueAt(5, t), m.getValueAt(6, t)));

        // Clearing the app-only DNS empties Cy's time. A second check against a and e then finds
        // nothing to do, because both are already DNS.
        WebDnsSync.clearDns(m, r.appOnlyRows);
        assertEquals("", m.getValueAt(2, t));
        assertFalse(WebDnsSync.apply(m, List.of("a", "e")).anything());
    }

    @Test
    @SuppressWarnings("unchecked")
    void liveResultsPayloadKeepsDivisionsPlacesAndDns() {
        MeetSheetExporter.Meet meet = new MeetSheetExporter.Meet();
        meet.raceName = "Spring";
        for (String name : new String[] { "Girls", "Boys" }) {
            MeetSheetExporter.Division d = new MeetSheetExporter.Division();
            d.name = name;
            MeetSheetExporter.SkierRow placed = new MeetSheetExporter.SkierRow();
            // The place is the length of the division name, 5 for Girls and 4 for Boys, so each
            // division's first skier is checked against its own name.
            placed.place = name.length();
            placed.total = 62.5;
            placed.timeIn = Double.NaN;
            MeetSheetExporter.SkierRow dns = new MeetSheetExporter.SkierRow();
            dns.dns = true;
            d.skiers.add(placed);
            d.skiers.add(dns);
            d.teams.add(new MeetSheetExporter.TeamLine("Hill", 7));
            meet.divisions.add(d);
        }
        Map<String, Object> back = MiniJson.parseObject(MiniJson.write(LiveResults.payload(meet)));
        assertEquals("Spring", back.get("race_name"));
        List<Map<String, Object>> divs = (List<Map<String, Object>>) back.get("divisions");
        assertEquals(2, divs.size());
        for (Map<String, Object> d : divs) {
            List<Map<String, Object>> skiers = (List<Map<String, Object>>) d.get("skiers");
            assertEquals(((String) d.get("name")).length(), ((Number) skiers.get(0).get("place")).intValue());
            assertEquals(62.5, skiers.get(0).get("total"));
            assertNull(skiers.get(0).get("time_in"));
            assertEquals(false, skiers.get(0).get("dns"));
            assertEquals(true, skiers.get(1).get("dns"));
            // A DNS skier keeps the place key, with a null value, instead of dropping it.
            assertTrue(skiers.get(1).containsKey("place") && skiers.get(1).get("place") == null);
            // The team total comes back from parsing as a Long.
            assertEquals(7L, ((List<Map<String, Object>>) d.get("teams")).get(0).get("total"));
        }
        assertEquals(List.of("Girls", "Boys"), List.of(divs.get(0).get("name"), divs.get(1).get("name")));
    }

    @Test
    void afterOpenTheDnsCheckEndsQuietly() throws Exception {
        List<String> done = new CopyOnWriteArrayList<>();
        List<String> asked = new CopyOnWriteArrayList<>();
        var ask = WebRaceSync.ask;
        var onDone = WebRaceSync.onDone;
        WebRaceSync.onDone = done::add;
        // The stub answers 0 to any prompt and records its title, so any unexpected prompt shows
        // up in asked.
        WebRaceSync.ask = (title, message, options) -> { asked.add(title); return 0; };
        try {
            openRace(runner("u1", "Ann", "1", "DNS"), runner("u2", "Bo", "2", ""));
            waitFor(() -> !done.isEmpty());
            // The short wait after the first done event lets a late prompt or a second event still
            // be caught.
            Thread.sleep(300);
            assertEquals(List.of("dns-skipped"), done);
            assertEquals(List.of(), asked);
        } finally {
            WebRaceSync.ask = ask;
            WebRaceSync.onDone = onDone;
        }
    }

    @Test
    void loadSaveAndPublishWithoutALicenseSaySo() throws Exception {
        List<String> done = new CopyOnWriteArrayList<>();
        List<String> asked = new CopyOnWriteArrayList<>();
        var ask = WebRaceSync.ask;
        var onDone = WebRaceSync.onDone;
        WebRaceSync.onDone = done::add;
        WebRaceSync.ask = (title, message, options) -> { asked.add(title + ": " + text(message)); return 0; };
        try {
            TorlaLorView view = openRace(runner("u1", "Ann", "1", "0:20:00.0"));
            // Waiting for the opening's DNS check to finish keeps its events apart from the three
            // calls below.
            waitFor(() -> done.contains("dns-skipped"));
            AppFixture.edt(() -> {
                WebRaceSync.loadFromWeb(view);
                WebRaceSync.saveToWeb(view);
                WebFinal.publishFromMenu(view);
            });
            waitFor(() -> asked.size() == 3);
            // The three prompts can arrive in any order, so they are sorted before checking, which
            // puts them as Load, Publish, Save.
            asked.sort(null);
            assertEquals(3, asked.stream().filter(a -> a.contains("needs a license")).count(), asked.toString());
            assertTrue(asked.get(0).startsWith("Load From Web") && asked.get(1).startsWith("Publish Final Results")
                    && asked.get(2).startsWith("Save To Web"), asked.toString());
        } finally {
            WebRaceSync.ask = ask;
            WebRaceSync.onDone = onDone;
        }
    }

    @Test
    void liveResultsStopOnTheRefusalAndTheStatusLineSaysWhy() throws Exception {
        List<String> events = new CopyOnWriteArrayList<>();
        var onEvent = LiveResults.onEvent;
        LiveResults.onEvent = events::add;
        try {
            TorlaLorView view = openRace(runner("u1", "Ann", "1", ""));
            AppFixture.edt(() -> {
                // Marking a DNS and refreshing the views makes live results try to send, and
                // without a license that attempt is refused.
                view.GetAllRunnersTableModel().setValueAt("DNS", 0, ColumnIndex.RACE_TIME.ordinal());
                view.RefreshFilterViews();
            });
            waitFor(() -> !events.isEmpty());
            assertEquals(List.of("not-licensed"), events);
            // The status label is found by its component name and read on the event thread.
            String status = AppFixture.edt(() -> label(view.getFrame(), "statusMessageLabel").getText());
            assertTrue(status.contains("live results are off") && status.contains("needs a license"), status);
        } finally {
            LiveResults.onEvent = onEvent;
        }
    }
}
