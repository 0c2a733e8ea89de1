/*
 * Keeps one process-wide race format (legs, biathlon format, stage count, seconds per miss,
 * race-age and relay flags, web race id) in static fields guarded by the class lock, together with
 * stateless helpers for parsing times and shooting results. scoringFields writes the format as a
 * tilde-separated suffix, and readScoringFields rebuilds it, resetting everything first. Derived
 * queries combine several fields: relay counts only with at least two legs, and stage and penalty
 * values read as zero unless a biathlon format with stages is set. Time and shooting parsers feed
 * penaltySeconds, which adds the active per-miss seconds for each recorded miss.
 */
package torlalor.multisport;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class RaceFormat {
    /**
     * Replaced as a whole by setLegs and reset rather than edited in place, and legs() hands out
     * copies, so a snapshot a caller already holds never changes afterwards.
     */
    private static List<String> legs = new ArrayList<>();

    private RaceFormat() { }

    public static synchronized void reset() {
        // Restores every format field to its default; readScoringFields relies on this so that
        // fields missing from its input revert instead of keeping earlier values.
        legs = new ArrayList<>();
        biathlon = Biathlon.NONE;
        stages = 0;
        secondsPerMiss = 0;
        raceAge = false;
        relay = false;
        webRaceId = 0;
    }

    // --- Biathlon format ---

    public enum Biathlon {
        /**
         * Each constant carries its display label, the code stored in saved fields, a default
         * stage count and a default seconds per miss; a nonzero seconds per miss marks a
         * penalty-time format, for which loopMeters returns 0.
         */
        NONE("None", "", 0, 0),
        SPRINT("Sprint (2 stages, penalty loop)", "sprint", 2, 0),
        PURSUIT("Pursuit (4 stages, penalty loop)", "pursuit", 4, 0),
        MASS_START("Mass Start (4 stages, penalty loop)", "mass_start", 4, 0),
        INDIVIDUAL("Individual (4 stages, +60 s per miss)", "individual", 4, 60),
        SHORT_INDIVIDUAL("Short Individual (4 stages, +45 s per miss)", "short_individual", 4, 45),
        RELAY("Relay (2 stages per leg, 3 spare rounds, penalty loop)", "relay", 8, 0),
        SINGLE_MIXED_RELAY("Single Mixed Relay (2 racers alternate, 3 spares, 75 m loop)", "single_mixed_relay", 8, 0),
        CUSTOM("Custom", "custom", 2, 0);

        public final String label;
        public final String code;
        public final int stages;
        public final int secondsPerMiss;

        Biathlon(String label, String code, int stages, int secondsPerMiss) {
            this.label = label;
            this.code = code;
            this.stages = stages;
            this.secondsPerMiss = secondsPerMiss;
        }

        /**
         * A null or unknown code matches no constant and yields NONE, which readScoringFields
         * treats as no biathlon.
         */
        public static Biathlon fromCode(String code) {
            for (Biathlon b : values()) {
                if (b.code.equals(code)) return b;
            }
            return NONE;
        }

        @Override
        public String toString() {
            return label;
        }
    }

    private static Biathlon biathlon = Biathlon.NONE;
    private static int stages = 0;      // shooting stages in a biathlon race; 0 = not biathlon
    private static int secondsPerMiss = 0; // penalty-time format adds this per miss
    private static boolean raceAge = false;  // race-age option enabled
    private static boolean relay = false;    // relay flag
    private static int webRaceId = 0;    // web race id; 0 = none

    /** True when the relay flag is set and the race has legs. */
    public static synchronized boolean isRelay() {
        // A stored relay flag is ignored while fewer than two legs are set.
        return relay && hasLegs();
    }

    /** Sets the relay flag. */
    public static synchronized void setRelay(boolean isRelay) {
        relay = isRelay;
    }

    /** Splits a relay-members cell "A | B" into its members; empty for a blank cell. */
    public static List<String> members(Object value) {
        List<String> out = new ArrayList<>();
        String text = value == null ? "" : String.valueOf(value).trim();
        if (!text.isEmpty()) {
            // The limit -1 keeps trailing empty pieces, so "A | " gives ["A", ""] and member
            // positions stay aligned with legs.
            for (String piece : text.split("\\|", -1)) out.add(piece.trim());
        }
        return out;
    }

    public static String membersText(List<String> members) {
        // Each member is cleaned so it holds no separator characters; trailing blanks are dropped
        // but inner blanks stay, e.g. ["A", "", "B", ""] becomes "A||B".
        List<String> clean = new ArrayList<>();
        for (String member : members) clean.add(clean(member));
        while (!clean.isEmpty() && clean.get(clean.size() - 1).isEmpty()) {
            clean.remove(clean.size() - 1);
        }
        return join(clean, "|");
    }

    /** True when the single-mixed relay alternation rule (A leads 1 & 3) applies. */
    public static synchronized boolean isSingleMixed() {
        return biathlon == Biathlon.SINGLE_MIXED_RELAY && isRelay();
    }

    /** True for a legs race with shooting (relay biathlon); NOT a plain relay. */
    public static synchronized boolean isRelayBiathlon() {
        return isRelay()
                && (biathlon == Biathlon.RELAY || biathlon == Biathlon.SINGLE_MIXED_RELAY);
    }

    /** Penalty-loop length in metres, or 0 for no loop (only penalty-TIME races have none). */
    public static synchronized int loopMeters() {
        // Loops apply only to biathlon formats without per-miss time: SPRINT gives 150,
        // SINGLE_MIXED_RELAY gives 75, and INDIVIDUAL at 60 s per miss gives 0.
        if (!isBiathlon() || secondsPerMiss() > 0) return 0;
        return biathlon == Biathlon.SINGLE_MIXED_RELAY ? 75 : 150;
    }

    /**
     * Who runs a leg: linear for team/plain relays, strict alternation for single mixed
     * (legs 1,3 member A; legs 2,4 member B; later repeats extend the pattern).
     */
    public static String memberForLeg(List<String> members, int leg) {
        if (members == null || members.isEmpty()) return "";
        // With single mixed and at most two members the index wraps, so with members [A, B] leg 2
        // gives A and leg 3 gives B; a lone member runs every leg.
        if (isSingleMixed() && members.size() <= 2) return members.get(leg % members.size());
        // Otherwise a leg past the end of the member list has no runner and yields an empty
        // string.
        return leg < members.size() ? members.get(leg) : "";
    }

    /** "P" for the prone stage, "S" for standing, for a biathlon stage number (0-based). */
    public static synchronized String stageType(int stage) {
        switch (biathlon) {
            case SPRINT:
            case RELAY:
            case SINGLE_MIXED_RELAY:
                // Stages alternate, so stages 0 and 2 are prone and stages 1 and 3 are standing.
                return stage % 2 == 0 ? "P" : "S";
            case PURSUIT:
            case MASS_START:
                // The first two stages are prone and the rest are standing.
                return stage < 2 ? "P" : "S";
            case INDIVIDUAL:
            case SHORT_INDIVIDUAL:
                return stage % 2 == 0 ? "P" : "S";
            default:
                // NONE and CUSTOM have no fixed stage order and give an empty string.
                return "";
        }
    }

    public static synchronized List<String> legs() {
        return Collections.unmodifiableList(new ArrayList<>(legs));
    }

    public static synchronized boolean hasLegs() {
        // setLegs never stores exactly one leg, so this is false only when no legs are set.
        return legs.size() >= 2;
    }

    public static synchronized void setLegs(List<String> names) {
        List<String> clean = new ArrayList<>();
        // Names are cleaned and blanks skipped, at most 12 are kept, and each is cut to 20
        // characters; e.g. ["Swim", " ", "Bike"] stores [Swim, Bike].
        for (String name : names) {
            String trimmed = clean(name);
            if (!trimmed.isEmpty() && clean.size() < 12) {
                clean.add(trimmed.length() > 20 ? trimmed.substring(0, 20) : trimmed);
            }
        }
        // Fewer than two usable names store no legs at all, so ["Run"] clears the legs.
        legs = clean.size() >= 2 ? clean : new ArrayList<String>();
    }

    public static synchronized Biathlon biathlon() { return biathlon; }

    public static synchronized boolean isBiathlon() {
        return biathlon != Biathlon.NONE && stages > 0;
    }

    /**
     * Both getters go through isBiathlon, so leftover stage or penalty values read as 0 whenever
     * the race is not a biathlon.
     */
    public static synchronized int stages() { return isBiathlon() ? stages : 0; }

    public static synchronized int secondsPerMiss() { return isBiathlon() ? secondsPerMiss : 0; }

    public static synchronized void setBiathlon(Biathlon format, int stageCount, int penaltySeconds) {
        biathlon = format == null ? Biathlon.NONE : format;
        // NONE forces zeros; otherwise stages are clamped to 1..16 and the penalty to 0..600 s, so
        // (PURSUIT, 40, -5) stores 16 stages and 0 s.
        stages = biathlon == Biathlon.NONE ? 0 : Math.max(1, Math.min(16, stageCount));
        secondsPerMiss = biathlon == Biathlon.NONE ? 0 : Math.max(0, Math.min(600, penaltySeconds));
    }

    public static synchronized boolean raceAge() { return raceAge; }

    public static synchronized void setRaceAge(boolean enabled) {
        raceAge = enabled;
    }

    public static synchronized int webRaceId() { return webRaceId; }

    public static synchronized void setWebRaceId(int id) {
        // Negative ids clamp to 0, which means no web race.
        webRaceId = Math.max(0, id);
    }

    /** Tilde-separated suffix holding the race format fields. */
    public static synchronized String scoringFields() {
        StringBuilder out = new StringBuilder();
        // Writes four fields, each preceded by '~': id, legs joined by '|', "code|stages|seconds"
        // or empty, then flags; e.g. id 7, legs Swim and Bike, a 2-stage sprint and race age give
        // "~7~Swim|Bike~sprint|2|0~raceage".
        out.append('~').append(webRaceId);
        out.append('~').append(join(legs, "|"));
        out.append('~').append(isBiathlon()
                ? biathlon.code + "|" + stages + "|" + secondsPerMiss : "");
        out.append('~').append(raceAge ? (relay ? "raceage,relay" : "raceage") : (relay ? "relay" : ""));
        return out.toString();
    }

    public static synchronized void readScoringFields(String[] fields) {
        // Reads the id, legs, biathlon and flag fields from positions 3 through 6 of the array, in
        // the order scoringFields writes them; any position the array lacks keeps its reset
        // default.
        reset();
        if (fields.length > 3) {
            // A non-numeric id leaves 0, and a negative id clamps to 0.
            try { webRaceId = Math.max(0, Integer.parseInt(fields[3].trim())); }
            catch (NumberFormatException ignored) { /* keep id 0 */ }
        }
        if (fields.length > 4 && !fields[4].trim().isEmpty()) {
            // The legs pass through setLegs, which cleans them again and applies the 12-leg,
            // 20-character and two-leg rules.
            setLegs(Arrays.asList(fields[4].split("\\|")));
        }
        if (fields.length > 5 && !fields[5].trim().isEmpty()) {
            String[] parts = fields[5].split("\\|");
            Biathlon f = Biathlon.fromCode(parts[0].trim());
            if (f != Biathlon.NONE) {
                // A missing or non-numeric stage or penalty part falls back to that format's
                // defaults, and setBiathlon then clamps the result.
                setBiathlon(f,
                        parts.length > 1 ? parseInt(parts[1], f.stages) : f.stages,
                        parts.length > 2 ? parseInt(parts[2], f.secondsPerMiss) : f.secondsPerMiss);
            }
        }
        if (fields.length > 6) {
            // Both flags are found by substring test, so "raceage,relay" sets both and an empty
            // field clears both.
            raceAge = fields[6].contains("raceage");
            relay = fields[6].contains("relay");
        }
    }

    // --- Shared helpers ---

    /** Parses h:mm:ss.fff / mm:ss.fff / seconds (optional leading - or +); null = unparseable. */
    public static Double seconds(Object value) {
        String text = value == null ? "" : String.valueOf(value).trim();
        if (text.isEmpty()) return null;
        boolean negative = text.startsWith("-");
        if (negative || text.startsWith("+")) text = text.substring(1).trim();
        // Each part multiplies the running total by 60 before adding, so "1:02:03.5" gives
        // (1*60+2)*60+3.5 = 3723.5.
        String[] parts = text.split(":");
        if (parts.length > 3) return null;
        try {
            double total = 0;
            for (int i = 0; i < parts.length; i++) {
                double part = Double.parseDouble(parts[i].trim());
                // Only the first part may reach 60 or more, so "90:00" is 5400 s while "1:75" is
                // rejected.
                if (part < 0 || (i > 0 && part >= 60)) return null;
                total = total * 60 + part;
            }
            return negative ? -total : total;
        } catch (NumberFormatException exception) {
            return null;
        }
    }

    public static String clock(double seconds) {
        // Negative input clamps to 0 and the value is rounded to milliseconds; hours do not wrap,
        // so 3723.5 gives "01:02:03.500" and 90000 gives "25:00:00.000".
        long ms = Math.round(Math.max(0, seconds) * 1000);
        return String.format(Locale.ROOT, "%02d:%02d:%02d.%03d",
                ms / 3600000, ms / 60000 % 60, ms / 1000 % 60, ms % 1000);
    }

    /**
     * Parses per-stage shooting. Plain misses separated by + (space, comma and / also accepted);
     * "misses(spares)" with one spare digit for the spare-loading format.
     * Returns null = unparseable; all-zero = clean round.
     */
    public static int[] shooting(Object value) {
        String text = value == null ? "" : String.valueOf(value).trim();
        if (text.isEmpty()) return null;
        int[][] parsed = shootingWithSpares(text);
        return parsed == null ? null : parsed[0];
    }

    /** Spare-loading counts, same shape as shooting(); null if unparseable/empty. */
    public static int[] spares(Object value) {
        String text = value == null ? "" : String.valueOf(value).trim();
        if (text.isEmpty()) return null;
        int[][] parsed = shootingWithSpares(text);
        return parsed == null ? null : parsed[1];
    }

    /** [misses, spares] per stage; spares default 0. */
    static int[][] shootingWithSpares(String text) {
        // Runs of '+', space, comma or '/' separate stages; a leading separator yields an empty
        // first part that fails the pattern, so "+1" is rejected.
        String[] parts = text.split("[+ ,/]+");
        if (parts.length > 16) return null;
        int[] misses = new int[parts.length];
        int[] spares = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            // Each stage needs one or two digits of misses and may add a single spare digit in
            // parentheses; "1+0(2)/3" gives misses [1, 0, 3] and spares [0, 2, 0].
            Matcher m = Pattern.compile("(\\d{1,2})(?:\\((\\d)\\))?").matcher(parts[i].trim());
            if (!m.matches()) return null;
            misses[i] = Integer.parseInt(m.group(1));
            spares[i] = m.group(2) == null ? 0 : Integer.parseInt(m.group(2));
            // A single stage with more than 10 misses or 3 spares rejects the whole string.
            if (misses[i] > 10 || spares[i] > 3) return null; // at most 3 spare rounds
        }
        return new int[][] { misses, spares };
    }

    public static String shootingText(int[] misses, int[] spares) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < misses.length; i++) {
            if (i > 0) out.append('+');
            out.append(misses[i]);
            // Spares are written only when positive, and a spares array shorter than misses is
            // tolerated, so [1, 0, 3] with [0, 2, 0] becomes "1+0(2)+3".
            if (spares != null && i < spares.length && spares[i] > 0) {
                out.append('(').append(spares[i]).append(')');
            }
        }
        return out.toString();
    }

    public static String shootingText(int[] misses) {
        return shootingText(misses, null);
    }

    public static int totalMisses(Object shooting) {
        // Unparseable shooting counts as zero misses.
        int[] parsed = shooting(shooting);
        int total = 0;
        if (parsed != null) for (int miss : parsed) total += miss;
        return total;
    }

    /** Penalty-adjusted time: finish + misses x secondsPerMiss (secondsPerMiss is 0 without biathlon). */
    public static double penaltySeconds(Object time, Object shooting) {
        Double finish = seconds(time);
        // A missing or negative finish counts as 0; a finish of "25:00" with shooting "1+2+0+1" at
        // 60 s per miss gives 1500 + 240 = 1740.
        return (finish == null || finish < 0 ? 0 : finish)
                + (double) totalMisses(shooting) * secondsPerMiss();
    }

    /**
     * Distributes entered crossing times (split/finish "h:mm:ss.fff" tokens, space separated, plus
     * an optional final finish time when splits have been skipped) into per-leg durations.
     * Unparseable tokens become null; a finish time fills the last leg. Never throws.
     */
    public static Double[] legTimes(Object splitTokens, Double finish, int legCount) {
        Double[] crossings = new Double[legCount];
        List<Double> pending = new ArrayList<>();
        String text = splitTokens == null ? "" : String.valueOf(splitTokens).trim();
        if (!text.isEmpty()) {
            // Tokens are cumulative crossing times, and each leg is the difference from the
            // previous crossing.
            for (String token : text.split("\\s+")) pending.add(seconds(token));
        }
        // The finish is used only when fewer tokens than legs were entered; null padding places it
        // in the last slot.
        if (finish != null && pending.size() < legCount) {
            while (pending.size() < legCount - 1) pending.add(null);
            pending.add(finish);
        }
        Double previous = 0.0;
        for (int i = 0; i < legCount && i < pending.size(); i++) {
            Double cross = pending.get(i);
            // A null or decreasing crossing makes its leg null, and a null crossing also voids the
            // next leg; with 3 legs, "10:00" and finish 2400 give [600, null, null], while "10:00
            // 25:00" gives [600, 900, 900].
            crossings[i] = (cross == null || previous == null || !(cross >= previous))
                    ? null : cross - previous;
            previous = cross;
        }
        return crossings;
    }

    static String clean(String value) {
        // Runs of ~ | , # @ and line breaks become spaces and whitespace is collapsed, so "A|B"
        // becomes "A B" and no separator used by scoringFields survives.
        return value == null ? "" : value.replaceAll("[~|,#@\\r\\n]+", " ").trim()
                .replaceAll("\\s+", " ");
    }

    static String join(List<String> values, String separator) {
        StringBuilder out = new StringBuilder();
        for (String value : values) {
            if (out.length() > 0) out.append(separator);
            out.append(value);
        }
        return out.toString();
    }

    /**
     * Returns the fallback when the trimmed text is not an integer.
     */
    static int parseInt(String text, int fallback) {
        try {
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException exception) {
            return fallback;
        }
    }

    /** Common leg/transition sets per event. */
    public enum LegPreset {
        /**
         * Each preset pairs a label with fixed leg names held in an unmodifiable list; NONE has no
         * legs, so passing it to setLegs clears them.
         */
        NONE("One finish time (no legs)"),
        TRIATHLON("Triathlon: Swim, T1, Bike, T2, Run",
                "Swim", "T1", "Bike", "T2", "Run"),
        TRIATHLON_NO_T("Triathlon, transitions not timed: Swim, Bike, Run",
                "Swim", "Bike", "Run"),
        DUATHLON("Duathlon: Run 1, T1, Bike, T2, Run 2",
                "Run 1", "T1", "Bike", "T2", "Run 2"),
        DUATHLON_NO_T("Duathlon, transitions not timed: Run 1, Bike, Run 2",
                "Run 1", "Bike", "Run 2"),
        LAPS_3("3 laps (biathlon sprint)", "Lap 1", "Lap 2", "Lap 3"),
        LAPS_5("5 laps (biathlon pursuit, mass start, individual)",
                "Lap 1", "Lap 2", "Lap 3", "Lap 4", "Lap 5"),
        RELAY_4("Relay, 4 legs (one bib per team; IBU relay, mixed relay)",
                "Leg 1", "Leg 2", "Leg 3", "Leg 4"),
        RELAY_3("Relay, 3 legs (one bib per team)", "Leg 1", "Leg 2", "Leg 3");

        public final String label;
        public final List<String> legs;

        LegPreset(String label, String... legs) {
            this.label = label;
            this.legs = Collections.unmodifiableList(Arrays.asList(legs));
        }

        @Override
        public String toString() {
            return label;
        }
    }
}
