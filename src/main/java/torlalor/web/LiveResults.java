package torlalor.web;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import javax.swing.SwingUtilities;
import javax.swing.Timer;

import torlalor.TorlaLorView;
import torlalor.export.MeetSheetBuilder;
import torlalor.export.MeetSheetExporter;

/**
 * Pushes a *live* (provisional) copy of the results to the website while the
 * event is still being timed — not only when it's finished.
 *
 * <p>Each push carries a snapshot time stamp along with the whole meet sheet.
 *
 * <p>Design rules:
 * <ul>
 *   <li><b>Send the whole copy, never deltas.</b> A website that missed some
 *       pushes converges the moment the next one lands.</li>
 *   <li><b>Only the latest copy waits.</b> While one push is in flight any
 *       number of snapshots collapse into a single follow-up — each new one
 *       replaces the copy that was waiting.</li>
 *   <li><b>Offline is normal on race day.</b> A failure holds the last copy
 *       and retries after a fixed delay instead of giving up.</li>
 *   <li><b>Never disabled for a retryable reason.</b> Only refusals from the
 *       website (no license, not allowed, unlinked race, final results) turn
 *       it off.</li>
 * </ul>
 */
public final class LiveResults {

    private LiveResults() {}

    /** Quiet time after the last change before a snapshot is built; the
     *  snapshot is built at this cadence, not on every change. */
    static final int DEBOUNCE_MS = Integer.getInteger("madtown.liveDebounceMs", 3000);

    /** How long to wait before trying again after a send failed. */
    static final int RETRY_SECONDS = Integer.getInteger("madtown.liveRetrySeconds", 30);

    /** Kill switch without a rebuild: {@code -Dmadtown.noLiveResults=true}. */
    static boolean off() {
        return Boolean.getBoolean("madtown.noLiveResults");
    }

    /** UI hook for tests and the status line. Called with the outcome of the
     *  most recent send attempt. */
    public static volatile Consumer<String> onEvent = s -> { };

    /**
     * The debounce timer and the building flag are only touched from changed() and snapshot(),
     * both of which run on the EDT.
     */
    private static TorlaLorView view;
    private static Timer debounce;
    private static boolean building;

    /** Bumped when the open race changes. Work belonging to an older race is
     *  dropped, never sent. */
    private static volatile int generation;
    /** Set when the website declines live results for this race. Stays until
     *  the race is reopened or saved to the website again. */
    private static volatile boolean stopped;

    /**
     * Guards pending, pendingGeneration and draining together.
     */
    private static final Object LOCK = new Object();
    /** The one copy waiting to go out — only the newest is kept. */
    private static Map<String, Object> pending;
    /**
     * The generation the waiting copy was built for. drain() compares it with the current
     * generation.
     */
    private static int pendingGeneration;
    /**
     * Set when a drain chain is started and cleared only when a drain finds nothing waiting. This
     * keeps it to one chain at a time.
     */
    private static boolean draining;

    /**
     * A single thread means one send in flight at a time. It is a daemon so it never keeps the
     * program from exiting.
     */
    private static final ScheduledExecutorService EXEC =
            Executors.newSingleThreadScheduledExecutor(r -> {
                Thread t = new Thread(r, "live-results");
                t.setDaemon(true);
                return t;
            });

    // ----------------------------------------------------------------- hooks
    /** A race was opened or newly selected. Forgets everything about the
     *  race that was open before. */
    public static void raceOpened(TorlaLorView v) {
        view = v;
        // Makes any waiting or in-flight work for the previous race stale. drain(), stop() and
        // status() all check it.
        generation++;
        stopped = false;
        synchronized (LOCK) { pending = null; }
        // A snapshot already scheduled is not built for the new race; the next change starts one.
        if (debounce != null) debounce.stop();
    }

    /** The race was saved to the portal. Turns live results back on for it
     *  and schedules a snapshot. */
    public static void savedToWeb(TorlaLorView v) {
        // With no race open yet, adopt this one.
        if (view == null) raceOpened(v);
        if (view != v) return;          // saved a different window's race
        // Clears an earlier refusal so that saving again re-enables live results.
        stopped = false;
        changed();
    }

