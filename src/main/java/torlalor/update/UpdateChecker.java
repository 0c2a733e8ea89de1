/*
 * Asks the portal over JSON whether a newer release exists, and remembers a version the user chose
 * to skip. checkIn posts this install's computer key, license key, VERSION and OS name to the
 * portal's update endpoint and fills a Result. newer then compares the returned version with
 * VERSION part by part. shouldPrompt and skip share one preferences value, so a skipped version
 * stops automatic prompts until the portal reports a different one.
 */
package torlalor.update;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.prefs.Preferences;

import torlalor.license.LicenseManager;
import torlalor.license.MiniJson;

/** Asks the portal whether a newer version of the program is out. */
public final class UpdateChecker {

    public static final String VERSION = "2.5.2";

    private UpdateChecker() {}

    /** The answer of a check. ok is false when the portal could not be asked or refused. */
    public static final class Result {
        public boolean ok;
        public boolean updateAvailable;
        public String message = "";
        public String latest = "";
        public String url = "";
        public String notes = "";
    }

    static Preferences prefs() {
        // The node path comes from the madtown.prefsNode system property when it is set, so a run
        // can keep its preferences apart from the default madtown/timing node.
        return Preferences.userRoot().node(System.getProperty("madtown.prefsNode", "madtown/timing"));
    }

    public static Result checkIn() {
        Result res = new Result();
        try {
            Map<String, Object> body = new LinkedHashMap<>();
            body.put("computer_key", LicenseManager.computerKey());
            body.put("license_key", LicenseManager.storedLicenseKey());
            body.put("version", VERSION);
            body.put("os_name", System.getProperty("os.name", ""));
            Map<String, Object> r = MiniJson.parseObject(LicenseManager.postJson(
                    LicenseManager.portalUrl() + "/api/update/check", MiniJson.write(body)));
            res.message = str(r.get("message"));
            // Only a JSON true counts: a missing ok, a false or the string "true" all end here
            // with ok still false, keeping the portal's message when it sent one.
            if (!Boolean.TRUE.equals(r.get("ok"))) {
                if (res.message.isEmpty()) res.message = "The update check was refused.";
                return res;
            }
            res.ok = true;
            res.latest = str(r.get("latest"));
            res.url = str(r.get("url"));
            res.notes = str(r.get("notes"));
            res.updateAvailable = newer(res.latest, VERSION);
        } catch (Exception e) {
            // Any failure in building, sending or parsing lands here, leaving ok false and latest,
            // url and notes empty.
            res.message = "Couldn't check for updates: " + e.getMessage();
        }
        return res;
    }

    /** An automatic check prompts unless the user chose to skip this version. */
    public static boolean shouldPrompt(Result res) {
        // The versions are compared as exact text, so "2.6" and "2.6.0" count as different here
        // even though newer treats them as equal.
        return !res.latest.equals(prefs().get("update_skipped", ""));
    }

    static void skip(String version) {
        prefs().put("update_skipped", version);
    }

    /** Whether dotted version a is later than b ("2.10" is later than "2.9"). */
    static boolean newer(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            // Missing and non-numeric parts count as 0. "2.10" against "2.9" compares 2 with 2,
            // then 10 with 9, giving true; "2.5" against "2.5.0" never differs and gives false.
            int d = Integer.compare(part(x, i), part(y, i));
            if (d != 0) return d > 0;
        }
        return false;
    }

    private static int part(String[] parts, int i) {
        try {
            return i < parts.length ? Integer.parseInt(parts[i].trim()) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static String str(Object o) {
        return o == null ? "" : String.valueOf(o);
    }
}
