/*
 * Keeps the license state of this computer in a preferences node. activate and renewIfDue send the
 * key, a hashed computer id and the computer name as JSON to the portal; when the portal accepts,
 * store saves team, edition, term, sports and the season and validity end dates. renewIfDue
 * contacts the portal at most once a day and marks the license invalid when the portal refuses.
 * status builds a Status from the stored values once and caches it, and every store goes through
 * flush, which drops the cache so the next status reads the new values.
 */
package torlalor.license;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.prefs.Preferences;

import torlalor.Sport;

/**
 * The license this computer holds. It is activated and renewed with the licensing portal and
 * remembered in the preferences; status() reads only what is remembered.
 */
public final class LicenseManager {

    /**
     * One day in milliseconds, used both for rounding to days and for the end of a day.
     */
    static final long DAY = 24L * 60L * 60L * 1000L;

    /**
     * Guarded by the class lock through status() and flush(); null means the next status()
     * reloads.
     */
    private static Status cached;

    private LicenseManager() {}

    public enum State { NONE, VALID, INVALID }

    /** The remembered license as of the last read. */
    public static final class Status {
        public State state = State.NONE;
        public String licenseKey = "";
        public String team = "";
        public String edition = "";
        public String message = "";
        public long validUntilMs;
        String term = "";
        long seasonEndMs;
        /** The sport codes covered; null covers every sport. */
        Set<String> sports;

        public boolean isLicensed() { return state == State.VALID; }

        /** Whole days, rounded up, until the license must be checked again. */
        public int daysLeft() { return days(validUntilMs); }

        /** Days until a seasonal license ends, or -1 when it is not seasonal. */
        public int seasonDaysLeft() { return seasonEndMs == 0 ? -1 : days(seasonEndMs); }

        /** A null code is the full version, covered only by an all-sports license. */
        public boolean allowsSport(String code) {
            // A license listing two sports allows either code but not null; a license with no list
            // (null) allows everything, null included.
            return sports == null || code != null && sports.contains(code);
        }

        public String sportsText() {
            if (sports == null) return "all sports";
            List<String> names = new ArrayList<>();
            for (String code : sports) {
                Sport sport = Sport.fromCode(code);
                names.add(sport == null ? code : sport.getLabel());
            }
            return String.join(", ", names);
        }

        public String termText() {
            String end = seasonEndMs == 0 ? "" : " (ends " + date(seasonEndMs) + ")";
            // With neither a term nor a season end the text is a dash; with only an end it is just
            // the bracketed end date.
            return term.isEmpty() && end.isEmpty() ? "—" : (term + end).trim();
        }
    }

    /** The outcome of a portal call. */
    public static final class Result {
        public final boolean ok;
        public final String message;

        Result(boolean ok, String message) {
            this.ok = ok;
            this.message = message;
        }
    }

    static int days(long untilMs) {
        // Ceiling division: 1 ms left gives 1 day, exactly one day gives 1, and one day plus 1 ms
        // gives 2; times already past give 0.
        return (int) Math.max(0, (untilMs - System.currentTimeMillis() + DAY - 1) / DAY);
    }

    static String date(long ms) {
        // Formats in this JVM's default time zone and locale.
        return new SimpleDateFormat("MMM d, yyyy").format(new Date(ms));
    }

    /** Preferences under the madtown.prefsNode node (default madtown/timing), subnode "license". */
    public static Preferences prefs() {
        return Preferences.userRoot().node(System.getProperty("madtown.prefsNode", "madtown/timing"))
                .node("license");
    }

    public static String portalUrl() {
        // Trailing slashes are stripped, so appending a path that starts with a slash gives a
        // single slash.
        return System.getProperty("madtown.portalUrl", "http://127.0.0.1:8765").replaceAll("/+$", "");
    }

    public static String storedLicenseKey() {
        return prefs().get("license_key", "");
    }