    /** Something on the open race changed. Cheap: restarts the debounce and
     *  reads nothing. Every exit is silent; diagnostics live where the
     *  decision is made. */
    public static void changed() {
        // The Swing timer and the building flag belong to the EDT, so calls from other threads
        // re-post themselves there.
        if (!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater(LiveResults::changed);
            return;
        }
        // A change fired while snapshot() reads the model is ignored rather than re-entered.
        if (building || view == null) return;
        if (stopped || off()) return;
        if (debounce == null) {
            // Non-repeating, and restarted on each change, so a burst gives one snapshot. Example
            // with 3000 ms: changes at 0, 1 s and 2 s give one snapshot at 5 s.
            debounce = new Timer(DEBOUNCE_MS, e -> snapshot());
            debounce.setRepeats(false);
        }
        debounce.restart();
    }

    // -------------------------------------------------------------- snapshot
    /**
     * Build the provisional meet sheet from the race in memory and queue it
     * for the sender thread. The {@link #building} flag covers the read, so a
     * timing event fired by the model under it is ignored instead of
     * re-entered.
     */
    static void snapshot() {
        if (view == null || stopped) return;
        building = true;
        MeetSheetExporter.Meet m;
        try {
            m = MeetSheetBuilder.build(view, MeetSheetExporter.Mode.PROVISIONAL);
        } catch (RuntimeException e) {
            // Nothing to send is never worth interrupting a race over.
            System.out.println("Live results: could not read the results: " + e);
            // Nothing is queued. The next change tries again.
            return;
        } finally {
            // Cleared even when the read throws, or every later change would be ignored.
            building = false;
        }
        // A start sheet with no place, DNS or DNF is never sent.
        if (!anyResult(m)) return;      // no results yet

        Map<String, Object> body = payload(m);
        body.put("snapshot", System.currentTimeMillis());   // when this copy was built

        synchronized (LOCK) {
            // Setting draining inside the lock means two concurrent snapshots can never start two
            // chains. A running chain picks up this copy itself.
            pending = body;             // replaces whatever was waiting — which was older
            pendingGeneration = generation;
            if (draining) return;
            draining = true;
        }
        EXEC.execute(LiveResults::drain);
    }

    /** A start sheet is not a live result; stay off until someone has one. */
    static boolean anyResult(MeetSheetExporter.Meet m) {
        for (MeetSheetExporter.Division d : m.divisions)
            for (MeetSheetExporter.SkierRow s : d.skiers)
                if (s.place != null || s.dns || s.dnf) return true;
        return false;
    }

    /** The JSON body — the meet sheet, in the same vocabulary. */
    public static Map<String, Object> payload(MeetSheetExporter.Meet m) {
        List<Object> divs = new ArrayList<>();
        for (MeetSheetExporter.Division d : m.divisions) {
            Map<String, Object> dm = new LinkedHashMap<>();
            dm.put("name", d.name);

            List<Object> teams = new ArrayList<>();
            for (MeetSheetExporter.TeamLine tl : d.teams) {
                Map<String, Object> t = new LinkedHashMap<>();
                t.put("team", tl.team);
                t.put("total", tl.total);
                teams.add(t);
            }
            dm.put("teams", teams);

            List<Object> skiers = new ArrayList<>();
            for (MeetSheetExporter.SkierRow s : d.skiers) {
                Map<String, Object> r = new LinkedHashMap<>();
                r.put("uuid", s.uuid);
                r.put("first", s.first);
                r.put("last", s.last);
                r.put("team", s.team);
                r.put("bib", s.bib);
                r.put("counter", s.counter);
                // Missing or non-finite times go out as null.
                r.put("time_out", finite(s.timeOut));
                r.put("time_in", finite(s.timeIn));
                r.put("total", finite(s.total));
                r.put("place", s.place);
                r.put("counter_place", s.counterPlace);
                r.put("dns", s.dns);
                r.put("dnf", s.dnf);
                // Leg splits only when the race has named legs.
                if (!m.legNames.isEmpty()) {
                    List<Object> legs = new ArrayList<>();
                    for (Double l : s.legs) legs.add(finite(l));
                    r.put("legs", legs);
                }
                // A null or zero penalty is left out.
                if (s.penalty != null && s.penalty > 0) r.put("penalty", finite(s.penalty));
                if (!s.shooting.isEmpty()) r.put("shooting", s.shooting);
                if (!s.members.isEmpty()) r.put("members", new ArrayList<>(s.members));
                skiers.add(r);
            }
            dm.put("skiers", skiers);
            divs.add(dm);
        }

        Map<String, Object> root = new LinkedHashMap<>();
        root.put("race_name", m.raceName);
        root.put("divisions", divs);
        // This adds the format's own root "legs" list, separate from each skier's splits.
        WebRaceApi.putFormat(root);  // race format fields, as with the other web calls
        return root;
    }

