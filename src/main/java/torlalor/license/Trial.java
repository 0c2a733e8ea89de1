package torlalor.license;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

import torlalor.AppPaths;

/**
 * The 30-day free trial.
 *
 * The countdown starts the first time the app runs, is remembered
 * locally, and is checked against the licensing portal for this
 * computer. Every check, and the close of any open race, sends a little
 * usage information to the portal.
 */
public final class Trial {

    /**
     * Day counts in daysLeft and the trial notice both assume this value; the notice and the
     * "ended" message spell out 30 in text and do not follow it.
     */
    public static final int TRIAL_DAYS = 30;
    static final String TRIAL_FILE = "trial.dat";

    /** The plain-language notice people read before their race is sent anywhere. */
    public static final String NOTICE =
        "Free trial: 30 days from the first start.\n\n"
      + "During the trial this PC's name, IP address and app version are sent "
      + "to Acme Chrono each time the app starts, and a copy of the race "
      + "you have open is sent when you close the app, to help us improve the "
      + "software.\n\n"
      + "Buy or enter a license (Help \u2192 License) to keep using Acme "
      + "Chrono after the trial.";

    /** The outcome of a trial check. */
    public static final class Status {
        public int daysLeft;
        public boolean ended;
        public boolean blocked;
        public boolean online;
        public String message = "";
        public String started = "";
    }

    private Trial() {}

    static java.util.prefs.Preferences prefs() {
        return LicenseManager.prefs();
    }

