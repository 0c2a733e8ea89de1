package torlalor.web;

import java.io.IOException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import torlalor.license.LicenseManager;
import torlalor.license.MiniJson;
import torlalor.multisport.RaceFormat;

/**
 * Client for the hosted race portal.
 *
 * <p>All calls are authenticated by the same credentials the license uses
 * (the stored license + this computer's key).
 */
public final class WebRaceApi {

    private WebRaceApi() {}

    /** A race row from {@code /api/races/list}. */
    public static final class RaceInfo {
        public final int    id;
        public final String name;
        public final String date;       // may be empty
        public final String host;
        public final int    racers;
        public final int    withBib;
        public final int    dns;

        /**
         * A missing or non-numeric field becomes 0, and a missing string becomes "".
         */
        RaceInfo(Map<String, Object> m) {
            id      = num(m.get("id"));
            name    = str(m.get("name"));
            date    = str(m.get("date"));
            host    = str(m.get("host"));
            racers  = num(m.get("racers"));
            withBib = num(m.get("with_bib"));
            dns     = num(m.get("dns"));
        }

        @Override
        public String toString() {
            // Example: "   Sprint   (Host)   12 racers, 10 with bibs, 2 DNS". The DNS part only
            // appears when the count is above zero.
            return date + "   " + name + "   (" + host + ")   "
                    + racers + " racers, " + withBib + " with bibs"
                    + (dns > 0 ? ", " + dns + " DNS" : "");
        }
    }

    /** A failed web call. {@link #problems} lists one line per problem the
     *  portal found (empty for a plain failure), and {@link #code} is the
     *  machine reason the portal gave (empty if none). */
    public static final class WebException extends IOException {
        public final List<String> problems;
        public final String code;

        WebException(String message, List<String> problems) {
            this(message, problems, "");
        }

        WebException(String message, List<String> problems, String code) {
            super(message);
            this.problems = problems;
            // The code is never null. No code is stored as "".
            this.code = code == null ? "" : code;
        }
    }

    // ---------------------------------------------------------------- calls

    /** Races already on the portal for this licensee. */
    public static List<RaceInfo> list() throws IOException {
        Map<String, Object> j = call("/api/races/list", auth());
        List<RaceInfo> out = new ArrayList<>();
        @SuppressWarnings("unchecked")
        List<Object> races = (List<Object>) j.get("races");
        for (Object o : races) {
            @SuppressWarnings("unchecked")
            Map<String, Object> race = (Map<String, Object>) o;
            out.add(new RaceInfo(race));
        }
        return out;
    }

    /** Download a race from the portal: the file name and the decoded file bytes. */
    public static Map.Entry<String, byte[]> download(int raceId) throws IOException {
        // auth() returns a fresh map on each call, so callers may add to it.
        Map<String, Object> m = auth();
        m.put("race_id", raceId);
        Map<String, Object> r = call("/api/races/download", m);
        // A missing field decodes to an empty array. Text that is not valid Base64 throws
        // IllegalArgumentException, not IOException.
        byte[] bytes = Base64.getDecoder().decode(str(r.get("cow_base64")));
        return new AbstractMap.SimpleEntry<>(str(r.get("file_name")), bytes);
    }

    /** Stamp the race format attributes (web race id when known, legs, relay,
     *  biathlon) onto a request body. */
    static void putFormat(Map<String, Object> m) {
        // race_id is sent only when a positive id is stored; otherwise the key is absent.
        if (torlalor.multisport.RaceFormat.webRaceId() > 0)
            m.put("race_id", torlalor.multisport.RaceFormat.webRaceId());
        // A copy is sent, not the format's own list.
        m.put("legs", new ArrayList<Object>(torlalor.multisport.RaceFormat.legs()));
        m.put("relay", torlalor.multisport.RaceFormat.isRelay());
        if (torlalor.multisport.RaceFormat.isBiathlon()) {
            Map<String, Object> bi = new LinkedHashMap<>();
            bi.put("format", torlalor.multisport.RaceFormat.biathlon().code);
            bi.put("stages", torlalor.multisport.RaceFormat.stages());
            bi.put("penalty_seconds", torlalor.multisport.RaceFormat.secondsPerMiss());
            m.put("biathlon", bi);
        } else {
            // Explicit null = "this race is not biathlon".
            m.put("biathlon", null);
        }
    }

    /**
     * null becomes ""; anything else uses String.valueOf, so 12 becomes "12".
     */
    static String str(Object o) { return o == null ? "" : String.valueOf(o); }
    /**
     * Any Number is truncated to int, so 3.9 becomes 3. Anything else, including a numeric string,
     * becomes 0.
     */
    static int    num(Object o) { return o instanceof Number ? ((Number) o).intValue() : 0; }

    /**
     * With no stored license key, this throws WebException with no problems and code "". Each call
     * builds a new map that callers then extend.
     */
    static Map<String, Object> auth() throws WebException {
        LicenseManager.Status s = LicenseManager.status();
        if (s.licenseKey == null || s.licenseKey.isEmpty()) {
            throw new WebException("This PC needs a license to use races on the website (Help → License…).",
                    Collections.emptyList());
        }
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("license_key", s.licenseKey);
        m.put("computer_key", LicenseManager.computerKey());
        return m;
    }