    public static String computerName() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (Exception e) {
            // Used when the local host name cannot be resolved: the COMPUTERNAME environment
            // variable, or a fixed text when it is absent.
            return System.getenv().getOrDefault("COMPUTERNAME", "this PC");
        }
    }

    /** A stable id for this computer and user: a hash of the computer name, system and user. */
    public static String computerKey() {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest((computerName() + "|"
                    + System.getProperty("os.name") + "|" + System.getProperty("user.name"))
                    .getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            // Only the first 16 bytes of the hash, as 32 lowercase hex digits; a different host
            // name, system or user gives a different key.
            for (int i = 0; i < 16; i++) sb.append(String.format("%02x", hash[i]));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The remembered license; no network. */
    public static synchronized Status status() {
        if (cached == null) cached = load();
        return cached;
    }

    private static Status load() {
        Preferences p = prefs();
        Status st = new Status();
        st.licenseKey = p.get("license_key", "");
        // With no key the status stays NONE with empty fields.
        if (st.licenseKey.isEmpty()) return st;
        st.team = p.get("license_team", "");
        st.edition = p.get("license_edition", "");
        st.term = p.get("license_term", "");
        st.message = p.get("license_message", "");
        st.seasonEndMs = p.getLong("license_season_end", 0);
        st.validUntilMs = p.getLong("license_valid_until", 0);
        String sports = p.get("license_sports", "*");
        // A stored "*" (also the default) means every sport; an empty stored list gives an empty
        // set, which allows no sport.
        st.sports = sports.equals("*") ? null
                : new HashSet<>(sports.isEmpty() ? List.of() : Arrays.asList(sports.split(",")));
        long now = System.currentTimeMillis();
        // Invalid until every check passes; the checks run in order (stored state, season end,
        // then the renewal deadline) and the first that fails sets the message.
        st.state = State.INVALID;
        if (!"VALID".equals(p.get("license_state", ""))) {
            if (st.message.isEmpty()) st.message = "The portal did not renew this license.";
        } else if (st.seasonEndMs > 0 && now > st.seasonEndMs) {
            st.message = "The seasonal license ended on " + date(st.seasonEndMs) + ".";
        } else if (now > st.validUntilMs) {
            st.message = "The license has not been checked with the portal in time. Connect to the "
                    + "internet and press Check Now.";
        } else {
            st.state = State.VALID;
        }
        return st;
    }

    /** Activates (or checks again) a license key with the portal; only an accepted key is stored. */
    public static Result activate(String key) {
        key = key == null ? "" : key.trim();
        Map<String, Object> r;
        try {
            r = call("/api/license/activate", key);
        } catch (Exception e) {
            return offline(e);
        }
        // Anything but a JSON true for ok, a missing field included, is a refusal, and nothing is
        // stored.
        if (!Boolean.TRUE.equals(r.get("ok"))) {
            return new Result(false, text(r.get("message"), "The portal did not accept this license key."));
        }
        store(key, r);
        // store has flushed the cache, so status() rereads here and the team is the one just
        // stored.
        return new Result(true, text(r.get("message"), "License activated for " + status().team + "."));
    }

    /** Renews the stored license once a day; null when there is none or it was checked today. */
    public static Result renewIfDue() {
        String key = storedLicenseKey();
        // Skipped within one DAY of the last check; a network failure below does not update the
        // check time, so the next call tries again.
        if (key.isEmpty() || System.currentTimeMillis() - prefs().getLong("license_checked", 0) < DAY) {
            return null;
        }
        Map<String, Object> r;
        try {
            r = call("/api/license/renew", key);
        } catch (Exception e) {
            return offline(e);
        }
        if (Boolean.TRUE.equals(r.get("ok"))) {
            store(key, r);
            return new Result(true, text(r.get("message"), "License renewed."));
        }
        // A refusal is stored as INVALID with the portal's message and counts as the day's check.
        String message = text(r.get("message"), "The portal did not renew this license.");
        Preferences p = prefs();
        p.put("license_state", "INVALID");
        p.put("license_message", message);
        p.putLong("license_checked", System.currentTimeMillis());
        flush();
        return new Result(false, message);
    }

    private static Result offline(Exception e) {
        return new Result(false, "Couldn't reach the licensing portal (" + e.getMessage()
                + "). Check the internet connection and try again.");
    }

    private static Map<String, Object> call(String path, String key) throws IOException {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("license_key", key);
        body.put("computer_key", computerKey());
        body.put("computer_name", computerName());
        body.put("version", "2.5.2");
        try {
            // An IllegalArgumentException while writing or reading the JSON becomes an
            // IOException, so callers report it through offline as they do network failures.
            return MiniJson.parseObject(postJson(portalUrl() + path, MiniJson.write(body)));
        } catch (IllegalArgumentException e) {
            throw new IOException("the portal gave an unexpected answer");
        }
    }

    private static void store(String key, Map<String, Object> r) {
        Preferences p = prefs();
        p.put("license_key", key);
        p.put("license_state", "VALID");
        p.put("license_team", text(r.get("team"), ""));
        p.put("license_edition", text(r.get("edition"), ""));
        p.put("license_term", text(r.get("term"), ""));
        p.put("license_message", "");
        List<String> sports = new ArrayList<>();
        // Only a JSON list of sports narrows the license; without a list "*" is stored and every
        // sport is allowed.
        if (r.get("sports") instanceof List<?> list) for (Object o : list) sports.add(String.valueOf(o));
        p.put("license_sports", r.get("sports") instanceof List ? String.join(",", sports) : "*");
        // Missing or malformed dates become 0: a season end of 0 means not seasonal, while a
        // validity end of 0 makes load report the license as not checked in time.
        p.putLong("license_season_end", endOfDay(r.get("season_end")));
        p.putLong("license_valid_until", endOfDay(r.get("valid_until")));
        p.putLong("license_checked", System.currentTimeMillis());
        flush();
    }

    static synchronized void flush() {
        // Cleared before flushing, so the next status() rereads preferences even if the flush
        // fails.
        cached = null;
        try {
            prefs().flush();
        } catch (Exception ignored) {
        }
    }

    /** The last ms of a YYYY-MM-DD day, or 0 when absent or malformed. */
    static long endOfDay(Object isoDate) {
        try {
            // Parsed as midnight in the default time zone, then DAY - 1 ms is added, so a license
            // stays valid through its whole last local day.
            return new SimpleDateFormat("yyyy-MM-dd").parse(String.valueOf(isoDate)).getTime() + DAY - 1;
        } catch (Exception e) {
            return 0;
        }
    }

    private static String text(Object o, String fallback) {
        return o == null || String.valueOf(o).isEmpty() ? fallback : String.valueOf(o);
    }

    /** POSTs JSON and returns the answer's body, also for error statuses. */
    public static String postJson(String url, String json) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        // Connecting gives up after 5 s and each read after 15 s; either surfaces as an
        // IOException.
        conn.setConnectTimeout(5000);
        conn.setReadTimeout(15000);
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = conn.getOutputStream()) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        // For error statuses the error body is read, so the portal's JSON message still reaches
        // the caller; no body at all gives an empty string.
        InputStream in = conn.getResponseCode() >= 400 ? conn.getErrorStream() : conn.getInputStream();
        if (in == null) return "";
        try (in) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