    static String today() {
        return new SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date());
    }

    /**
     * The trial start date as far as this machine knows. Looks in the
     * local preferences and in a small file in the data folder.
     * Always returns a date and remembers it in both places.
     */
    public static synchronized String localStart() {
        String fromPrefs = prefs().get("trial_started", "");
        String fromFile = "";
        File f = new File(AppPaths.dataDir(), TRIAL_FILE);
        try {
            if (f.isFile()) {
                fromFile = new String(Files.readAllBytes(f.toPath()),
                        StandardCharsets.UTF_8).trim();
            }
        } catch (Exception ignored) {
        }
        // Takes the earlier of the two stored dates, so deleting only one copy cannot move the
        // start later. A malformed copy becomes "" and is ignored; the outer call with "" returns
        // the inner result unchanged.
        String started = earliest(earliest(valid(fromPrefs), valid(fromFile)), "");
        if (started.isEmpty()) {
            started = today();
        }
        // Writing both places on every call means a missing or rewritten copy is restored from the
        // other on the next start.
        save(started);
        return started;
    }

    /** Remember a trial start date in the local preferences and the data file. */
    static void save(String started) {
        // The preferences are written and flushed only when the value differs, so most launches do
        // no flush.
        if (!started.equals(prefs().get("trial_started", ""))) {
            prefs().put("trial_started", started);
            try {
                prefs().flush();
            } catch (Exception ignored) {
            }
        }
        try {
            File f = new File(AppPaths.dataDir(), TRIAL_FILE);
            f.getParentFile().mkdirs();
            // The file is rewritten only when it is missing or holds a different date.
            if (!f.isFile()
                    || !started.equals(new String(Files.readAllBytes(f.toPath()),
                    StandardCharsets.UTF_8).trim())) {
                Files.write(f.toPath(), started.getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception ignored) {
        }
    }

    /** The date if it's in a sane YYYY-MM-DD form, otherwise "". */
    static String valid(String value) {
        // Only the shape is checked, not the calendar, so "9999-99-99" passes. The fixed width is
        // what lets earliest compare dates as plain strings.
        return value != null && value.matches("\\d{4}-\\d{2}-\\d{2}") ? value : "";
    }

    /** The earlier of two ISO dates ("" if both are blank). */
    static String earliest(String a, String b) {
        if (a.isEmpty()) {
            return b;
        }
        if (b.isEmpty()) {
            return a;
        }
        // Zero-padded YYYY-MM-DD sorts lexically in date order, so string comparison picks the
        // earlier date.
        return a.compareTo(b) <= 0 ? a : b;
    }

    /** Days left in the trial, counting the start day: a same-day start has the full 30. */
    public static int daysLeft(String started, String today) {
        try {
            SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd");
            // Whole days between the two dates: a same-day start gives 0 days and 30 left, the
            // next day gives 29 left, and 30 days later gives 0.
            long days = (fmt.parse(today).getTime() - fmt.parse(started).getTime())
                    / (24L * 60L * 60L * 1000L);
            // A start date in the future gives a negative day count, clamped to 0, which keeps the
            // full 30. The result is never below 0.
            return (int) Math.max(0, TRIAL_DAYS - Math.max(0, days));
        } catch (Exception e) {
            // An unparsable date leaves the full trial rather than ending it.
            return TRIAL_DAYS;
        }
    }

    /**
     * Check the trial with the portal. Reports in on this launch and
     * takes the earliest start date either side knows about. If the
     * portal is unreachable, the locally remembered trial carries on; a
     * block set during an earlier successful check is respected.
     */
    public static Status check() {
        // The local start is fixed and saved before any network call, so an offline launch still
        // starts the countdown.
        String started = localStart();
        Status status = new Status();
        try {
            Map<String, Object> body = new LinkedHashMap<>();
            body.put("computer_key", LicenseManager.computerKey());
            body.put("computer_name", LicenseManager.computerName());
            body.put("os_name", System.getProperty("os.name", "")
                    + " " + System.getProperty("os.version", ""));
            body.put("version", "2.5.2");
            body.put("trial_started", started);
            Map<String, Object> response = MiniJson.parseObject(post(
                    "/api/trial/status", MiniJson.write(body), 4000, 6000));
            if (Boolean.TRUE.equals(response.get("ok"))) {
                status.online = true;
                status.blocked = Boolean.TRUE.equals(response.get("blocked"));
                // The portal's date can only move the start earlier. A missing value becomes
                // "null" through valueOf, fails valid, and is ignored.
                started = earliest(started, valid(String.valueOf(response.get("started"))));
                save(started);
                // The block is persisted so offline launches keep honoring the last answer the
                // portal gave.
                prefs().putBoolean("trial_blocked", status.blocked);
                status.message = java.util.Objects.toString(response.get("message"), "");
            }
        } catch (Exception ignored) {
        }
        if (!status.online) {
            status.blocked = prefs().getBoolean("trial_blocked", false);
        }
        status.started = started;
        status.daysLeft = daysLeft(started, today());
        status.ended = status.daysLeft <= 0;
        // The built-in text is used whenever the portal did not answer or sent an empty message.
        // Blocked takes precedence over ended.
        if (status.message.isEmpty() || !status.online) {
            status.message = status.blocked
                    ? "The free trial isn't available on this PC. Enter a license "
                      + "key, or buy a license in the Acme Chrono store."
                    : status.ended
                    ? "Your 30-day free trial has ended. Enter a license key, or "
                      + "buy a license in the Acme Chrono store."
                    : "Free trial: " + status.daysLeft + " day"
                      + (status.daysLeft == 1 ? "" : "s") + " left.";
        }
        return status;
    }

    /**
     * Send a copy of the timing file being closed to the portal, as
     * Base64 inside a JSON body. Returns true when the portal
     * acknowledged it.
     */
    public static boolean uploadRace(File file, String raceName, int runnerCount) {
        // Licensed installs never send race files.
        if (LicenseManager.status().isLicensed()) {
            return false;
        }
        // Empty files and files over 5 MiB (5,242,880 bytes) are not sent. Base64 makes the body
        // about a third larger than the file.
        if (file == null || !file.isFile() || file.length() == 0
                || file.length() > 5 * 1024 * 1024) {
            return false;
        }
        try {
            Map<String, Object> body = new LinkedHashMap<>();
            body.put("computer_key", LicenseManager.computerKey());
            body.put("version", "2.5.2");
            body.put("race_name", raceName == null ? "" : raceName);
            body.put("file_name", file.getName());
            body.put("racers", runnerCount);
            body.put("data", Base64.getEncoder().encodeToString(Files.readAllBytes(file.toPath())));
            Map<String, Object> response = MiniJson.parseObject(post(
                    "/api/trial/race", MiniJson.write(body), 3000, 5000));
            return Boolean.TRUE.equals(response.get("ok"));
        } catch (Exception e) {
            return false;
        }
    }

    /** A small JSON POST to the portal, returning the response body. */
    static String post(String path, String json, int connectMs, int readMs) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(
                LicenseManager.portalUrl() + path).openConnection();
        conn.setConnectTimeout(connectMs);
        conn.setReadTimeout(readMs);
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "application/json");
        conn.setRequestProperty("User-Agent", "AcmeChrono/2.5.2");
        try (OutputStream out = conn.getOutputStream()) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        // For error statuses the body is read from the error stream, so the portal's JSON is still
        // returned. That stream can be null, which yields "".
        InputStream in = conn.getResponseCode() >= 400
                ? conn.getErrorStream() : conn.getInputStream();
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        if (in != null) {
            byte[] chunk = new byte[8192];
            int n;
            while ((n = in.read(chunk)) > 0) {
                buffer.write(chunk, 0, n);
            }
            in.close();
        }
        return new String(buffer.toByteArray(), StandardCharsets.UTF_8);
    }
}