    /** NaN and infinity are not valid JSON; a missing time is not a number. */
    static Double finite(Double d) {
        // Examples: null, NaN and infinity become null; 62.5 stays 62.5.
        return (d == null || d.isNaN() || d.isInfinite()) ? null : d;
    }

    // ----------------------------------------------------------------- drain
    static void drain() {
        Map<String, Object> body;
        int gen;
        synchronized (LOCK) {
            // The only place draining goes false. Every other path must queue or schedule another
            // drain.
            body = pending; gen = pendingGeneration;
            pending = null;
            if (body == null) { draining = false; return; }
        }
        // The copy is dropped unsent. The chain still loops, because a copy for the new race may
        // be waiting.
        if (gen != generation || stopped) { EXEC.execute(LiveResults::drain); return; }

        try {
            // Body keys follow the auth keys and replace any with the same name. With no license,
            // auth() throws WebException and live results stop.
            Map<String, Object> req = new LinkedHashMap<>(WebRaceApi.auth());
            req.putAll(body);
            Map<String, Object> r = WebRaceApi.call("/api/races/results", req);

            // A missing "found" counts as not found.
            if (!Boolean.TRUE.equals(r.get("found"))) {
                stop(gen, "", "not-web");   // race not linked to a web race
            } else if (!Boolean.TRUE.equals(r.get("allowed"))) {
                stop(gen, "", "not-allowed");
            } else if ("final".equals(r.get("ignored"))) {
                // Final results are published — say why live updates stopped.
                stop(gen, "Website: final results are published for this race (live updates are off).", "final");
            } else {
                status(gen, "Website: live results updated "
                        + new SimpleDateFormat("h:mm:ss a").format(new Date()));
                // An absent "ignored" reports sent. Any value other than "final" reports stale.
                onEvent.accept(r.get("ignored") != null
                        ? "stale" : "sent:" + WebRaceApi.num(r.get("race_id")));
            }
        } catch (WebRaceApi.WebException e) {
            System.out.println("Live results stopped: " + e.getMessage());
            // A WebException means the website answered and refused, or no license is stored. That
            // is treated as final for this race, unlike an offline error.
            stop(gen, "Website: live results are off: " + e.getMessage(), e.getMessage().contains("license")
                    ? "not-licensed" : "refused");
        } catch (IOException | RuntimeException e) {
            // Offline (or a hiccup): put the copy back unless a newer one is
            // already waiting, and try again after RETRY_SECONDS.
            synchronized (LOCK) {
                // The failed copy goes back only if no newer copy is waiting and the race is
                // unchanged.
                if (pending == null && gen == generation) { pending = body; pendingGeneration = gen; }
            }
            status(gen, "Website: offline, live results will be sent when the internet is back.");
            onEvent.accept("offline");
            // draining stays true during the wait. Snapshots taken meanwhile only replace the
            // waiting copy, which goes out at the retry.
            EXEC.schedule(LiveResults::drain, RETRY_SECONDS, TimeUnit.SECONDS);
            // Skips the immediate re-drain below; the retry is already scheduled.
            return;
        }

        // Done with this copy — is there something newer now waiting?
        EXEC.execute(LiveResults::drain);
    }

    /** Turn live results off for this race — but never for a send that
     *  belonged to a race that has since been replaced. */
    static void stop(int gen, String message, String eventCode) {
        // A refusal for a race that has since been replaced never disables the open one.
        if (gen == generation) {
            stopped = true;
            synchronized (LOCK) { pending = null; }
        }
        if (!message.isEmpty()) status(gen, message);
        // The event fires even for a stale generation.
        onEvent.accept(eventCode);
    }

    /** Shows the message in the view's web status line (on the EDT), only
     *  while the race it belongs to is still the open one. */
    static void status(int gen, String message) {
        // Read once so the check and the EDT call use the same view.
        TorlaLorView v = view;
        if (gen != generation || v == null) return;
        SwingUtilities.invokeLater(() -> v.SetWebStatus(message));
    }
}