    static Map<String, Object> call(String path, Map<String, Object> body) throws IOException {
        String response = LicenseManager.postJson(
                LicenseManager.portalUrl() + path, MiniJson.write(body));
        Map<String, Object> json;
        try {
            // An unparseable answer is a plain IOException, not a WebException. LiveResults treats
            // that as offline and retries.
            json = MiniJson.parseObject(response);
        } catch (RuntimeException e) {
            throw new IOException("the website gave an unexpected answer");
        }
        // A missing "ok", or anything but true, is a refusal.
        if (!Boolean.TRUE.equals(json.get("ok"))) {
            List<String> problems = new ArrayList<>();
            // "problems" is only read when it is a list; each entry is converted with str().
            if (json.get("problems") instanceof List)
                for (Object o : (List<?>) json.get("problems")) problems.add(str(o));
            throw new WebException(
                    json.get("message") != null ? str(json.get("message")) : "the website refused the request",
                    problems, str(json.get("error")));           // "error" is the machine code
        }
        // The whole parsed answer is returned, including "ok".
        return json;
    }

    // ----------------------------------------------------------------- DNS

    /** The portal's DNS answer for a race: whether the website has the race,
     *  whether this PC may act on it, its name, and which of the asked uuids
     *  the website marks DNS. */
    public static final class DnsAnswer {
        public final boolean found;
        public final boolean allowed;
        public final String  raceName;
        public final List<String> dnsUuids;

        DnsAnswer(boolean found, boolean allowed, String raceName, List<String> dnsUuids) {
            this.found = found; this.allowed = allowed;
            this.raceName = raceName; this.dnsUuids = dnsUuids;
        }
    }

    /**
     * Ask the portal which of the given racer uuids it marks DNS for this race.
     */
    public static DnsAnswer dns(List<String> racerUuids) throws IOException {
        Map<String, Object> m = auth();
        m.put("uuids", racerUuids);
        Map<String, Object> r = call("/api/races/dns", m);
        List<String> dns = new ArrayList<>();
        // A missing or non-list "dns" gives an empty list.
        if (r.get("dns") instanceof List)
            for (Object o : (List<?>) r.get("dns")) dns.add(str(o));
        // found and allowed are false unless the portal sent exactly true.
        return new DnsAnswer(Boolean.TRUE.equals(r.get("found")),
                             Boolean.TRUE.equals(r.get("allowed")),
                             str(r.get("name")),
                             dns);
    }

    /** The outcome of pushing roster changes to the portal. */
    public static final class SaveAnswer {
        public final int    raceId;
        public final String raceName;
        public final List<String> added;
        public final List<String> removed;
        public final List<String> changed;
        public final int    unchanged;
        public final boolean committed;

        SaveAnswer(Map<String, Object> m) {
            raceId    = num(m.get("race_id"));
            raceName  = str(m.get("name"));
            added     = strings(m.get("added"));
            removed   = strings(m.get("removed"));
            changed   = strings(m.get("changed"));
            unchanged = num(m.get("unchanged"));
            committed = Boolean.TRUE.equals(m.get("committed"));
        }

        /**
         * The unchanged count plays no part.
         */
        public boolean nothingToDo() { return added.isEmpty() && removed.isEmpty() && changed.isEmpty(); }

        /**
         * A missing or non-list value gives an empty list.
         */
        static List<String> strings(Object o) {
            List<String> out = new ArrayList<>();
            if (o instanceof List) for (Object x : (List<?>) o) out.add(str(x));
            return out;
        }
    }

    /**
     * Push the roster to the portal, which reports what changed. The
     * {@code commit} flag is sent along with the race format. Updates the
     * locally stored race id as a side effect.
     */
    public static SaveAnswer save(List<Map<String, Object>> racers, boolean commit) throws IOException {
        Map<String, Object> m = auth();
        m.put("racers", racers);
        m.put("commit", commit);
        // Runs after racers and commit. It may add the stored race_id, so the save names that web
        // race.
        putFormat(m);
        SaveAnswer resp = new SaveAnswer(call("/api/races/save", m));
        // Remember the web race id whenever the portal hands one back,
        // committed or not.
        if (resp.raceId > 0) RaceFormat.setWebRaceId(resp.raceId);
        return resp;
    }

    /** The outcome of creating a race on the portal. */
    public static final class CreateAnswer {
        public final boolean committed;
        public final int    raceId;
        public final String name;
        public final String kind;
        public final int    events;
        public final int    racers;

        CreateAnswer(Map<String, Object> m) {
            committed = Boolean.TRUE.equals(m.get("committed"));
            raceId    = num(m.get("race_id"));
            name      = str(m.get("name"));
            kind      = str(m.get("kind"));
            events    = num(m.get("events"));
            racers    = num(m.get("racers"));
        }
    }

    /**
     * Create a new portal race. {@code attrs} carries the creation fields;
     * the racers, the {@code commit} flag and the race format are added, and
     * any stored race id is left out.
     */
    public static CreateAnswer create(Map<String, Object> attrs, List<Map<String, Object>> racers,
                                      boolean commit) throws IOException {
        Map<String, Object> m = auth();
        // attrs follow the auth keys and replace any with the same name. racers, commit and the
        // format are put afterwards and win over attrs.
        m.putAll(attrs);
        m.put("racers", racers);
        m.put("commit", commit);
        putFormat(m);
        // Also removes any race_id that came in through attrs.
        m.remove("race_id");                             // a create names nothing that exists yet
        CreateAnswer resp = new CreateAnswer(call("/api/races/create", m));
        // Remember the web race id only after a committed create.
        if (resp.committed) {
            // Only a committed create with a positive id changes the stored web race id.
            if (resp.raceId > 0) RaceFormat.setWebRaceId(resp.raceId);
        }
        return resp;
    }
}
