package torlalor;

import java.util.EnumSet;
import java.util.prefs.Preferences;

import torlalor.TorlaLorView.ColumnIndex;

/**
 * The sport being timed, saved in the preference {@code sport}.
 * Each sport hides the columns it has no use for.
 */
public enum Sport {

    /**
     * FULL has a null code, so fromCode never returns it; only a saved enum name or the fallbacks
     * lead to it.
     */
    FULL("Full Version (All Sports)", null),
    SKIING("Alpine Skiing", "skiing"),
    NORDIC("Nordic Skiing", "nordic"),
    SNOWBOARDING("Snowboarding", "snowboarding"),
    RUNNING("Running", "running"),
    BIKING("Biking", "biking"),
    TRIATHLON("Triathlon", "triathlon"),
    DUATHLON("Duathlon", "duathlon"),
    BIATHLON("Biathlon", "biathlon"),
    PADDLING("Paddling", "paddling"),
    SNOWSHOE("Snowshoe", "snowshoe"),
    SWIMMING("Open-Water Swimming", "swimming"),
    OCR("Obstacle Course Racing", "ocr"),
    SKATING("Inline Skating / Roller Skiing", "skating"),
    ROWING("Rowing", "rowing");

    private final String label;
    /** The short code looked up by {@link #fromCode(String)}; null for the full version. */
    private final String code;

    Sport(String label, String code) {
        this.label = label;
        this.code = code;
    }

    // The columns hidden by the snow sports.
    private static final EnumSet<ColumnIndex> SKIING_HIDDEN = EnumSet.of(
            ColumnIndex.PAID, ColumnIndex.WAIVER, ColumnIndex.REGISTERED,
            ColumnIndex.BIRTHDAY, ColumnIndex.SHIRT_SIZE, ColumnIndex.EMAIL,
            ColumnIndex.PHONE, ColumnIndex.ADDRESS_LINE_1, ColumnIndex.ADDRESS_LINE_2,
            ColumnIndex.CITY, ColumnIndex.STATE, ColumnIndex.ZIPCODE,
            ColumnIndex.PENALTY, ColumnIndex.SHOOTING, ColumnIndex.RELAY_MEMBERS);
    // The columns hidden by the remaining single sports.
    private static final EnumSet<ColumnIndex> NO_COUNTERS = EnumSet.of(
            ColumnIndex.COUNTER, ColumnIndex.PENALTY, ColumnIndex.SHOOTING,
            ColumnIndex.RELAY_MEMBERS);
    // The columns hidden by triathlon and duathlon.
    private static final EnumSet<ColumnIndex> MULTISPORT = EnumSet.of(
            ColumnIndex.COUNTER, ColumnIndex.SHOOTING);
    /**
     * Biathlon keeps Penalty, Shooting and Relay Members and hides only Counter.
     */
    private static final EnumSet<ColumnIndex> BIATHLON_HIDDEN = EnumSet.of(
            ColumnIndex.COUNTER);

    public String getLabel() {
        return label;
    }

    public String getCode() {
        return code;
    }

    /** The columns this sport hides; the full version hides none. */
    private EnumSet<ColumnIndex> hidden() {
        // A new empty set each time; the other branches return shared static sets, so callers must
        // only read the result.
        if (this == FULL) {
            return EnumSet.noneOf(ColumnIndex.class);
        }
        // Snow sports keep Counter but hide registration, contact, penalty and relay columns.
        if (isSnowSchool()) {
            return SKIING_HIDDEN;
        }
        if (this == TRIATHLON || this == DUATHLON) {
            return MULTISPORT;
        }
        if (this == BIATHLON) {
            return BIATHLON_HIDDEN;
        }
        return NO_COUNTERS;
    }

    /** Does the racer list hide this column outright? */
    public boolean hides(ColumnIndex column) {
        return hidden().contains(column);
    }

    public boolean hides(int columnIndex) {
        // Relies on the table's column order matching the ColumnIndex declaration order. An index
        // outside that range counts as not hidden rather than throwing.
        ColumnIndex[] all = ColumnIndex.values();
        return columnIndex >= 0 && columnIndex < all.length && hides(all[columnIndex]);
    }

    /** Does the racer list hide this column on the timing screen? */
    public boolean hidesInRaceTimer(ColumnIndex column) {
        // The timing screen currently hides the same columns as the racer list.
        return hides(column);
    }

    /** Alpine skiing, nordic skiing or snowboarding. */
    public boolean isSnowSchool() {
        return this == SKIING || this == NORDIC || this == SNOWBOARDING;
    }

    /** Whether registration tools are shown; the snow sports leave them out. */
    public boolean showsRegistrationTools() {
        return !isSnowSchool();
    }

    /** Whether the Counter column is in use for this sport. */
    public boolean usesCounters() {
        // True for FULL and the snow sports, false for every other sport. For example, SKIING
        // gives true and RUNNING gives false.
        return !hides(ColumnIndex.COUNTER);
    }

    /** The sport with this code, or null if none matches. */
    public static Sport fromCode(String code) {
        for (Sport sport : values()) {
            // The null check skips FULL, so fromCode(null) and unknown codes both give null.
            if (sport.code != null && sport.code.equals(code)) {
                return sport;
            }
        }
        return null;
    }

    private static final String PREF_KEY = "sport";
    private static final String OLD_PREF_KEY = "edition";

    /**
     * The system property can point the preferences at a different node; without it,
     * "madtown/timing" is used.
     */
    private static java.util.prefs.Preferences prefs() {
        return java.util.prefs.Preferences.userRoot().node(
                System.getProperty("madtown.prefsNode", "madtown/timing"));
    }

    /**
     * The sport a user had saved. An unknown saved name gives the full
     * version. With nothing saved, the old "HIGH_SCHOOL" edition opens as
     * alpine skiing and anything else as the full version.
     */
    static Sport fromSaved(String saved, String oldEdition) {
        // The saved value is the enum name written by setCurrent, not the short code. Renaming a
        // constant makes existing saved values open as FULL.
        if (saved != null) {
            try {
                return Sport.valueOf(saved);
            } catch (IllegalArgumentException e) {
                return FULL;
            }
        }
        // The old edition key is consulted only when the new key was never written.
        if ("HIGH_SCHOOL".equals(oldEdition)) {
            return SKIING;
        }
        return FULL;
    }

    /** The sport this user times, read from the preferences on first use. */
    public static synchronized Sport current() {
        // Read once and cached; preference changes made outside setCurrent are not seen
        // afterwards.
        if (current == null) {
            current = fromSaved(prefs().get(PREF_KEY, null),
                    prefs().get(OLD_PREF_KEY, null));
        }
        return current;
    }

    public static synchronized void setCurrent(Sport sport) {
        current = sport;
        // The sport must not be null. The in-memory value is already set before the write.
        prefs().put(PREF_KEY, sport.name());
        try {
            // A failed flush is only logged; the in-memory sport still changes for this session.
            prefs().flush();
        } catch (Exception e) {
            System.err.println("Could not save the sport: " + e.getMessage());
        }
    }

    private static Sport current;
}
